package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

/** An element whose impressions are tracked: its key, its zone name and the dwell time gathered so far. */
public final class TrackedElement {

    /** Dwell time after which an element is ready to be reported. */
    static final long READY_DWELL_MS = 1000;

    private @NonNull ElementKey key;
    private final @NonNull String name;
    private final boolean wildcard;
    private long dwellMs;
    private long visibleSince;
    private boolean seen;

    public TrackedElement(@NonNull ElementKey key, @NonNull String name, boolean wildcard) {
        this.key = key;
        this.name = name;
        this.wildcard = wildcard;
    }

    public @NonNull ElementKey getKey() { return key; }

    public void setKey(@NonNull ElementKey key) { this.key = key; }

    public @NonNull String getName() { return name; }

    public long getDwellMs() { return dwellMs; }

    public void addDwell(long ms) { dwellMs += ms; }

    public boolean isReady() { return dwellMs >= READY_DWELL_MS; }

    public long getVisibleSince() { return visibleSince; }

    public void setVisibleSince(long visibleSince) { this.visibleSince = visibleSince; }

    /** An element that has neither dwelt nor been seen on an event's path holds nothing worth keeping. */
    public boolean isOrphaned() { return dwellMs == 0 && !seen; }

    public void markSeen() { seen = true; }

    @NonNull
    @Override
    public String toString() {
        return name + "(" + dwellMs + " ms)";
    }
}
