/*
 * Runs a given step on the main thread every 500 ms: start posts the first tick one interval
 * later, each tick runs the step and then reposts itself, and stop clears the flag and removes the
 * pending tick.
 */
package com.welnerex.family;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the main thread every half second, from start until stop. */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(final Runnable step) {
        tick = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // The flag stops a second start from queuing another chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
