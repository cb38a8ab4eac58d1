/*
 * Scales only the alpha channel, with rounding, and leaves the colour channels alone. For example,
 * alpha 200 with factor 0.5 gives 100.
 */
package app.core.helper;

import android.graphics.Color;

public class ColorAlphaUtils {
    /** The colour with its alpha scaled by factor (0 to 1). */
    public static int applyAlpha(int color, double factor) {
        return Color.argb((int) Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }
}
