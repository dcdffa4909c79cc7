package com.motorola.visualvoicemail.utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * View related utilities
 */
public class ViewUtil {

    /**
     * Disabled constructor
     */
    private ViewUtil() {
    }

    /**
     * Gives the view a rectangular outline of its own bounds, so it casts its elevation shadow
     * even when its background is transparent. The elevation itself comes from the layout, so res
     * is not read.
     */
    public static void addRectangularOutlineProvider(View view, Resources res) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }
}
