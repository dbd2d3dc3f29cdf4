package com.lanvotro.instrument.internal;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.compose.ui.node.LayoutNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns tracked objects into keys and gives wildcard labels (ending in "#") numbered names,
 * counted separately for each label.
 */
public final class ElementNamer {

    private final Map<String, Integer> labelCounts = new HashMap<>();

    @NonNull
    public static ElementKey toKey(Object o) {
        String signature = nameOf(o);
        return new ElementKey(o, signature);
    }

    private static String nameOf(Object o) {
        if (o instanceof View) {
            return ViewNamer.nameOf((View) o);
        } else if (o instanceof LayoutNode) {
            return ViewNamer.nameOf((LayoutNode) o);
        }
        // Objects that are neither a View nor a LayoutNode get an empty signature.
        return "";
    }

    public final TrackedElement register(Object o, String name) {
        final String signature = nameOf(o);
        final ElementKey key = new ElementKey(o, signature);

        // A trailing "#" asks for a numbered name: registering "item#" twice yields "item1" then
        // "item2". The count is stored under "item#".
        final boolean hasWildcard = name.endsWith("#");
        if (hasWildcard) {
            // Generate unique name if it's a dynamic label
            final Integer currentCount = labelCounts.get(name);
            final int newCount = (currentCount != null) ? (currentCount + 1) : 1;
            labelCounts.put(name, newCount);

            final String baseName = name.substring(0, name.length() - 1);
            name = baseName + newCount;
        }
        return new TrackedElement(key, name, hasWildcard);
    }

    /**
     * Rebuilds the most recent numbered name for a "#" label, e.g. "item2". Returns "" if that
     * label has not been registered since the last reset.
     */
    public final String lastNameFor(String name) {
        Integer currentCount = labelCounts.get(name);
        if (currentCount == null) return "";

        final String baseName = name.substring(0, name.length() - 1);
        return baseName + currentCount;
    }

    public final void reset() {
        labelCounts.clear();
    }
}
