/*
 * Reads the theme straight from the metadata settings it is given, and styles snackbars to match.
 */
package com.appyet.context;

import android.graphics.Color;
import android.widget.TextView;

import com.appyet.metadata.MetadataSetting;
import com.google.android.material.snackbar.Snackbar;

/** The theme the metadata sets: the dark flag and the bar and button colours. */
public class ThemeManager {
    private final MetadataSetting setting;

    public ThemeManager(MetadataSetting setting) {
        this.setting = setting;
    }

    public boolean isDarkTheme() {
        return setting.IsDarkTheme;
    }

    public MetadataSetting getCurrentTheme() {
        // Returns the settings object itself; MainActivity reads ActionBarBgColor from it.
        return setting;
    }

    public void applySnackbarStyle(Snackbar snackbar) {
        // The colours are inverted against the theme: a dark theme gets a light grey bar with
        // black text, and a light theme a dark grey bar with white text.
        int background = isDarkTheme() ? Color.parseColor("#E0E0E0") : Color.parseColor("#323232");
        snackbar.getView().setBackgroundColor(background);
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(isDarkTheme() ? Color.BLACK : Color.WHITE);
        snackbar.setActionTextColor(Color.parseColor(setting.FloatActionButtonBgColor));
    }
}
