/*
 * Runs a caller's tick on the main looper: start posts the first tick after half a second, not at
 * once, and each tick reposts itself while running is set.
 */
package com.mivorio.dev378700.app444886;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start until stop.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable tick) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // stop clears running and removes any pending post, so a tick already running does
                // not reschedule; start while running does nothing, which avoids two chains of
                // ticks.
                if (running) {
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    public void start() {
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
