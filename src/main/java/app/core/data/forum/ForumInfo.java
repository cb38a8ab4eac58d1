/*
 * Plain fields. The tree exists only through parentId links, and canRead starts true, so a missing
 * flag means readable.
 */
package app.core.data.forum;

/** One forum of a module's tree; parentId is "-1" at the root. */
public class ForumInfo {
    public String id;
    public String parentId;
    public String name;
    public String url;
    public boolean subOnly;
    public boolean hasChildren;
    public boolean canRead = true;
    public boolean hasNewPost;
}
