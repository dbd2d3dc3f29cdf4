package com.lanvotro.instrument.internal;

import androidx.compose.foundation.lazy.grid.LazyGridState;

/** Tracks a lazy grid by its first visible item. */
public final class LazyGridTracker extends ScrollTracker {

    public LazyGridTracker(TrackingContext context, ScrollSource source) {
        super(context, source);
    }

    @Override
    public int offset() {
        return ((LazyGridState) source.getState()).getFirstVisibleItemIndex();
    }
}
