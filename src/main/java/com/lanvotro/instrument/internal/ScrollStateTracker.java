package com.lanvotro.instrument.internal;

/** Tracks a scrolling column or row. */
public final class ScrollStateTracker extends ScrollTracker {

    public ScrollStateTracker(TrackingContext context, ScrollSource source) {
        super(context, source);
    }
}
