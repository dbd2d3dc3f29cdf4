package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

/** Follows one scrollable element: started, it joins its context, and reads the element's scroll offset. */
public abstract class ScrollTracker {

    protected final @NonNull TrackingContext context;
    protected final @NonNull ScrollSource source;

    protected ScrollTracker(@NonNull TrackingContext context, @NonNull ScrollSource source) {
        this.context = context;
        this.source = source;
    }

    public void start() {
        context.add(this);
    }

    /** How far the element is scrolled, in the state's own unit (pixels or items); -1 when the state tells none. */
    public abstract int offset();
}
