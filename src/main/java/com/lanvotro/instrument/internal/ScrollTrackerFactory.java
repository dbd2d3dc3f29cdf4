package com.lanvotro.instrument.internal;

import androidx.compose.foundation.ScrollState;
import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.foundation.lazy.grid.LazyGridState;

/** Picks the correct tracker for a scroll source and starts it, or does nothing if no tracker fits. */
public final class ScrollTrackerFactory {

    /**
     * Creates the appropriate {@link ScrollTracker} for {@code source} and starts it.
     * No-op if no tracker matches the source's scroll state type.
     */
    public static final void attach(TrackingContext context, ScrollSource source) throws NoSuchFieldException {
        // Any NoSuchFieldException raised while building or starting a tracker reaches the caller.
        ScrollTracker tracker = null;

        // The first matching check wins, so the nested-scroll test runs before the LazyGridState
        // test. Keep the order in mind when adding types.
        if (source.getState() instanceof LazyListState) {
            tracker = new LazyListTracker(context, source);
        } else if (source.getState() instanceof ScrollState) {
            tracker = new ScrollStateTracker(context, source);
        } else if (ScrollUtils.isNestedScrollState(source.getState())) {
            tracker = new NestedScrollTracker(context, source);
        } else if (source.getState() instanceof LazyGridState) {
            tracker = new LazyGridTracker(context, source);
        }

        if (tracker != null) {
            tracker.start();
        }
    }
}
