/*
 * A plain record. authorName is the participant whose id matched the message author, and it stays
 * null when none matched.
 */
package app.core.model.forum;

import java.util.Date;
import java.util.Map;

/** A private conversation in the inbox. userInfo maps each participant's name to the server's map of that user (icon_url, username as bytes). */
public class ConversationItem {
    public String id;
    public String title;
    public String authorName;
    public Date date;
    public Map<String, Object> userInfo;
}
