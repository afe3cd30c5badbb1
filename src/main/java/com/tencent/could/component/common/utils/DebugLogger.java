/*
 * Lazily created singleton that forwards error messages, prefixed with tagPrefix, to the native
 * Log only while enabled is true; loading the class first loads its two native libraries.
 */
package com.tencent.could.component.common.utils;

import com.tencent.mars.xlog.Log;

public class DebugLogger {
    static { System.loadLibrary("c++_shared");System.loadLibrary("marsxlog"); }

    public boolean enabled = false;
    public boolean ready = true;

    public String tagPrefix = "";
    public String logName = "";


    public void error(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.e(tag, tagPrefix + msg);
    }

    public static final class InstanceHolder {
        public static final DebugLogger INSTANCE = new DebugLogger();
    }

    public static DebugLogger getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
