package com.lanvotro.instrument.internal;

/** Tracks an element that scrolls through nested scrolling. */
public final class StorageSizeContinuation extends ScrollTracker {

    public StorageSizeContinuation(TrackingContext context, ScrollSource source) {
        super(context, source);
    }
}
