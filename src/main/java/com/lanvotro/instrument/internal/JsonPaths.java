package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPaths {

    /**
     * Hashes JSON objects and arrays by their content. Other values use their own hashCode.
     */
    private static int hashOf(Object value) {
        if (value instanceof JSONObject) {
            return hashOfObject((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return hashOfArray((JSONArray) value);
        }
        return value.hashCode();
    }

    /**
     * Array order matters: each child is folded in as 31 * seed + hash, as List.hashCode does.
     */
    private static int hashOfArray(@NonNull JSONArray array) {
        int seed = 1;
        for (int i = 0; i < array.length(); i++) {
            Object child = array.opt(i);
            seed = 31 * seed + hashOf(child);
        }
        return seed;
    }

    /**
     * Sums one term per key, so key order does not change the hash. This matches objectsEqual,
     * which also ignores order.
     */
    public static int hashOfObject(@NonNull JSONObject obj) {
        Iterator<String> keys = obj.keys();
        int hash = 0;
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = obj.opt(key);

            hash += key.hashCode() ^ hashOf(value);
        }
        return hash;
    }

    /**
     * Depth-first search for the first value under key target. A direct key wins over nested ones,
     * and blank strings keep the search going. Returns "" when nothing is found.
     */
    private static Object findValue(
        @NonNull String target,
        @Nullable Object value)
        throws JSONException {

        Object result = "";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;

            if (object.has(target)) {
                result = object.get(target);
            } else {
                Iterator<String> keys = object.keys();

                while (keys.hasNext()) {
                    Object next = object.get(keys.next());
                    result = findValue(target, next);
                    if (result instanceof String) {
                        if (!StringUtils.isBlank((String) result)) {
                            break;
                        }
                    } else if (result != null) {
                        break;
                    }
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;

            for (int i = 0; i < array.length(); i++) {
                Object entry = array.get(i);
                result = findValue(target, entry);
                if (result instanceof String) {
                    if (!StringUtils.isBlank((String) result)) {
                        break;
                    }
                } else if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A quick contains check skips parsing when the name cannot occur. Bad JSON or any other error
     * gives "".
     */
    @Nullable
    private static Object findInString(@NonNull String name, @NonNull String json) {
        if (!StringUtils.isBlank(name) && json.contains(name)) {
            try {
                final JSONObject object = new JSONObject(json);
                return findValue(name, object);
            } catch (Throwable ignored) { }
        }
        return "";
    }

    /**
     * Resolves a dot path such as "items.*.id" against JSON text and returns the value as a
     * string. Returns null when the path is blank, the last segment is absent from body, or
     * anything throws.
     */
    public static String extractPath(
        @NonNull String path,
        @NonNull String body,
        boolean isObject) {

        try {
            if (!StringUtils.isBlank(path)) {
                String[] sequence = path.split(Pattern.quote("."));
                String last = sequence[sequence.length - 1];

                if (body.contains(last)) {
                    return walkPath(sequence, body, isObject);
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static String walkPath(
        @NonNull String[] nodes,
        @Nullable Object body,
        boolean isObject)
        throws JSONException {

        // The text is parsed at the first segment, as an array or an object depending on what that
        // segment asks for.
        Object cur = body instanceof String ? "" : body;

        for (int i = 0; i < nodes.length; i++) {
            // Numeric segments index arrays. On anything else they fall through and are used as
            // object keys.
            if (StringUtils.isNumeric(nodes[i])) {
                final int pos = Integer.parseInt(nodes[i]);
                if (i == 0 && body instanceof String) {
                    cur = new JSONArray((String) body);
                }

                if (cur instanceof JSONArray) {
                    cur = ((JSONArray) cur).get(pos);
                    continue;
                }
            }

            if (i == 0 && body instanceof String) {
                // Without isObject the first segment is searched for anywhere in the document, not
                // only at the top level.
                if (!isObject) {
                    cur = findInString(nodes[i], (String) body);
                    continue;
                }
                cur = new JSONObject((String) body);
            }

            // "*" applies the rest of the path to each array item and ends the walk. With
            // {"items":[{"x":1},{"id":7}]}, the path "items.*.id" gives "7".
            if (nodes[i].equals("*")) {
                if (cur instanceof JSONArray) {
                    cur = walkWildcard(nodes, (JSONArray) cur, i);
                }
                break;
            }

            // A step into anything but an object finds nothing.
            if (!(cur instanceof JSONObject)) {
                return null;
            }
            cur = ((JSONObject) cur).opt(nodes[i]);
        }
        // A missing key leaves cur null, so the result is null.
        return cur == null ? null : cur.toString();
    }

    private static String walkWildcard(
        @NonNull String[] nodes,
        @NonNull JSONArray items,
        int index) {

        String result = "";
        // A trailing "*" with nothing after it gives "". Items that throw are skipped, and the
        // first non-blank result wins.
        if (index < nodes.length - 1) {
            final String[] subNodes = new String[nodes.length - index - 1];
            System.arraycopy(nodes, index + 1, subNodes, 0, subNodes.length);

            for (int i = 0; i < items.length(); i++) {
                try {
                    result = walkPath(subNodes, items.get(i), true);
                    if (!StringUtils.isBlank(result)) {
                        break;
                    }
                } catch (Throwable ignored) { }
            }
        }
        return result;
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return objectsEqual((JSONObject) a, (JSONObject) b);
        } else if (a instanceof JSONArray && b instanceof JSONArray) {
            return arraysEqual((JSONArray) a, (JSONArray) b);
        }
        return Objects.equals(a, b);
    }

    private static boolean arraysEqual(@Nullable JSONArray a, @Nullable JSONArray b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.length() != b.length()) return false;
        for (int i = 0; i < a.length(); i++) {
            Object v1 = a.opt(i);
            Object v2 = b.opt(i);
            if (!valuesEqual(v1, v2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recursive comparison that ignores key order. Equal lengths plus every key of a being present
     * in b mean both hold the same keys.
     */
    public static boolean objectsEqual(@Nullable JSONObject a, @Nullable JSONObject b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.length() != b.length()) return false;

        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!b.has(key)) {
                return false;
            }

            Object v1 = a.opt(key);
            Object v2 = b.opt(key);
            if (!valuesEqual(v1, v2)) {
                return false;
            }
        }

        return true;
    }

}
