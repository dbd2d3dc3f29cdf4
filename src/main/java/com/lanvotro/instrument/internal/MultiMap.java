package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps each key to a set of values. A key exists only once it holds at least one value.
 */
public final class MultiMap<K, V> {

    private final Map<K, Set<V>> entries = new HashMap<>();

    /**
     * Live view of the backing map's keys.
     */
    public final Set<K> keys() {
        return entries.keySet();
    }

    @SuppressWarnings("unchecked")
    public final @NonNull Set<V> valuesOf(K key) {
        final Set<V> value = entries.get(key);
        // Returns the stored set itself, or an immutable empty set for an unknown key.
        return value == null ? Collections.EMPTY_SET : value;
    }

    public final void putAll(@NonNull MultiMap<K, V> values) {
        final Set<K> resultNodes = values.entries.keySet();
        for (K node : resultNodes) {
            Set<V> nodeValues = values.entries.get(node);
            if (nodeValues == null) {
                nodeValues = Collections.emptySet();
            }
            for (V action : nodeValues) {
                put(node, action);
            }
        }
    }

    /**
     * Null values are dropped without creating the key.
     */
    public final void put(K key, @Nullable V value) {
        if (value == null) {
            return;
        }

        final Set<V> valueSet = entries.computeIfAbsent(key, k -> new HashSet<>());
        valueSet.add(value);
    }
}
