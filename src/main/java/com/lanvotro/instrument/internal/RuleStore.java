/*
 * Sorts zone rules into buckets, so that a lookup by a node's id, class name or tag returns only
 * the rules keyed on that field. Each rule lands in exactly one bucket, chosen by the first
 * non-empty field among id, class name and tag, checked in that order. A rule with all three empty
 * is global.
 */
package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Zone rules indexed by their id, else their class name, else their tag; the rest are global. */
public final class RuleStore {

    private final Map<String, List<ZoneRule>> byId = new HashMap<>();
    private final Map<String, List<ZoneRule>> byClass = new HashMap<>();
    private final Map<String, List<ZoneRule>> byTag = new HashMap<>();
    private final List<ZoneRule> global = new ArrayList<>();

    /**
     * Example: a rule with id "title" and class "TextView" goes only into byId under "title", so
     * forClass("TextView") does not return it. Rules that share a key keep their insertion order.
     */
    public void add(@NonNull ZoneRule rule) {
        if (!rule.getId().isEmpty()) {
            byId.computeIfAbsent(rule.getId(), k -> new ArrayList<>()).add(rule);
        } else if (!rule.getClassName().isEmpty()) {
            byClass.computeIfAbsent(rule.getClassName(), k -> new ArrayList<>()).add(rule);
        } else if (!rule.getTag().isEmpty()) {
            byTag.computeIfAbsent(rule.getTag(), k -> new ArrayList<>()).add(rule);
        } else {
            global.add(rule);
        }
    }

    public @NonNull Collection<ZoneRule> forId(String id) { return of(byId, id); }

    public @NonNull Collection<ZoneRule> forClass(String className) { return of(byClass, className); }

    public @NonNull Collection<ZoneRule> forTag(String tag) { return of(byTag, tag); }

    public @NonNull Collection<ZoneRule> global() { return global; }

    /**
     * An unknown or null key yields an empty list. A known key returns the stored list itself, not
     * a copy.
     */
    private static Collection<ZoneRule> of(Map<String, List<ZoneRule>> index, String key) {
        final List<ZoneRule> rules = index.get(key);
        return rules == null ? Collections.emptyList() : rules;
    }
}
