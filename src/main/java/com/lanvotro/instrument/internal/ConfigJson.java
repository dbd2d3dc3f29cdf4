/*
 * Wraps the SDK's configuration JSON, giving raw access to named sub-objects and turning the
 * "zone_rules" array into ZoneRule objects in array order.
 */
package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The SDK's configuration: "zone_mapping" settings and the "zone_rules" list. */
public final class ConfigJson {

    private final @NonNull JSONObject json;

    public ConfigJson(@NonNull JSONObject json) {
        this.json = json;
    }

    public @Nullable JSONObject optJSONObject(@NonNull String name) {
        return json.optJSONObject(name);
    }

    /**
     * A missing "zone_rules" array gives an empty list, and an entry that is not a JSON object is
     * skipped, so the result is never null but may be empty. For example, an array holding an
     * object, a number and another object yields two rules.
     */
    public @NonNull Iterable<ZoneRule> getZoneRules() {
        final List<ZoneRule> rules = new ArrayList<>();
        final JSONArray array = json.optJSONArray("zone_rules");
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject rule = array.optJSONObject(i);
            if (rule != null) rules.add(ZoneRule.fromJson(rule));
        }
        return rules;
    }
}
