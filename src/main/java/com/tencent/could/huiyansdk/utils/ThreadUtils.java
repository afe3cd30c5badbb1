package com.tencent.could.huiyansdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared worker pool for the SDK's background work, and a hand-off to the main thread.
 */
public class ThreadUtils {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static final class ThreadExecutorHolder {
        public static final ThreadUtils INSTANCE = new ThreadUtils();
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
