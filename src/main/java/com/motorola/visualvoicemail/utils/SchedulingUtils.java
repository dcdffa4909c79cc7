package com.motorola.visualvoicemail.utils;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Helpers to run code at a given point of the view drawing cycle.
 */
public class SchedulingUtils {

    /**
     * Disabled constructor
     */
    private SchedulingUtils() {
    }

    /**
     * Runs the runnable once, just before the view tree of view is next drawn. The listener removes
     * itself first, and the frame is drawn only when drawNextFrame is true, so a runnable that
     * changes layout params gets its new layout on the following frame. The returned listener can
     * be removed from the view's ViewTreeObserver to cancel the call.
     */
    public static ViewTreeObserver.OnPreDrawListener doOnPreDraw(final View view,
            final boolean drawNextFrame, final Runnable runnable) {
        final ViewTreeObserver.OnPreDrawListener listener =
                new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
                return drawNextFrame;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(listener);
        return listener;
    }
}
