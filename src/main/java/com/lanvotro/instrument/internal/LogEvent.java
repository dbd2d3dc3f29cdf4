package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

/** A report of the SDK's own: named fields, sent through the report sink. */
public final class LogEvent {

    private final Map<String, String> fields = new LinkedHashMap<>();

    public void put(String key, Object value) {
        fields.put(key, String.valueOf(value));
    }

    @NonNull
    @Override
    public String toString() {
        return "LogEvent" + fields;
    }
}
