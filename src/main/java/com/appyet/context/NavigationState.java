/*
 * Carries the last chosen forum row and conversation from the list that sets them to openTopic or
 * the conversation dialog that reads them.
 */
package com.appyet.context;

import app.core.data.forum.ListItem;
import app.core.model.forum.ConversationItem;

/** What was chosen last, kept for the screen that opens it. */
public class NavigationState {
    public ListItem selectedItem;
    public ConversationItem selectedConversation;
}
