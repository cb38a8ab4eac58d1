/*
 * Parses colour strings and picks black or white text for a background.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** White on dark backgrounds, black on light ones. */
    public static int getTextColor(int background) {
        // Weighted luminance scaled to 0..1. For example, mid grey 128,128,128 gives about 0.502,
        // which is above 0.5, so the text is black.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static int getContrastColor(String background) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        return getTextColor(parseColor(background));
    }
}
