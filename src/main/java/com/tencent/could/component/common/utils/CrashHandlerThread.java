package com.tencent.could.component.common.utils;

import android.os.Looper;
import android.widget.Toast;

/**
 * Started by CrashHandler when a crash is caught: tells the user with a toast, on its own looper,
 * while the handler collects the report and before the process ends.
 */
public class CrashHandlerThread extends Thread {
    public final CrashHandler crashHandler;

    public CrashHandlerThread(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
        setDaemon(true);
    }

    @Override
    public void run() {
        if (crashHandler.context == null) {
            return;
        }
        Looper.prepare();
        Toast.makeText(crashHandler.context, "程序出现异常，即将退出", Toast.LENGTH_LONG).show();
        Looper.loop();
    }
}
