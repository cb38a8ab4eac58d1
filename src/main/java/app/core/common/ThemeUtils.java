/*
 * Recolours a menu item's icon in place. A null item or a null icon is a no-op.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ThemeUtils {
    /** Tints the item's icon with the given colour resource. */
    public static void tintMenuItem(Context context, MenuItem item, int colorRes) {
        if (item == null || item.getIcon() == null) {
            return;
        }
        // wrap makes the icon tintable, and mutate gives it its own state, so the tint does not
        // spread to other users of the same drawable.
        Drawable icon = DrawableCompat.wrap(item.getIcon()).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
