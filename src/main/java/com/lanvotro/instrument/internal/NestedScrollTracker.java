package com.lanvotro.instrument.internal;

/** Tracks an element that scrolls through nested scrolling. */
public final class NestedScrollTracker extends ScrollTracker {

    public NestedScrollTracker(TrackingContext context, ScrollSource source) {
        super(context, source);
    }
}
