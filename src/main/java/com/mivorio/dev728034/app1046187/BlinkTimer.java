/*
 * Repeats a Runnable on the main thread every 500 ms: beat runs the tick, then posts itself again,
 * and stop removes any beat still queued. The running flag keeps a second start from queueing a
 * second chain, which would double the rate.
 */
package com.mivorio.dev728034.app1046187;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a steady beat, from start() until stop().
 */
public class BlinkTimer
{
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable beat = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /**
     * Starts the beat, unless it is already running.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            handler.post(beat);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(beat);
    }
}
