/*
 * A ScrollTracker for a lazy grid that adds no behaviour of its own.
 */
package com.lanvotro.instrument.internal;

/** Tracks a lazy grid. */
public final class LazyGridTracker extends ScrollTracker {

    public LazyGridTracker(TrackingContext context, ScrollSource source) {
        super(context, source);
    }
}
