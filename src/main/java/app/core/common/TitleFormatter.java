/*
 * A null title becomes an empty string, and other titles lose leading and trailing whitespace.
 */
package app.core.common;

import android.content.Context;

public class TitleFormatter {
    /** The title as the toolbar shows it: trimmed, and empty rather than null. */
    public static String format(Context context, String title) {
        return title == null ? "" : title.trim();
    }
}
