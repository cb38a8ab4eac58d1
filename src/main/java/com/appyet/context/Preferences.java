/*
 * Wraps the settings SharedPreferences file. Hide-read and sort order are cached in fields and
 * written through on change, while the other settings are read from the file on each call.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's settings for the feed lists, kept in SharedPreferences. */
public class Preferences {
    /** Sort orders, as the entries of sortarticleby_entries. */
    public static final int SORT_NEWEST = 0, SORT_OLDEST = 1, SORT_TITLE = 2;
    private final SharedPreferences store;
    private boolean hideRead;
    private int articleSortOrder;

    public Preferences(Context context) {
        store = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Fills the cached fields. reload must run again after the file changes elsewhere, or the
        // getters keep returning old values.
        reload();
    }

    public void reload() {
        hideRead = store.getBoolean("HideRead", false);
        // The defaults show read items and sort newest first.
        articleSortOrder = store.getInt("ArticleSortOrder", SORT_NEWEST);
    }

    public String getDefaultLayout() {
        return store.getString("DefaultLayout", "LIST");
    }

    public boolean isConfirmMarkAllRead() {
        return store.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isMarkUnreadOnStar() {
        return store.getBoolean("MarkUnreadOnStar", false);
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        store.edit().putBoolean("HideRead", hideRead).apply();
    }

    public int getArticleSortOrder() {
        return articleSortOrder;
    }

    public void setArticleSortOrder(int articleSortOrder) {
        this.articleSortOrder = articleSortOrder;
        // The field changes at once and the file in the background, so the getter sees the new
        // value right away; for example, SORT_TITLE stores 2.
        store.edit().putInt("ArticleSortOrder", articleSortOrder).apply();
    }
}
