/*
 * The list starts empty, so a page with no conversations still has a non-null list.
 */
package app.core.model.forum;

import java.util.ArrayList;
import java.util.List;

/** One page of the conversation inbox. */
public class ConversationPage {
    public List<ConversationItem> items = new ArrayList<ConversationItem>();
}
