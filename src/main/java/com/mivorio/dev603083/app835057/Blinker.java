package com.mivorio.dev603083.app835057;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second while started, so that a view blinks.
 */
public class Blinker {
    private static final int INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
