package com.lanvotro.instrument.internal;

/**
 * Carries a zone name. An empty value means no zone applies to the node.
 */
public final class ImpressionZoneAction implements ImpressionZoneResult {

    private final String value;

    public ImpressionZoneAction(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public final String toString() {
        return "ImpressionZoneAction( " + value + " )";
    }

}
