package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/** A tracked object, held weakly so that a collected view drops out, and its path signature. */
public final class ElementKey {

    private final @Nullable WeakReference<Object> object;
    private final @NonNull String signature;

    public ElementKey(@Nullable Object object, @NonNull String signature) {
        this.object = object == null ? null : new WeakReference<>(object);
        this.signature = signature;
    }

    public @Nullable Object getObject() { return object == null ? null : object.get(); }

    public @NonNull String getSignature() { return signature; }
}
