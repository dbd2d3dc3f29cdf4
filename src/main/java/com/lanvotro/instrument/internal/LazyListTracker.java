/*
 * A ScrollTracker for a lazy list that adds no behaviour of its own.
 */
package com.lanvotro.instrument.internal;

/** Tracks a lazy list. */
public final class LazyListTracker extends ScrollTracker {

    public LazyListTracker(TrackingContext context, ScrollSource source) {
        super(context, source);
    }
}
