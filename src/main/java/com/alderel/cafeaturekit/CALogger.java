/*
 * Process-wide Android logger: each level method prefixes the text with a bracketed file name
 * under a shared tag, and error also forwards the message to an optional callback.
 */
package com.alderel.cafeaturekit;

import android.util.Log;

public class CALogger {
    public String tag = "ALDEREL";

    public interface ErrorCallback {
        void onError(Error error);
    }

    public ErrorCallback errorCallback;

    private CALogger() { }

    /**
     * The holder class creates the single instance the first time shareInstance touches it.
     */
    public static class CALoggerHolder {
        public static final CALogger instance = new CALogger();

        private CALoggerHolder() { }
    }

    public static CALogger shareInstance() {
        return CALoggerHolder.instance;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void debug(String fileName, String text) {
        // Log.isLoggable defaults to INFO for any tag, so debug output stays hidden unless the
        // tag's level is lowered on the device.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag,"[" + fileName + "] " + text);
        }
    }

    public void info(String fileName, String text) {
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag,"[" + fileName + "] " + text);
        }
    }

    public void warn(String fileName, String text) {
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag,"[" + fileName + "] " + text);
        }
    }

    public void error(String fileName, String text) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag,"[" + fileName + "] " + text);
        }

        // The callback fires whether or not the error was logged.
        if (errorCallback != null) {
            Error error = new Error("[" + fileName + "]" + text);
            errorCallback.onError(error);
        }
    }
}
