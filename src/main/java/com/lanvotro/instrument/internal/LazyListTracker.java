package com.lanvotro.instrument.internal;

import androidx.compose.foundation.lazy.LazyListState;

/** Tracks a lazy list by its first visible item. */
public final class LazyListTracker extends ScrollTracker {

    public LazyListTracker(TrackingContext context, ScrollSource source) {
        super(context, source);
    }

    @Override
    public int offset() {
        return ((LazyListState) source.getState()).getFirstVisibleItemIndex();
    }
}
