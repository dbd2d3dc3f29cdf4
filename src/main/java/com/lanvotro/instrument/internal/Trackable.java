package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

/** A part that takes its settings from the SDK's configuration. */
public interface Trackable {
    void configure(@NonNull ConfigJson config);
}
