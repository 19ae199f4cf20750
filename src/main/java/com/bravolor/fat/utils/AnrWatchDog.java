/*
 * A daemon thread loops: it clears ticked, posts ticker to the main looper, sleeps for timeout ms,
 * then checks whether the main thread ran ticker in the meantime. The volatile ticked flag is the
 * only state shared with the main thread. Instances come from Builder, and the loop ends when the
 * thread is interrupted.
 */
package com.bravolor.fat.utils;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main thread every timeout ms; a tick not run by the next check is an ANR,
 * reported with the main thread's stack.
 */
public class AnrWatchDog extends Thread {

    public interface AnrListener {
        void onAnrHappened(String anrStack);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int timeout;
    private final boolean ignoreDebugger;
    private final AnrListener anrListener;
    /**
     * volatile so that the write made on the main thread is seen by the watchdog thread after its
     * sleep.
     */
    private volatile boolean ticked;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            ticked = true;
        }
    };

    private AnrWatchDog(Builder builder) {
        super("AnrWatchDog");
        // Daemon, so a running watchdog does not keep the process alive.
        setDaemon(true);
        timeout = builder.timeout;
        ignoreDebugger = builder.ignoreDebugger;
        anrListener = builder.anrListener;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            ticked = false;
            mainHandler.post(ticker);
            try {
                // A stall is reported only after a full interval, 5000 ms by default; a block
                // shorter than timeout can pass unseen.
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                return;
            }
            if (!ticked) {
                // Execution stopped at a breakpoint would look like a hang, so with ignoreDebugger
                // set the report is skipped while a debugger is attached.
                if (ignoreDebugger && Debug.isDebuggerConnected()) {
                    continue;
                }
                if (anrListener != null) {
                    StringBuilder sb = new StringBuilder();
                    // Stack of the main looper's thread at this moment, one frame per line.
                    for (StackTraceElement e : Looper.getMainLooper().getThread().getStackTrace()) {
                        sb.append(e).append('\n');
                    }
                    anrListener.onAnrHappened(sb.toString());
                }
            }
        }
    }

    public static class Builder {
        private int timeout = 5000;
        private boolean ignoreDebugger;
        private AnrListener anrListener;

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder ignoreDebugger(boolean ignoreDebugger) {
            this.ignoreDebugger = ignoreDebugger;
            return this;
        }

        public Builder anrListener(AnrListener anrListener) {
            this.anrListener = anrListener;
            return this;
        }

        public AnrWatchDog build() {
            return new AnrWatchDog(this);
        }
    }
}
