package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A rule that names a zone: the node it matches (id, class name, tag, configured tag name, text
 * pattern; an empty field places no constraint) and a path from that node to the zone's node.
 */
public final class ZoneRule {

    private final String id;
    private final String className;
    private final String tag;
    private final String name;
    private final String pattern;
    private final int[] path;
    private final ImpressionZoneResult action;

    public ZoneRule(@NonNull String id, @NonNull String className, @NonNull String tag, @NonNull String name,
                    @NonNull String pattern, @NonNull int[] path, @NonNull String zone) {
        this.id = id;
        this.className = className;
        this.tag = tag;
        this.name = name;
        this.pattern = pattern;
        this.path = path;
        this.action = new ImpressionZoneAction(zone);
    }

    static ZoneRule fromJson(JSONObject json) {
        final JSONArray steps = json.optJSONArray("path");
        final int[] path = new int[steps == null ? 0 : steps.length()];
        for (int i = 0; i < path.length; i++) path[i] = steps.optInt(i);
        return new ZoneRule(json.optString("id"), json.optString("class"), json.optString("tag"),
            json.optString("name"), json.optString("pattern"), path, json.optString("zone"));
    }

    public @NonNull String getId() { return id; }

    public @NonNull String getClassName() { return className; }

    public @NonNull String getTag() { return tag; }

    public @NonNull String getName() { return name; }

    public @NonNull String getPattern() { return pattern; }

    public @NonNull int[] getPath() { return path; }

    public @NonNull ImpressionZoneResult getAction() { return action; }
}
