/*
 * Broadcasts life cycle events to subscribed listeners, calling each one synchronously on the
 * publishing thread, in the order they subscribed.
 */
package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the SDK's parts of its life cycle events. */
public final class EventBus {

    public enum Event {
        SDK_STOP,
        SDK_STOP_INTERNAL,
        SDK_PAUSE,
        APP_SUSPEND,
    }

    public interface Listener {
        void onEvent(@NonNull Event event);
    }

    /**
     * The copy-on-write list lets listeners subscribe while a publish is iterating. Such a
     * listener misses that publish. A listener that subscribes twice is called twice.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public void publish(@NonNull Event event) {
        for (Listener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
