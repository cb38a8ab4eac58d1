/*
 * App-wide switches and colours from the metadata: which features users may use, the theme, the
 * action bar and button colours, and how search appears.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public boolean IsAdFree;
    /** 1: search as an action item; 2: search field in the app bar. */
    public int SearchMode;
    public boolean IsDarkTheme;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;

    public int getSearchMode() {
        return SearchMode;
    }
}
