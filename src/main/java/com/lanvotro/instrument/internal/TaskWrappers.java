package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

public final class TaskWrappers {

    private TaskWrappers() {}

    /** A task posted for later, kept as its own object so that it can be removed again. */
    public static final class DelayedTask implements Runnable {
        private final @NonNull Runnable task;

        public DelayedTask(@NonNull Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }
    }
}
