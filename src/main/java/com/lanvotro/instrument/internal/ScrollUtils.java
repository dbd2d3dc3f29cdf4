package com.lanvotro.instrument.internal;

import androidx.compose.ui.input.nestedscroll.NestedScrollConnection;

public final class ScrollUtils {

    private ScrollUtils() {}

    /** True for a state that scrolls through Compose's nested scrolling. */
    public static boolean isNestedScrollState(Object state) {
        return state instanceof NestedScrollConnection;
    }
}
