/*
 * Copies the current configuration, sets its locale to the JVM default, and writes it back into
 * the activity's resources. Strings loaded afterwards resolve in that locale.
 */
package app.feed.helper;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.Locale;

/** Keeps the activity's resources in the app's locale after a configuration change. */
public class LocaleHelper {
    public static void apply(Activity activity) {
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }
}
