/*
 * Builds a ViewNode tree that mirrors a live view hierarchy, walking it depth first from the given
 * root. Each child node adds itself to its parent's children while it is constructed. As a result,
 * snapshot returns only the root, and the rest of the tree is reached through getChildren.
 */
package com.lanvotro.instrument.internal;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Takes snapshots of a view tree as ViewNodes: a view's id is its resource entry name, its tags
 * the string values of its tag, and a TextView becomes a TextNode.
 */
public class NodeSource {

    public @NonNull ViewNode snapshot(@NonNull View root) {
        return snapshot(root, null);
    }

    /**
     * Recursion depth equals the hierarchy's depth. The value returned by the recursive call can
     * be ignored because constructing a child with node as its parent already links it in.
     */
    private ViewNode snapshot(View view, @Nullable ViewNode parent) {
        final String id = idOf(view);
        // A null tag gives an empty set; any other tag gives a one-entry set holding the tag's
        // toString.
        final Set<String> tags = view.getTag() == null
            ? Collections.emptySet()
            : new HashSet<>(Collections.singleton(view.getTag().toString()));
        final ViewNode node = view instanceof TextView
            ? new ViewNodes.TextNode(view, id, view.getClass().getName(), tags, parent,
                String.valueOf(((TextView) view).getText()))
            : new ViewNode(view, id, view.getClass().getName(), tags, parent);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                snapshot(group.getChildAt(i), node);
            }
        }
        return node;
    }

    /**
     * A view without an id, or whose id is not a known resource, gets a null id instead of an
     * exception.
     */
    private static @Nullable String idOf(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
