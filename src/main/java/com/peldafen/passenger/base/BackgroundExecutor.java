package com.peldafen.passenger.base;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a Runnable on a worker thread or on the main thread, now or after a delay in ms. Runs wait
 * on the main looper (background ones with the Runnable as token), so cancel removes a pending run
 * of either kind; a run that has already started is not stopped. Cancelling null removes nothing
 * (a null token would remove every pending run).
 */
public class BackgroundExecutor {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void executeOnBackground(Runnable runnable) {
        executeOnBackground(runnable, 0);
    }

    public static void executeOnBackground(Runnable runnable, long delayMillis) {
        sHandler.postAtTime(() -> sExecutor.execute(runnable), runnable, SystemClock.uptimeMillis() + delayMillis);
    }

    public static void executeOnMainThread(Runnable runnable) {
        sHandler.post(runnable);
    }

    public static void executeOnMainThread(Runnable runnable, long delayMillis) {
        sHandler.postDelayed(runnable, delayMillis);
    }

    public static void cancel(Runnable runnable) {
        if (runnable == null) return;
        sHandler.removeCallbacks(runnable);
        sHandler.removeCallbacksAndMessages(runnable);
    }
}
