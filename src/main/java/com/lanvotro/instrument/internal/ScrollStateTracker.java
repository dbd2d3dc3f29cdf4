package com.lanvotro.instrument.internal;

import androidx.compose.foundation.ScrollState;

/** Tracks a scrolling column or row by its scroll position in pixels. */
public final class ScrollStateTracker extends ScrollTracker {

    public ScrollStateTracker(TrackingContext context, ScrollSource source) {
        super(context, source);
    }

    @Override
    public int offset() {
        return ((ScrollState) source.getState()).getValue();
    }
}
