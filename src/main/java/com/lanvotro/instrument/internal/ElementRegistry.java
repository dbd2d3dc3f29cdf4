package com.lanvotro.instrument.internal;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Indexes tracked elements by object and by name. all() and isEmpty() read only the name index, so
 * detached elements still count.
 */
public final class ElementRegistry {

    /**
     * Weak keys let a collected view or node drop out of the object index on its own.
     */
    private final WeakHashMap<Object, TrackedElement> byObject = new WeakHashMap<>();
    private final ConcurrentHashMap<String, TrackedElement> byName = new ConcurrentHashMap<>();

    @Nullable
    public final TrackedElement findByObject(Object object) {
        return byObject.get(object);
    }

    @Nullable
    public final TrackedElement findByName(String name) {
        return byName.get(name);
    }

    public final Collection<TrackedElement> all() {
        return byName.values();
    }

    /**
     * Elements whose key has no object are not added to either index.
     */
    public final void add(TrackedElement element) {
        Object object = element.getKey().getObject();
        if (object != null) {
            byObject.put(object, element);
            byName.put(element.getName(), element);
        }
    }

    /**
     * Moves the element stored under name onto a new key. Unknown names are ignored.
     */
    public final void rebind(String name, ElementKey key) {
        final TrackedElement stored = byName.get(name);
        if (stored == null) return;

        Object oldObject = stored.getKey().getObject();
        stored.setKey(key);

        byObject.remove(oldObject);
        byObject.put(key.getObject(), stored);
    }

    public final void clear() {
        byObject.clear();
        byName.clear();
    }

    public final void remove(TrackedElement element) {
        Object object = element.getKey().getObject();
        String name = element.getName();

        this.byObject.remove(object);
        this.byName.remove(name);
    }

    /**
     * Unlike remove, this keeps the element under its name, with a null object and an empty
     * signature, so it can be rebound later.
     */
    public final void detach(TrackedElement element) {
        Object object = element.getKey().getObject();
        this.byObject.remove(object);

        element.setKey(new ElementKey(null, ""));
    }

    public final boolean isEmpty() {
        return byName.isEmpty();
    }
}
