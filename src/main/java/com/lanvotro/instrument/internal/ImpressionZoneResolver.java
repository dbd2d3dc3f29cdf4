package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the nodes of a view tree to zone names using the configured rules.
 */
public final class ImpressionZoneResolver implements Trackable {

    private final @NonNull NodeSource nodeSource;

    private final @NonNull ZoneConfig config;
    private final @NonNull TextSearcher textSearcher;

    private final @NonNull RuleStore rules = new RuleStore();

    public ImpressionZoneResolver(
        @NonNull NodeSource nodeSource,
        @NonNull ZoneConfig config,
        @NonNull TextSearcher textSearcher) {
        this.nodeSource = nodeSource;
        this.config = config;
        this.textSearcher = textSearcher;
    }

    /**
     * Checks each non-empty rule field against the node, and an empty field places no constraint.
     * Returns the node the rule's path leads to, or null.
     */
    private @Nullable ViewNode matches(
        @NonNull ViewNode node,
        @NonNull ZoneRule rule,
        @NonNull String label,
        @NonNull String wildLabel) {

        final String id = rule.getId();

        if (!id.isEmpty()) {
            final String nodeId = node.getId();
            if (!id.equals(nodeId)) {
                return null;
            }
        }

        final String className = rule.getClassName();
        if (!className.isEmpty()) {
            final String nodeClassName = node.className;
            if (!className.equals(nodeClassName)) {
                return null;
            }
        }

        final String tag = rule.getTag();
        if (!tag.isEmpty()) {
            final Set<String> nodeTags = node.getTags();
            if (!nodeTags.contains(tag)) {
                return null;
            }
        }

        final String name = rule.getName();
        if (!name.isEmpty()) {
            // The rule name must equal one of the two configured tags, which are passed in as
            // label and wildLabel.
            if (!name.equals(label) && !name.equals(wildLabel)) {
                return null;
            }
        }

        final String pattern = rule.getPattern();

        // When the rule has a pattern, a node without text fails it.
        boolean textOk = pattern.isEmpty();
        if (!textOk) {
            // Text is searched on the node alone, or five levels deep when the rule also pins an
            // id or a class.
            int deep = 1;
            if (!id.isEmpty() || !className.isEmpty()) {
                deep = 5;
            }

            final String text = textSearcher.findText(node, deep);
            if (!text.isEmpty()) {
                textOk = StringUtils.matchesWildcard(text, pattern);
            }
        }

        if (!textOk) {
            return null;
        }

        ViewNode activeNode = node;

        final int[] path = rule.getPath();
        if (path.length > 0) {
            for (int index : path) {
                if (activeNode == null) {
                    return null;
                }

                // A negative step climbs that many parents, and any other step picks a child by
                // index: {-1, 2} means the parent's third child. A missing child or climbing past
                // the root gives null.
                if (index < 0) {
                    for (int i = 0; i < Math.abs(index); i++) {
                        activeNode = activeNode.getParent();
                        if (activeNode == null) {
                            break;
                        }
                    }
                } else {
                    final List<ViewNode> children = activeNode.getChildren();
                    if (children.size() > index) {
                        activeNode = children.get(index);
                    } else {
                        return null;
                    }
                }
            }
        }

        return activeNode;
    }

    private @NonNull MultiMap<ViewNode, ImpressionZoneResult> collectMatches(
        ViewNode node,
        @NonNull Set<ZoneRule> rules,
        @NonNull String tag,
        @NonNull String tagAlt) {
        MultiMap<ViewNode, ImpressionZoneResult> matches = new MultiMap<>();
        for (ZoneRule rule : rules) {
            ViewNode matched = matches(node, rule, tag, tagAlt);
            if (matched != null) {
                matches.put(matched, rule.getAction());
            }
        }

        Set<ViewNode> matchedNodes = matches.keys();
        // Every visited node gets an entry so resolveZones reports it, with an empty name when no
        // rule hits it.
        if (!matchedNodes.contains(node)) {
            // Make sure the node itself always gets an entry
            matches.put(node, new EmptyZoneResult());
        }

        return matches;
    }

    private void collectInto(
        @Nullable ViewNode root,
        @NonNull MultiMap<ViewNode, ImpressionZoneResult> result) {

        if (root == null) {
            return;
        }

        MultiMap<ViewNode, ImpressionZoneResult> subResult = resolveNode(root);
        result.putAll(subResult);

        for (ViewNode node : root.getChildren()) {
            collectInto(node, result);
        }
    }

    private @NonNull MultiMap<ViewNode, ImpressionZoneResult> resolveNode(
        @NonNull ViewNode node) {

        // Stored in a set, so a rule reached through several indexes is tested only once.
        Set<ZoneRule> matched = new HashSet<>();

        final String tag = config.getPrimaryTag();
        final String tagAlt = config.getSecondaryTag();

        final String id = node.getId();
        final String className = node.className;

        // Search by Identifier
        matched.addAll(rules.forId(id));

        // Search by Class Name
        matched.addAll(rules.forClass(className));

        // Search by Tag
        matched.addAll(rules.forTag(tag));
        // Tag lookup uses the configured tags, not the node's own tags.
        matched.addAll(rules.forTag(tagAlt));

        matched.addAll(rules.global());

        return collectMatches(node, matched, tag, tagAlt);
    }

    /**
     * Returns a state for every node in the tree. A null root gives an empty map.
     */
    public final @NonNull Map<ViewNode, ZoneState> resolveZones(@Nullable ViewNode node) {
        MultiMap<ViewNode, ImpressionZoneResult> result = new MultiMap<>();
        collectInto(node, result);

        Map<ViewNode, ZoneState> states = new HashMap<>();

        final Set<ViewNode> nodes = result.keys();
        for (ViewNode n : nodes) {
            final Set<ImpressionZoneResult> actions = result.valuesOf(n);

            String name = "";
            // Takes the first named action in HashSet iteration order, which is undefined. A node
            // matched by several named rules gets one of them.
            for (ImpressionZoneResult action : actions) {
                if (action instanceof EmptyZoneResult
                    || !name.isEmpty()
                    || !(action instanceof ImpressionZoneAction)) {
                    continue;
                }

                name = ((ImpressionZoneAction) action).getValue();
            }

            states.put(n, new ZoneState(new ImpressionZoneAction(name)));
        }

        return states;
    }

    @Override
    public final void configure(@NonNull ConfigJson config) {
        // New rules are added to those already stored, and nothing here removes earlier ones.
        for (ZoneRule rule : config.getZoneRules()) {
            rules.add(rule);
        }
    }
}
