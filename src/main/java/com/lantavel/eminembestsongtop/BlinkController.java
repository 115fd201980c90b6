package com.lantavel.eminembestsongtop;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task twice a second on the main thread from start() until stop(): each run is one blink.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                // The task runs before the next tick is posted. A stop() called from inside the
                // task is undone by that repost.
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // The pending tick is removed first, so a second start() does not run two chains at twice
        // the rate.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
