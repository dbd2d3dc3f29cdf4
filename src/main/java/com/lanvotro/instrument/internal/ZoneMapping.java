/*
 * Holds the tracking interval and visibility threshold read from the "zone_mapping" settings. The
 * values are kept exactly as given, with no range checks.
 */
package com.lanvotro.instrument.internal;

/** The tracker's "zone_mapping" settings. */
public final class ZoneMapping {

    private final int trackingInterval;
    private final double visibilityThreshold;

    public ZoneMapping(int trackingInterval, double visibilityThreshold) {
        this.trackingInterval = trackingInterval;
        this.visibilityThreshold = visibilityThreshold;
    }

    public int getTrackingInterval() { return trackingInterval; }

    public double getVisibilityThreshold() { return visibilityThreshold; }
}
