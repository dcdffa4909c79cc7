package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.motorola.visualvoicemail.R;

/**
 * Maps a colour, such as the vibrant colour of a contact photo, to a pair of Material colours: a
 * primary colour for the player header and a darker secondary one for the status bar and the
 * player icons. Instances only hold final fields, so they can be used from any thread.
 */
public class MaterialColorMapUtils {
    // Material 500 shades, in hue order
    private static final int[] PRIMARY_COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
            0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722
    };
    // The matching 700 shades
    private static final int[] SECONDARY_COLORS = {
            0xFFD32F2F, 0xFFC2185B, 0xFF7B1FA2, 0xFF512DA8, 0xFF303F9F, 0xFF1976D2,
            0xFF0288D1, 0xFF0097A7, 0xFF00796B, 0xFF388E3C, 0xFF689F38, 0xFFAFB42B,
            0xFFFBC02D, 0xFFFFA000, 0xFFF57C00, 0xFFE64A19
    };
    /**
     * Below this saturation or brightness a colour has no usable hue and maps to the defaults.
     */
    private static final float MIN_SATURATION = 0.2f;
    private static final float MIN_VALUE = 0.2f;

    private final int mDefaultPrimaryColor;
    private final int mDefaultSecondaryColor;

    public MaterialColorMapUtils(Resources resources) {
        mDefaultPrimaryColor = resources.getColor(R.color.vvmplayer_default_photo_tint_color, null);
        mDefaultSecondaryColor = resources.getColor(
                R.color.vvmplayer_default_photo_tint_color_dark, null);
    }

    /**
     * Returns the Material 500/700 pair whose hue is closest to the colour's hue. For example, a
     * vibrant orange-red 0xFFE0501E gives 0xFFFF5722 and 0xFFE64A19. Greyish or very dark colours
     * give the default pair.
     */
    public MaterialPalette calculatePrimaryAndSecondaryColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[1] < MIN_SATURATION || hsv[2] < MIN_VALUE) {
            return new MaterialPalette(mDefaultPrimaryColor, mDefaultSecondaryColor);
        }

        float[] paletteHsv = new float[3];
        float bestDistance = Float.MAX_VALUE;
        int best = 0;
        for (int i = 0; i < PRIMARY_COLORS.length; i++) {
            Color.colorToHSV(PRIMARY_COLORS[i], paletteHsv);
            // Hue is an angle, so 350 and 10 are 20 apart.
            float distance = Math.abs(hsv[0] - paletteHsv[0]);
            distance = Math.min(distance, 360 - distance);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return new MaterialPalette(PRIMARY_COLORS[best], SECONDARY_COLORS[best]);
    }

    public static MaterialPalette getDefaultPrimaryAndSecondaryColors(Context context) {
        return new MaterialPalette(context.getColor(R.color.vvmplayer_default_photo_tint_color),
                context.getColor(R.color.vvmplayer_default_photo_tint_color_dark));
    }

    public static class MaterialPalette {
        public final int mPrimaryColor;
        public final int mSecondaryColor;

        MaterialPalette(int primaryColor, int secondaryColor) {
            mPrimaryColor = primaryColor;
            mSecondaryColor = secondaryColor;
        }
    }
}
