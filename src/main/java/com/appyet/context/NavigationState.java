package com.appyet.context;

import app.core.data.forum.ListItem;

/** What was chosen last, kept for the screen that opens it. */
public class NavigationState {
    public ListItem selectedItem;
}
