/*
 * Abstracts running a task at once or after a delay. The default posts both kinds to a Handler on
 * the main looper, so every task runs on the main thread in the Handler queue's order.
 */
package com.lanvotro.instrument.internal;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/** Runs the tracker's work in order on one thread. */
public interface TaskScheduler {

    void execute(@NonNull Runnable task);

    void scheduleDelayed(@NonNull Runnable task, int delayMs);

    /** The default: the main thread's Handler. */
    static @NonNull TaskScheduler mainThread() {
        // Each call to mainThread makes a new Handler, but all of them post to the same main
        // looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        return new TaskScheduler() {
            @Override
            public void execute(@NonNull Runnable task) {
                handler.post(task);
            }

            @Override
            public void scheduleDelayed(@NonNull Runnable task, int delayMs) {
                handler.postDelayed(task, delayMs);
            }
        };
    }
}
