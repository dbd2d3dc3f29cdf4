package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

/** The zone a node resolved to; an empty name means none. */
public final class ZoneState {

    private final @NonNull ImpressionZoneAction action;

    public ZoneState(@NonNull ImpressionZoneAction action) {
        this.action = action;
    }

    public @NonNull ImpressionZoneAction getAction() { return action; }
}
