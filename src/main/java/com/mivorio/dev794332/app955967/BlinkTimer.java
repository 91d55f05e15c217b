package com.mivorio.dev794332.app955967;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between {@link #start()} and {@link #stop()};
 * the screens use it to blink the current time while playback is paused.
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    /**
     * The main looper makes the task always run on the UI thread, whatever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(final Runnable task) {
        this.task = task;
    }

    /** Starts ticking; starting a running timer starts it over. */
    void start() {
        // Removing first keeps only one tick queued, so a second start restarts the half-second
        // wait instead of doubling the rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /** Stops ticking. */
    void stop() {
        handler.removeCallbacks(tick);
    }
}
