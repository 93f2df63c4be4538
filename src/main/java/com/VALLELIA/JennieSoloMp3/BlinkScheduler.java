package com.VALLELIA.JennieSoloMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start until stop; the screens blink the
 * paused time with it.
 */
public class BlinkScheduler {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // Reschedules itself after each run, so it repeats until stop removes it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkScheduler(Runnable blink) {

        this.blink = blink;
    }

    public void start() {

        // Removing first keeps a second start from running two chains. The first blink comes 500
        // ms after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {

        handler.removeCallbacks(tick);
    }
}
