package com.lanvotro.instrument.internal;

/** What a zone rule gives a node: a zone name, or nothing. */
public interface ImpressionZoneResult {
}
