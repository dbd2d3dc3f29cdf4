package com.lanvotro.instrument.internal;

import android.graphics.Rect;
import android.view.View;

/** Tells whether a tracked object shows at least the given fraction of itself. */
public interface ImpressionChecker {

    boolean accepts(Object object);

    boolean isVisible(Object object, double threshold);

    /** For Views: the share of the view's area inside its visible rectangle on screen. */
    ImpressionChecker VIEWS = new ImpressionChecker() {
        @Override
        public boolean accepts(Object object) {
            return object instanceof View;
        }

        @Override
        public boolean isVisible(Object object, double threshold) {
            final View view = (View) object;
            final Rect visible = new Rect();
            final long area = (long) view.getWidth() * view.getHeight();
            if (!view.isShown() || area == 0 || !view.getGlobalVisibleRect(visible)) return false;
            return (double) visible.width() * visible.height() / area >= threshold;
        }
    };
}
