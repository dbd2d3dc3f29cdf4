package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class LogFormatter {

    /**
     * Builds a log message string in the format {@code "message | arg1 | arg2 ..."}.
     * <p>
     * Each argument is serialized as:
     * <ul>
     *   <li>{@code "null"} for null values</li>
     *   <li>The raw string for {@link String} arguments</li>
     *   <li>{@link Number#toString()} for numeric types</li>
     *   <li>{@code ClassName@hashCode} for everything else</li>
     * </ul>
     *
     * @param message the base message
     * @param args    optional arguments to append after the message
     * @return the formatted log string
     */
    @NonNull
    static String format(@NonNull String message, @Nullable Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(message);

        // With no args, or a null array such as format("x", (Object[]) null), the message is
        // returned alone.
        if (args != null && args.length > 0) {
            StringBuilder log = new StringBuilder();
            for (Object arg : args) {
                String argLog;
                if (arg == null) {
                    argLog = "null";
                } else if (arg instanceof String) {
                    argLog = (String) arg;
                } else if (arg instanceof Number) {
                    argLog = arg.toString();
                } else {
                    // The hash is written in decimal, not in hex as Object.toString does, e.g.
                    // "Foo@12345". Anonymous classes have an empty simple name.
                    argLog = arg.getClass().getSimpleName() + "@" + arg.hashCode();
                }
                // format("x", null, 3, "a") gives "x | null | 3 | a".
                log.append(" | ").append(argLog);
            }
            sb.append(log.toString());
        }
        return sb.toString();
    }
}
