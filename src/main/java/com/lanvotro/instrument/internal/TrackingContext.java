/*
 * Collects started scroll trackers in a copy-on-write list, so getTrackers can be iterated while
 * trackers are being added.
 */
package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the scroll trackers that have been started. */
public final class TrackingContext {

    private final List<ScrollTracker> trackers = new CopyOnWriteArrayList<>();

    void add(@NonNull ScrollTracker tracker) {
        trackers.add(tracker);
    }

    /**
     * Returns the live list, not a copy.
     */
    public @NonNull List<ScrollTracker> getTrackers() { return trackers; }
}
