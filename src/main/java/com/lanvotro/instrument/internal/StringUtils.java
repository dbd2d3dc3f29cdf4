/*
 * Null-tolerant string checks: blank text, all-digit text, and whole-text wildcard matching built
 * by quoting the literal parts of the pattern.
 */
package com.lanvotro.instrument.internal;

import androidx.annotation.Nullable;

import java.util.regex.Pattern;

public final class StringUtils {

    private StringUtils() {}

    public static boolean isBlank(@Nullable String text) {
        return text == null || text.trim().isEmpty();
    }

    /** True for a non-empty run of digits. */
    public static boolean isNumeric(@Nullable String text) {
        return text != null && text.matches("[0-9]+");
    }

    /** Whole-text match where "*" stands for any run of characters. */
    public static boolean matchesWildcard(@Nullable String text, @Nullable String pattern) {
        if (text == null || pattern == null) return false;
        final StringBuilder regex = new StringBuilder();
        // The -1 limit keeps empty parts, so each "*" becomes ".*" between quoted pieces. For
        // "a*b" the regex is \Qa\E.*\Qb\E, which matches "axxb" but not "axxbc".
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0 || pattern.startsWith("*")) regex.append(".*");
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }
}
