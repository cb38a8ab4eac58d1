/*
 * Holds one module's mutable state as public fields that the forum service fills and clears. The
 * feature getters read boolean entries from the config map, which the service's config load
 * replaces as a whole.
 */
package app.core.data.forum;

import java.util.List;
import java.util.Map;

/** One forum module's state: its endpoint, config, session, forum tree and sign-in. */
public class Forum {
    public long moduleId;
    public String url;
    public Map<String, Object> config;
    public Object session;
    public List<ForumInfo> forums;
    public List<ForumInfo> subscribedForums;
    public Map<Integer, List<TopicSummary>> subscribedTopicPages;
    public boolean signedIn;
    public String userName;
    public String userId;

    public boolean isLoggedIn() {
        return signedIn;
    }

    public boolean isGuestSearchEnabled() {
        return flag("guest_search");
    }

    public boolean hasPermissionInfo() {
        return flag("permission_info");
    }

    public boolean isFooterVisible() {
        return flag("show_unread");
    }

    /**
     * Returns false when config is not loaded, when the key is missing, or when the value is not
     * exactly Boolean TRUE. For example, the string "true" counts as false.
     */
    private boolean flag(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
