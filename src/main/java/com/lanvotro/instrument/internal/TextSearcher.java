package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

public final class TextSearcher {

    /**
     * Depth-first search for the first non-blank text. depth counts the node itself, so 1 checks
     * only this node and 5 adds four levels below it.
     */
    @NonNull
    public final String findText(@NonNull ViewNode node, int depth) {
        if (depth <= 0) {
            return "";
        } else if (node instanceof ViewNodes.TextNode) {
            final String text = ((ViewNodes.TextNode) node).getText();
            if (!StringUtils.isBlank(text)) {
                return text;
            }
        }
        for (ViewNode child : node.getChildren()) {
            final String childText = findText(child, depth - 1);
            if (!StringUtils.isBlank(childText)) {
                return childText;
            }
        }
        return "";
    }
}
