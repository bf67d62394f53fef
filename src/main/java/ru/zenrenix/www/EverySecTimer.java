package ru.zenrenix.www;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A repeating timer on the main thread: onTick runs every period (one second unless given in
 * milliseconds) from start() until stop(). Ticks keep a fixed rate, so a slow tick does not push
 * the later ones back.
 */
public abstract class EverySecTimer {

    private static final int DEFAULT_PERIOD_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int periodMs;
    private boolean launched;
    /** When the timer was last started (System.currentTimeMillis()). */
    protected long startTime;
    // the run a start() began; ticks of an earlier run stop themselves
    private int runId;

    public EverySecTimer() {
        this(DEFAULT_PERIOD_MS);
    }

    /** periodMs: milliseconds between ticks. */
    public EverySecTimer(int periodMs) {
        // Zero or a negative period falls back to one second.
        this.periodMs = periodMs > 0 ? periodMs : DEFAULT_PERIOD_MS;
    }

    public abstract void onTick();

    /** Called by stop(), while isLaunched() still tells whether the timer was running. */
    public void onStop() {
    }

    /** Starts (or restarts) the timer; the first tick comes after one period. */
    public synchronized void start() {
        schedule(SystemClock.uptimeMillis() + periodMs);
    }

    /** Starts (or restarts) the timer with a tick right away. */
    public synchronized void startNow() {
        schedule(SystemClock.uptimeMillis());
    }

    public synchronized void stop() {
        onStop();
        launched = false;
        runId++;
        handler.removeCallbacksAndMessages(null);
    }

    public synchronized boolean isLaunched() {
        return launched;
    }

    private void schedule(long firstTickAt) {
        startTime = System.currentTimeMillis();
        handler.removeCallbacksAndMessages(null);
        launched = true;
        // Each start gets a new id, so a tick of an earlier run that is already queued returns
        // without acting.
        final int id = ++runId;
        handler.postAtTime(new Runnable() {
            private long nextTickAt = firstTickAt;

            @Override
            public void run() {
                // onTick runs outside the lock so a slow tick does not block start() or stop()
                // elsewhere. The check is repeated after it, since onTick may have stopped or
                // restarted the timer.
                synchronized (EverySecTimer.this) {
                    if (!launched || id != runId)
                        return;
                }
                onTick();
                synchronized (EverySecTimer.this) {
                    if (!launched || id != runId)
                        return;
                    nextTickAt += periodMs;
                    long now = SystemClock.uptimeMillis();
                    // A late run is not caught up with a burst. With period 1000 and a tick due at
                    // 1000 that ends at 3500, the next tick, due at 2000, is posted for 3500.
                    if (nextTickAt < now)
                        nextTickAt = now;
                    handler.postAtTime(this, nextTickAt);
                }
            }
        }, firstTickAt);
    }
}
