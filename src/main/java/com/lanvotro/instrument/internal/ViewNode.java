/*
 * A snapshot node whose fields are fixed once built. Constructing a node with a parent appends it
 * to that parent's children, so a tree is built just by creating nodes from the root down, as
 * NodeSource does.
 */
package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A node of a view tree snapshot: its object, id, class name, tags, parent and children. */
public class ViewNode {

    private final @Nullable Object object;
    private final @Nullable String id;
    public final @NonNull String className;
    private final @NonNull Set<String> tags;
    private final @Nullable ViewNode parent;
    /**
     * Filled only by the constructors of child nodes. Children appear in construction order, which
     * NodeSource makes the same as the view's child order.
     */
    private final @NonNull List<ViewNode> children = new ArrayList<>();

    public ViewNode(@Nullable Object object, @Nullable String id, @NonNull String className,
                    @NonNull Set<String> tags, @Nullable ViewNode parent) {
        this.object = object;
        this.id = id;
        this.className = className;
        this.tags = tags;
        this.parent = parent;
        // The node joins its parent's list before any subclass constructor finishes, for example
        // before a TextNode stores its text.
        if (parent != null) parent.children.add(this);
    }

    public @Nullable Object getObject() { return object; }

    public @Nullable String getId() { return id; }

    public @NonNull Set<String> getTags() { return tags; }

    public @Nullable ViewNode getParent() { return parent; }

    public @NonNull List<ViewNode> getChildren() { return children; }
}
