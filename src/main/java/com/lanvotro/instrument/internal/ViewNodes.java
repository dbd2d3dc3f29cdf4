/*
 * Holds the specialized ViewNode kinds; TextNode adds the text a view showed at snapshot time.
 */
package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

/** The kinds of view tree node. */
public final class ViewNodes {

    private ViewNodes() {}

    /** A node that shows text. */
    public static final class TextNode extends ViewNode {
        private final @Nullable String text;

        public TextNode(@Nullable Object object, @Nullable String id, @NonNull String className,
                        @NonNull Set<String> tags, @Nullable ViewNode parent, @Nullable String text) {
            super(object, id, className, tags, parent);
            this.text = text;
        }

        /**
         * NodeSource passes String.valueOf of the TextView's text, so a null text arrives as the
         * string "null", not as null.
         */
        public @Nullable String getText() { return text; }
    }
}
