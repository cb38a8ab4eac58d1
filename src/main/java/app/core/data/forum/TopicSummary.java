/*
 * A mutable record of public fields. The forum service fills only the ids, title, author, avatar,
 * last reply date, counts, the new, subscribed, closed and deleted flags, and short content. It
 * leaves the other fields null, false or zero.
 */
package app.core.data.forum;

import java.util.Date;

/** A topic as a topic list shows it. */
public class TopicSummary {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean hasNewPost;
    public boolean subscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorNameAlt;
    public String authorNameFallback;
    public Date date;
    public Date fallbackDate;
    public String shortContent;
    public String avatarUrl;
    public String flags;
    public String status;
    public String category;
    public String prefix;
    public String label;
    public String tag;
    public String note;
}
