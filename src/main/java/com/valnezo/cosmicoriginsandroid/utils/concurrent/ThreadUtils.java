/*
 * Wraps one Handler on the main looper, so runnables posted without a delay from any thread run on
 * the UI thread in the order posted.
 */
package com.valnezo.cosmicoriginsandroid.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Posts work to the UI thread.
 */
@Singleton
public class ThreadUtils {

    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {
    }

    /**
     * Posts the runnable to the UI thread, even when called on it, so it always runs after the
     * caller returns.
     */
    public void runOnUiThread(Runnable runnable) {
        _uiHandler.post(runnable);
    }

    /**
     * Posts the runnable to the UI thread to run after the delay.
     */
    public void runOnUiThread(Runnable runnable, long delayMillis) {
        // This class offers no way to cancel a posted runnable, so it runs even if the caller has
        // gone away.
        _uiHandler.postDelayed(runnable, delayMillis);
    }
}
