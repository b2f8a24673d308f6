package lex.mexicomusic.biz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every interval milliseconds while running
 * is true. The owner starts it by setting running and posting task, and stops it by
 * removing task from handler and clearing running.
 */
public class BlinkTimer {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;

    /**
     * Runs the given runnable and posts itself again, as long as the timer is running.
     */
    final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
