/*
 * Talks to each forum module's XML-RPC endpoint and keeps that module's state in a Forum, which
 * getForum creates lazily and caches by module id. Every remote call goes through call, which
 * builds an XmlRpcClient on first use and stores it as the forum's session. Answers are untyped
 * maps and arrays, and static helpers turn them into ForumInfo, TopicSummary and ConversationItem.
 * Paged methods turn a page index and size into an inclusive start and end index. Subscribed
 * forums and subscribed topic pages are cached on the Forum until a clear method or a write action
 * drops them. The forum tree is also kept as JSON in the cache directory.
 */
package app.core.service;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Forum;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.TopicSummary;
import app.core.model.forum.ConversationItem;
import app.core.model.forum.ConversationPage;
import app.core.service.response.ServiceResult;

/**
 * The forum client: an XML-RPC client of each forum module's endpoint, keeping each module's
 * Forum. The session is a cookie, kept by the process's CookieManager.
 */
public class ForumService {
    private final ApplicationContext appContext;
    /**
     * Keyed by module id. Reads and writes go through the synchronized getForum.
     */
    private final Map<Long, Forum> forums = new HashMap<Long, Forum>();
    /**
     * The client built most recently, shared by all modules. isForumReady compares its server URL
     * with the current module's url.
     */
    private XmlRpcClient client;

    /**
     * The outcome of a write call. success is true only when the answer's result is exactly
     * Boolean TRUE, and message is the server's result_text or null.
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
        // Installs a process-wide cookie store only when none exists, so HTTP connections that use
        // the default handler keep the session cookie and send it back on later calls.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /**
     * Builds the Forum and works out its url only on the first request. Later calls return the
     * same instance, so every field change is seen by all callers.
     */
    public synchronized Forum getForum(long moduleId) {
        Forum forum = forums.get(moduleId);
        if (forum == null) {
            forum = new Forum();
            forum.moduleId = moduleId;
            forum.url = appContext.urlHelper.getForumPath(forum);
            forums.put(moduleId, forum);
        }
        return forum;
    }

    /**
     * A linear search of the flattened tree, comparing ids as strings. Returns null when the tree
     * is not loaded or no id matches.
     */
    public ForumInfo getForumInfo(long moduleId, String forumId) {
        List<ForumInfo> list = getForum(moduleId).forums;
        if (list != null) {
            for (ForumInfo info : list) {
                if (info.id.equals(forumId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /** The forum of the module that is open now. */
    private Forum current() {
        return getForum(appContext.moduleService.getCurrentModuleId());
    }

    public boolean isLoggedIn() {
        return current().isLoggedIn();
    }

    /** Signs in to the current module's forum; without a user name nothing is sent. */
    public ActionResult login(String userName, String password) throws XmlRpcException {
        // A null password also ends here, with success false and a null message, and nothing is
        // sent.
        if (userName == null || password == null) {
            return new ActionResult();
        }
        Forum forum = current();
        // Name and password go as byte arrays, which the XML-RPC library sends as base64.
        Map<String, Object> answer = struct(call(forum, "login", bytes(userName), bytes(password)));
        ActionResult result = actionResult(answer);
        // A refused sign-in leaves signedIn and the user fields as they were. Only a success sets
        // them.
        if (result.success) {
            forum.signedIn = true;
            forum.userName = text(answer.get("username"));
            forum.userId = text(answer.get("user_id"));
        }
        return result;
    }

    /**
     * Replaces the whole config map. The feature flags on Forum read from it.
     */
    public void loadConfig(long moduleId) throws XmlRpcException {
        Forum forum = getForum(moduleId);
        forum.config = struct(call(forum, "get_config"));
    }

    /** Fetches the forum tree, flattens it into forum.forums and keeps it on disk. */
    public void loadForums(long moduleId) throws XmlRpcException, IOException {
        Forum forum = getForum(moduleId);
        List<ForumInfo> list = new ArrayList<ForumInfo>();
        // Roots get parent "-1", and each forum's children are appended right after it, depth
        // first. For example, root A with child B, then root C, gives A(-1), B(A), C(-1).
        flatten((Object[]) call(forum, "get_forum"), "-1", list);
        forum.forums = list;
        // The file is written only after forum.forums is set, so an IOException here still leaves
        // the new tree in memory.
        try (Writer writer = new FileWriter(cacheFile(moduleId))) {
            new Gson().toJson(list, writer);
        }
    }

    /**
     * Recurses only into forums whose child array is non-empty, passing the child's own id as the
     * parent.
     */
    private static void flatten(Object[] level, String parentId, List<ForumInfo> list) {
        for (Object o : level) {
            ForumInfo info = forumInfo(struct(o), parentId);
            list.add(info);
            if (info.hasChildren) {
                flatten((Object[]) struct(o).get("child"), info.id, list);
            }
        }
    }

    private static ForumInfo forumInfo(Map<String, Object> map, String parentId) {
        ForumInfo info = new ForumInfo();
        info.id = text(map.get("forum_id"));
        // A parent_id sent by the server wins over the position in the tree. For subscribed forums
        // the fallback is null.
        info.parentId = map.containsKey("parent_id") ? text(map.get("parent_id")) : parentId;
        info.name = text(map.get("forum_name"));
        info.url = text(map.get("url"));
        info.subOnly = Boolean.TRUE.equals(map.get("sub_only"));
        // canRead is false only when the server sends FALSE. A missing key reads as true.
        info.canRead = !Boolean.FALSE.equals(map.get("can_read"));
        info.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
        Object[] children = (Object[]) map.get("child");
        // An empty child array counts as no children, so flatten never recurses into it.
        info.hasChildren = children != null && children.length > 0;
        return info;
    }

    /** Reads the forum list kept on disk when none is in memory. */
    public void loadCachedForums(long moduleId) throws IOException {
        Forum forum = getForum(moduleId);
        File file = cacheFile(moduleId);
        // Memory wins. The file is read only when the list is null or empty, so a tree loaded from
        // the server is not overwritten by an older copy.
        if ((forum.forums == null || forum.forums.isEmpty()) && file.exists()) {
            try (Reader reader = new FileReader(file)) {
                forum.forums = new Gson().fromJson(reader, new TypeToken<List<ForumInfo>>() {
                }.getType());
            }
        }
    }

    /**
     * Deletes only the file. The in-memory tree stays until clearData.
     */
    public void clearCache(long moduleId) {
        cacheFile(moduleId).delete();
    }

    /**
     * Drops the loaded data but keeps the session and the sign-in fields, so later calls reuse the
     * same client.
     */
    public void clearData(long moduleId) {
        Forum forum = getForum(moduleId);
        forum.forums = null;
        forum.config = null;
        forum.subscribedForums = null;
        forum.subscribedTopicPages = null;
    }

    private File cacheFile(long moduleId) {
        return new File(appContext.getCacheDir(), "forums_" + moduleId + ".json");
    }

    /**
     * True only when a client exists and its server URL, as a string, equals the current module's
     * url exactly. For example, a difference of one trailing slash counts as not ready.
     */
    public boolean isForumReady() {
        return client != null && ((XmlRpcClientConfigImpl) client.getClientConfig()).getServerURL().toString().equals(current().url);
    }

    /** Makes the client of the current module's forum: its endpoint and the name it goes by. */
    public void setupForum(String forumPath, String forumName) throws IOException {
        // Every call builds a new client and replaces the shared one. Forums whose session already
        // holds an older client keep using it. A malformed path throws MalformedURLException,
        // which is an IOException.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(forumPath));
        config.setUserAgent(forumName);
        client = new XmlRpcClient();
        client.setConfig(config);
    }

    /**
     * Binds the client built last to this module, so later calls on it reuse that client instead
     * of building one.
     */
    public void markForumLoaded(long moduleId) {
        getForum(moduleId).session = client;
    }

    /**
     * The lock covers only the session setup, so two threads cannot build two clients for one
     * forum. The remote call itself runs outside the lock and can run at the same time as others.
     */
    private Object call(Forum forum, String method, Object... params) throws XmlRpcException {
        synchronized (this) {
            if (forum.session == null) {
                try {
                    setupForum(forum.url, appContext.urlHelper.getForumName(forum));
                } catch (IOException e) {
                    // Wrapped so that callers only deal with XmlRpcException.
                    throw new XmlRpcException(e.getMessage(), e);
                }
                forum.session = client;
            }
        }
        return ((XmlRpcClient) forum.session).execute(method, params);
    }

    /** A page of topics: page 0 holds items 0 to pageSize - 1. */
    public List<TopicSummary> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException {
        // Indexes are inclusive. For example, page 2 with pageSize 20 asks for items 40 to 59.
        // mode goes as the fourth parameter.
        return topics(getForum(moduleId), "get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode);
    }

    public List<TopicSummary> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        Forum forum = getForum(moduleId);
        // Pages are cached by page index until clearSubscribedCache or any write action drops the
        // whole map.
        Map<Integer, List<TopicSummary>> pages = forum.subscribedTopicPages;
        if (pages == null) {
            pages = new HashMap<Integer, List<TopicSummary>>();
            forum.subscribedTopicPages = pages;
        }
        List<TopicSummary> topics = pages.get(page);
        if (topics == null) {
            topics = topics(forum, "get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1);
            pages.put(page, topics);
        }
        // Returns a copy, so callers can change their list without touching the cached page.
        return new ArrayList<TopicSummary>(topics);
    }

    public void clearSubscribedCache(long moduleId) {
        getForum(moduleId).subscribedTopicPages = null;
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) throws XmlRpcException {
        Forum forum = getForum(moduleId);
        if (forum.subscribedForums == null) {
            List<ForumInfo> list = new ArrayList<ForumInfo>();
            // A refused call throws with the server's message. Subscribed forums carry no tree
            // position, so parentId is null unless the server sends one.
            Object[] items = (Object[]) checked(call(forum, "get_subscribed_forum")).get("forums");
            for (Object o : items) {
                list.add(forumInfo(struct(o), null));
            }
            forum.subscribedForums = list;
        }
        // Returns the cached list itself, so every caller shares one list until
        // clearSubscribedForums.
        return forum.subscribedForums;
    }

    public void clearSubscribedForums(long moduleId) {
        getForum(moduleId).subscribedForums = null;
    }

    public List<TopicSummary> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException {
        // The user name goes as bytes. An empty string sits between the range and the user id, and
        // a null user id goes as an empty string.
        return topics(getForum(moduleId), "get_participated_topic", bytes(userName), page * pageSize, page * pageSize + pageSize - 1, "", userId == null ? "" : userId);
    }

    public List<TopicSummary> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(getForum(moduleId), "get_unread_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public List<TopicSummary> getTimelineTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(getForum(moduleId), "get_latest_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public ServiceResult<List<TopicSummary>> getStartedByTopics(long moduleId, String userName, String userId) throws XmlRpcException {
        return userTopics(getForum(moduleId), "get_user_topic", userName, userId);
    }

    public ServiceResult<List<TopicSummary>> getRepliedByTopics(long moduleId, String userName, String userId) throws XmlRpcException {
        return userTopics(getForum(moduleId), "get_user_reply_post", userName, userId);
    }

    /**
     * Here a refusal is returned as a failed result carrying result_text instead of being thrown.
     * Any answer whose result is not FALSE counts as success.
     */
    private ServiceResult<List<TopicSummary>> userTopics(Forum forum, String method, String userName, String userId) throws XmlRpcException {
        Map<String, Object> answer = struct(call(forum, method, bytes(userName), userId == null ? "" : userId));
        if (Boolean.FALSE.equals(answer.get("result"))) {
            return new ServiceResult<List<TopicSummary>>(false, null, text(answer.get("result_text")));
        }
        return new ServiceResult<List<TopicSummary>>(true, topicList((Object[]) answer.get("topics")), null);
    }

    public List<TopicSummary> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
        return topics(getForum(moduleId), "search_topic", query, page * pageSize, page * pageSize + pageSize - 1);
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        return action(getForum(moduleId), "subscribe_topic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        return action(getForum(moduleId), "unsubscribe_topic", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws XmlRpcException {
        return action(getForum(moduleId), "new_topic", forumId, subject, body);
    }

    private ActionResult action(Forum forum, String method, Object... params) throws XmlRpcException {
        Map<String, Object> answer = struct(call(forum, method, params));
        // Any write drops the cached subscribed topic pages, even when the server refused it. The
        // cached subscribed forums are kept.
        forum.subscribedTopicPages = null;
        return actionResult(answer);
    }

    private static ActionResult actionResult(Map<String, Object> answer) {
        ActionResult result = new ActionResult();
        // success needs result to be exactly Boolean TRUE, so a missing key counts as failure.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = text(answer.get("result_text"));
        return result;
    }

    /** A page of the signed-in user's conversations; a refusal carries the server's message. */
    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException {
        // The same inclusive range as the topic lists. For example, page 1 with pageSize 10 asks
        // for conversations 10 to 19.
        Map<String, Object> answer = struct(call(getForum(moduleId), "get_conversations", page * pageSize, page * pageSize + pageSize - 1));
        if (Boolean.FALSE.equals(answer.get("result"))) {
            return new ServiceResult<ConversationPage>(false, null, text(answer.get("result_text")));
        }
        ConversationPage result = new ConversationPage();
        for (Object o : (Object[]) answer.get("list")) {
            Map<String, Object> map = struct(o);
            ConversationItem item = new ConversationItem();
            item.id = text(map.get("conv_id"));
            item.title = text(map.get("conv_subject"));
            // XML-RPC dateTime values arrive as Date, so this is a cast, not a parse.
            item.date = (Date) map.get("last_conv_time");
            item.userInfo = new HashMap<String, Object>();
            // participants maps each key to that user's struct. The keys are compared with
            // msg_author_id, and userInfo is keyed again by the decoded user name.
            Map<String, Object> participants = struct(map.get("participants"));
            for (Map.Entry<String, Object> participant : participants.entrySet()) {
                String name = text(struct(participant.getValue()).get("username"));
                item.userInfo.put(name, participant.getValue());
                // The author is the participant whose key equals msg_author_id as text, and it
                // stays null when none matches. Two participants with the same name share one
                // userInfo entry, and the later one is kept.
                if (participant.getKey().equals(text(map.get("msg_author_id")))) {
                    item.authorName = name;
                }
            }
            result.items.add(item);
        }
        return new ServiceResult<ConversationPage>(true, result, null);
    }

    public ActionResult newConversation(long moduleId, List<String> recipients, String subject, String body) throws XmlRpcException {
        List<byte[]> names = new ArrayList<byte[]>();
        for (String recipient : recipients) {
            // Each name goes as UTF-8 bytes, so the server receives an array of base64 values. A
            // null recipient becomes empty bytes.
            names.add(bytes(recipient));
        }
        return action(getForum(moduleId), "new_conversation", names.toArray(), subject, body);
    }

    /** The address of a topic's page (or an announcement's) on the forum's site. */
    public static String buildTopicUrl(Forum forum, String topicId, String title, String forumId, boolean announcement) {
        // Keeps everything before the last "mobiquo/" segment. For example, a url ending in
        // forum/mobiquo/mobiquo.php keeps the part up to and including forum/.
        String site = forum.url.substring(0, forum.url.lastIndexOf("mobiquo/"));
        if (announcement) {
            return site + "announcement.php?f=" + forumId + "&a=" + topicId;
        }
        return site + "viewtopic.php?f=" + forumId + "&t=" + topicId;
    }

    private List<TopicSummary> topics(Forum forum, String method, Object... params) throws XmlRpcException {
        // Shared by all the paged topic lists: checked turns a refusal into an exception, then the
        // topics array is mapped.
        return topicList((Object[]) checked(call(forum, method, params)).get("topics"));
    }

    /** The answer's struct; a refused call becomes an exception with the server's message. */
    private static Map<String, Object> checked(Object answer) throws XmlRpcException {
        Map<String, Object> map = struct(answer);
        // Only an explicit FALSE is a refusal. An answer with no result key passes.
        if (Boolean.FALSE.equals(map.get("result"))) {
            throw new XmlRpcException(text(map.get("result_text")));
        }
        return map;
    }

    private static List<TopicSummary> topicList(Object[] items) {
        List<TopicSummary> list = new ArrayList<TopicSummary>();
        for (Object o : items) {
            Map<String, Object> map = struct(o);
            TopicSummary topic = new TopicSummary();
            topic.forumId = text(map.get("forum_id"));
            topic.topicId = text(map.get("topic_id"));
            topic.title = text(map.get("topic_title"));
            topic.authorName = text(map.get("topic_author_name"));
            topic.avatarUrl = text(map.get("icon_url"));
            // date holds the last reply time. Missing keys leave null in the text and date fields.
            topic.date = (Date) map.get("last_reply_time");
            // Counts are 0 when the key is missing. Any Number is truncated to int, so 3.9 becomes
            // 3.
            topic.replyCount = number(map.get("reply_number"));
            topic.viewCount = number(map.get("view_number"));
            topic.likeCount = number(map.get("like_count"));
            topic.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
            topic.subscribed = Boolean.TRUE.equals(map.get("is_subscribed"));
            topic.closed = Boolean.TRUE.equals(map.get("is_closed"));
            topic.deleted = Boolean.TRUE.equals(map.get("is_deleted"));
            topic.shortContent = text(map.get("short_content"));
            list.add(topic);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> struct(Object o) {
        // An unchecked cast with no copy. A value that is not a map throws ClassCastException
        // here.
        return (Map<String, Object>) o;
    }

    private static int number(Object o) {
        // Accepts any Number subtype. A value of another type throws ClassCastException.
        return o == null ? 0 : ((Number) o).intValue();
    }

    /** User names travel as base64 (byte[]); other text as strings. */
    public static String text(Object o) {
        // byte[] values, which is how XML-RPC base64 arrives, are decoded as UTF-8. Anything else
        // uses toString, and null stays null.
        if (o instanceof byte[]) {
            return new String((byte[]) o, StandardCharsets.UTF_8);
        }
        return o == null ? null : o.toString();
    }

    private static byte[] bytes(String s) {
        // null becomes empty bytes, so the server always receives a base64 value.
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }
}
