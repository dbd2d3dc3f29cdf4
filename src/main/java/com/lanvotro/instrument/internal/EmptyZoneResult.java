package com.lanvotro.instrument.internal;

/** No zone for the node. */
public final class EmptyZoneResult implements ImpressionZoneResult {
}
