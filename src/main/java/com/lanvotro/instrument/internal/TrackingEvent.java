package com.lanvotro.instrument.internal;

import androidx.annotation.Nullable;

/** An event on the screen, such as a tap, with the signature path of the element it hit. */
public final class TrackingEvent {

    private final @Nullable String path;

    public TrackingEvent(@Nullable String path) {
        this.path = path;
    }

    public @Nullable String getPath() { return path; }
}
