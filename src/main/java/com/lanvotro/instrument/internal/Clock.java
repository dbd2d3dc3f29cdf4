package com.lanvotro.instrument.internal;

import android.os.SystemClock;

public interface Clock {

    long now();

    /** Milliseconds since boot, not counting deep sleep, as the main thread's Handler counts them. */
    Clock SYSTEM = SystemClock::uptimeMillis;
}
