/*
 * Base for trackers bound to a TrackingContext and a ScrollSource; start registers the tracker
 * with its context.
 */
package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

/** Follows one scrollable element: started, it joins its context. */
public abstract class ScrollTracker {

    protected final @NonNull TrackingContext context;
    protected final @NonNull ScrollSource source;

    protected ScrollTracker(@NonNull TrackingContext context, @NonNull ScrollSource source) {
        this.context = context;
        this.source = source;
    }

    /**
     * Calling start twice adds the tracker to the context twice.
     */
    public void start() {
        context.add(this);
    }
}
