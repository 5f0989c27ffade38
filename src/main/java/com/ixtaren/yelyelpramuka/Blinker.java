/*
 * Repeats a task on a Handler: each run of blinkRunnable calls the task, then posts itself again
 * after interval milliseconds for as long as blinking stays true.
 */
package com.ixtaren.yelyelpramuka;

import android.os.Handler;

/**
 * Runs the given task every interval while blinking is set.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean blinking;
    final Runnable blinkRunnable;

    Blinker(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (blinking) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
