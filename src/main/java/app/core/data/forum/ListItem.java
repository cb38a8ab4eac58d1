/*
 * Adds a row kind and a forum name to the topic fields it inherits.
 */
package app.core.data.forum;

/** A row of a topic list: a forum or a topic. */
public class ListItem extends TopicSummary {
    public enum ItemType {Forum, Topic}

    public ItemType type;
    public String forumName;
}
