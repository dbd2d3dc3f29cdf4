package com.lanvotro.instrument.internal;

import android.os.Handler;

import androidx.annotation.NonNull;

/** Delays task execution until no new tasks arrive within the debounce window. */
public final class Debouncer {

    private final int delayMs;
    private final @NonNull Handler handler;

    /**
     * Only the most recent task is tracked. Each post replaces it, so only the last task posted
     * within delayMs runs.
     */
    private TaskWrappers.DelayedTask pending;

    public Debouncer(@NonNull Handler handler, int delayMs) {
        this.handler = handler;
        this.delayMs = delayMs;
    }

    /**
     * Removes the pending task, if any, from the handler queue.
     */
    public final void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
    }

    /**
     * Schedules {@code task} to run after {@link #delayMs} ms,
     * cancelling any previously pending task.
     */
    public final void post(@NonNull Runnable task) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = new TaskWrappers.DelayedTask(task);
        handler.postDelayed(pending, delayMs);
    }

}
