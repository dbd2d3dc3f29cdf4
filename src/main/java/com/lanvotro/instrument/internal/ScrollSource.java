package com.lanvotro.instrument.internal;

/** A scrollable element; its state is a Compose scroll state. */
public interface ScrollSource {
    Object getState();
}
