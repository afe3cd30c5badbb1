package com.tencent.could.huiyansdk.utils;

import com.tencent.mars.xlog.Log;

/**
 * The face SDK's logger over xlog: warnings and errors always, info only when shouldShowLog is
 * set; each message starts with showPrefix.
 */
public class AuthLogger {
    public boolean shouldShowLog = false;
    public String showPrefix = "";

    public static final class InstanceHolder {
        public static final AuthLogger INSTANCE = new AuthLogger();
    }

    public static AuthLogger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void info(String tag, String msg) {
        if (shouldShowLog) {
            Log.i(tag, showPrefix + msg);
        }
    }

    public void warn(String tag, String msg) {
        Log.w(tag, showPrefix + msg);
    }

    public void error(String tag, String msg) {
        Log.e(tag, showPrefix + msg);
    }
}
