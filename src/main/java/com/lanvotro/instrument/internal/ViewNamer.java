package com.lanvotro.instrument.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.compose.ui.layout.LayoutInfo;
import androidx.compose.ui.node.LayoutNode;

/**
 * Signature paths of tracked objects, from the root down: "LinearLayout[0]/TextView[1]" for
 * Views (class and index in the parent), "LayoutNode#1/LayoutNode#7" for Compose nodes (by
 * semantics id). An event's path starts with the signature of each element it went through.
 */
public final class ViewNamer {

    private ViewNamer() {}

    public static @NonNull String nameOf(@NonNull View view) {
        final StringBuilder path = new StringBuilder();
        View current = view;
        while (current != null) {
            final ViewParent parent = current.getParent();
            final int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : 0;
            path.insert(0, "/" + current.getClass().getSimpleName() + "[" + index + "]");
            current = parent instanceof View ? (View) parent : null;
        }
        return path.substring(1);
    }

    public static @NonNull String nameOf(@NonNull LayoutNode node) {
        final StringBuilder path = new StringBuilder();
        for (LayoutInfo current = node; current != null; current = current.getParentInfo()) {
            path.insert(0, "/LayoutNode#" + current.getSemanticsId());
        }
        return path.substring(1);
    }
}
