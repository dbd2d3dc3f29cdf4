package com.lanvotro.instrument.internal;

/** Tracks an element that scrolls through nested scrolling, which tells no offset of its own. */
public final class StorageSizeContinuation extends ScrollTracker {

    public StorageSizeContinuation(TrackingContext context, ScrollSource source) {
        super(context, source);
    }

    @Override
    public int offset() {
        return -1;
    }
}
