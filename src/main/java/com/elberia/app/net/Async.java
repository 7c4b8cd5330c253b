/*
 * Static helpers share one four-thread pool for blocking work and one Handler that posts to the
 * main thread.
 */
package com.elberia.app.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A small shared background executor + main-thread poster. */
public final class Async {
    private Async() {}

    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Run blocking work off the main thread. */
    public static void bg(Runnable r) { IO.execute(r); }

    /** Run on the main thread. */
    public static void ui(Runnable r) { MAIN.post(r); }

    /** Run on the main thread after a delay. */
    public static void uiLater(Runnable r, long delayMs) { MAIN.postDelayed(r, delayMs); }

    /**
     * Removes only pending main-thread posts of this exact Runnable; work already sent to bg is
     * not affected.
     */
    public static void cancel(Runnable r) { MAIN.removeCallbacks(r); }
}
