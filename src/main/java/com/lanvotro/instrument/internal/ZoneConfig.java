package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

/** The two tag names that zone rules are looked up by. */
public final class ZoneConfig {

    private final @NonNull String primaryTag;
    private final @NonNull String secondaryTag;

    public ZoneConfig(@NonNull String primaryTag, @NonNull String secondaryTag) {
        this.primaryTag = primaryTag;
        this.secondaryTag = secondaryTag;
    }

    public @NonNull String getPrimaryTag() { return primaryTag; }

    public @NonNull String getSecondaryTag() { return secondaryTag; }
}
