package com.tencent.could.component.common.callback;

/**
 * Receives the stack traces of an uncaught exception from CrashHandler.
 */
public interface CrashCallback {
    void onCrash(String crashMsg);
}
