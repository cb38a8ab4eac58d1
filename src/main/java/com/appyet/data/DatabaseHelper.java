/*
 * Stores the app's modules, feeds and feed items in SQLite, and serves the screens' reads and the
 * sync's writes. onCreate builds the three tables once and copies the metadata's modules and feeds
 * into them. After that, item lists go through queryItems, which adds the undeleted, hide-read and
 * sort-order rules and paging; readItems then turns each row into a FeedItem. Single-column writes
 * go through update, and id lists for IN clauses are built by itemIds and placeholders so every id
 * is bound as an argument. storeFeed adds a sync's new items together with the feed's
 * Last-Modified and type in one transaction.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.Preferences;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import app.feed.model.FeedGroupData;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's SQLite database: modules, their feeds and the feed items, seeded from the metadata. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Column order here is the order readModule reads by index (0 ModuleId to 6 IsActive), so the
     * two must change together.
     */
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Type, Name, Layout, JsonData, IsActive";
    /**
     * Ends in WHERE so callers append a condition; its column order fixes the indices readItems
     * uses, 0 FeedItemId through 14 IsDeleted. Author, EnclosureLength and IsPlayed are table
     * columns it does not select.
     */
    private static final String ITEM_COLUMNS = "SELECT FeedItemId, FeedId, Guid, Title, Link, Description, PubDate, ThumbnailLink, EnclosureLink, EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStarred, IsDeleted FROM FeedItem WHERE ";
    /**
     * Ids of feeds whose module is active, used as an IN subquery so the all-items and search
     * lists skip modules that are switched off.
     */
    private static final String ACTIVE_FEEDS = "SELECT f.FeedId FROM Feed f JOIN Module m ON f.ModuleId = m.ModuleId WHERE m.IsActive = 1";
    private final Metadata metadata;
    private final Preferences preferences;

    public DatabaseHelper(Context context, Metadata metadata, Preferences preferences) {
        // Version 1 with an empty onUpgrade: onCreate runs only when appdata.db does not exist
        // yet, so the metadata is copied in once per install.
        super(context, "appdata.db", null, 1);
        this.metadata = metadata;
        this.preferences = preferences;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId is a plain INTEGER PRIMARY KEY, so the metadata's own module ids become the row
        // ids that Feed.ModuleId refers to; every module starts active.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Type TEXT, Name TEXT, Layout TEXT, JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        // FeedId is generated by SQLite in the order the metadata's feeds are inserted; feeds are
        // tied to modules by ModuleId and to groups by Guid.
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER NOT NULL, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, ETag TEXT, LastModified TEXT)");
        // State columns default to 0 (unread, unstarred, not played, undeleted, position 0), so
        // storeFeed leaves them out and new items start in that state; PubDate holds epoch
        // milliseconds.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, ThumbnailLink TEXT, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER NOT NULL DEFAULT 0, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStarred INTEGER NOT NULL DEFAULT 0, IsPlayed INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // Index for the FeedId filters and joins that every item list, count and update uses.
        db.execSQL("CREATE INDEX FeedItemFeedId ON FeedItem (FeedId)");

        // Each metadata module keeps its Id as ModuleId; JsonData is copied as text and is parsed
        // later only for FeedGroup modules, in markModuleRead.
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Type", m.Type);
            values.put("Name", m.Name);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            db.insert("Module", null, values);
        }
        // Feeds get only their module, Guid, title and link here; FeedType and LastModified stay
        // null until storeFeed writes them.
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<Module>();
        // ORDER BY ModuleId keeps modules in metadata id order; inactive modules are included,
        // with isActive false.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    public Module getModule(long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            // Null when no module has that id.
            return c.moveToFirst() ? readModule(c) : null;
        }
    }

    /** Unread, undeleted items of each module's feeds, by module id. */
    public Map<Long, Integer> getUnreadCounts() {
        // Modules with no unread items get no entry, so a missing key means zero. The counts
        // ignore IsActive and the hide-read setting. Example: module 3 with 5 unread items in one
        // feed and 2 in another maps 3 to 7.
        Map<Long, Integer> counts = new HashMap<Long, Integer>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT f.ModuleId, COUNT(*) FROM FeedItem i JOIN Feed f ON i.FeedId = f.FeedId WHERE i.IsRead = 0 AND i.IsDeleted = 0 GROUP BY f.ModuleId", null)) {
            while (c.moveToNext()) {
                counts.put(c.getLong(0), c.getInt(1));
            }
        }
        return counts;
    }

    /**
     * Undeleted items matching where (its values in args), hiding read items when the user does,
     * in the user's sort order.
     */
    private List<FeedItem> queryItems(String where, List<String> args, long limit, long offset) {
        // Indexed by the sort preference: 0 newest first, 1 oldest first, 2 by title ignoring
        // case. FeedItemId breaks ties so OFFSET paging stays stable when dates or titles repeat;
        // a value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        String[] orders = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC", "Title COLLATE NOCASE ASC, FeedItemId ASC"};
        // The hide-read clause has no placeholders, so the where's arguments are still the first
        // ones bound; where is wrapped in parentheses so an OR inside it cannot escape the
        // IsDeleted test.
        String sql = ITEM_COLUMNS + "IsDeleted = 0" + (preferences.isHideRead() ? " AND IsRead = 0" : "") + " AND (" + where + ")"
                + " ORDER BY " + orders[preferences.getArticleSortOrder()] + " LIMIT ? OFFSET ?";
        // args is copied rather than appended to because callers pass fixed-size lists
        // (singletonList, Arrays.asList). LIMIT and OFFSET are bound last to match their place in
        // the SQL. Example: getModuleFeedItems(7, 20, 40) binds 7, 20, 40 and returns rows 41 to
        // 60.
        List<String> values = new ArrayList<String>(args);
        values.add(String.valueOf(limit));
        values.add(String.valueOf(offset));
        return readItems(getReadableDatabase().rawQuery(sql, values.toArray(new String[0])));
    }

    /**
     * Reads rows in ITEM_COLUMNS order and closes the cursor itself, even on failure, so callers
     * hand over the cursor from rawQuery directly.
     */
    private static List<FeedItem> readItems(Cursor c) {
        List<FeedItem> items = new ArrayList<FeedItem>();
        try {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(0));
                // The row gives only the feed id, so the item's Feed has no title, link or module.
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(1));
                item.setFeed(feed);
                item.setGuid(c.getString(2));
                item.setTitle(c.getString(3));
                item.setLink(c.getString(4));
                item.setDescription(c.getString(5));
                // A null column stays a null date rather than becoming 1970.
                item.setPubDate(c.isNull(6) ? null : new Date(c.getLong(6)));
                item.setThumbnail(c.getString(7));
                item.setEnclosureLink(c.getString(8));
                item.setEnclosureType(c.getString(9));
                // The isNull check keeps an unknown duration null, where getInt would give 0.
                item.setEnclosureDuration(c.isNull(10) ? null : c.getInt(10));
                // No null check is needed: the column is NOT NULL with default 0.
                item.setEnclosureCurrentPosition(c.getInt(11));
                // Flags are stored as 0 or 1; any value but 1 reads as false.
                item.setIsRead(c.getInt(12) == 1);
                item.setIsStar(c.getInt(13) == 1);
                item.setIsDeleted(c.getInt(14) == 1);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    public List<FeedItem> getModuleFeedItems(long moduleId, long limit, long offset) {
        // Items of the feeds stored with this ModuleId, whether or not the module is active.
        return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", Collections.singletonList(String.valueOf(moduleId)), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // ACTIVE_FEEDS has no placeholders, so only LIMIT and OFFSET are bound.
        return queryItems("FeedId IN (" + ACTIVE_FEEDS + ")", new ArrayList<String>(), limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData group, long limit, long offset) {
        // group.feeds holds feed Guids, each bound to one placeholder in order. An empty list
        // gives IN (), which SQLite accepts and which matches no feed.
        return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(group.feeds.size()) + "))", group.feeds, limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term matches anywhere in the title or description and is bound twice, once per LIKE;
        // SQLite's LIKE ignores ASCII case. Example: "cat" becomes "%cat%" and matches
        // "Concatenate".
        String like = "%" + term + "%";
        return queryItems("FeedId IN (" + ACTIVE_FEEDS + ") AND (Title LIKE ? OR Description LIKE ?)", Arrays.asList(like, like), limit, offset);
    }

    /** Items matching the given SQL, and with ids among ids unless ids is null. */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        // Example: where "IsStarred = 1" with ids [3, 9] becomes "(IsStarred = 1) AND FeedItemId
        // IN (?, ?)" with args "3", "9". An empty ids list matches nothing; null leaves where
        // unchanged.
        List<String> args = new ArrayList<String>();
        if (ids != null) {
            for (Long id : ids) {
                args.add(String.valueOf(id));
            }
            where = "(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")";
        }
        return queryItems(where, args, limit, offset);
    }

    /** The stored state of the given items (the leading null and slots skipped). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<String> ids = itemIds(items);
        // Skips hide-read, sort order and the deleted test, so every stored row with these ids
        // comes back, in no set order.
        return readItems(getReadableDatabase().rawQuery(ITEM_COLUMNS + "FeedItemId IN (" + placeholders(ids.size()) + ")", ids.toArray(new String[0])));
    }

    /**
     * Items that are null or have no id yet are dropped, so the result can be shorter than items.
     */
    private static List<String> itemIds(List<FeedItem> items) {
        List<String> ids = new ArrayList<String>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) {
                ids.add(String.valueOf(item.getFeedItemId()));
            }
        }
        return ids;
    }

    /**
     * Comma-separated question marks for an IN list: 3 gives "?, ?, ?" and 0 gives an empty
     * string.
     */
    private static String placeholders(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return marks.toString();
    }

    /**
     * Sets one integer column on every FeedItem row that matches where, binding args in order, and
     * returns how many rows changed.
     */
    private int update(String column, int value, String where, List<String> args) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return getWritableDatabase().update("FeedItem", values, where, args.toArray(new String[0]));
    }

    public void setRead(FeedItem item, boolean read) {
        update("IsRead", read ? 1 : 0, "FeedItemId = ?", Collections.singletonList(String.valueOf(item.getFeedItemId())));
    }

    public void setStarred(long feedItemId, boolean starred) {
        update("IsStarred", starred ? 1 : 0, "FeedItemId = ?", Collections.singletonList(String.valueOf(feedItemId)));
    }

    public void setEnclosurePosition(long feedItemId, int position) {
        update("EnclosureCurrentPosition", position, "FeedItemId = ?", Collections.singletonList(String.valueOf(feedItemId)));
    }

    /** Deletes the item (true) or restores it (false). */
    public void setItemDeleted(FeedItem item, boolean deleted) {
        update("IsDeleted", deleted ? 1 : 0, "FeedItemId = ?", Collections.singletonList(String.valueOf(item.getFeedItemId())));
    }

    /** Deletes the items (true) or restores them (false); returns how many changed. */
    public int setItemsDeleted(List<FeedItem> items, boolean deleted) {
        List<String> ids = itemIds(items);
        // The opposite state goes first so it binds to IsDeleted = ?, which means only rows that
        // really change are updated and counted; placeholders gets ids.size() - 1 to leave that
        // value out. Example: deleting items 4 and 5 when 5 is already deleted binds "0", "4", "5"
        // and returns 1.
        ids.add(0, String.valueOf(deleted ? 0 : 1));
        return update("IsDeleted", deleted ? 1 : 0, "IsDeleted = ? AND FeedItemId IN (" + placeholders(ids.size() - 1) + ")", ids);
    }

    /** Marks read the items of a module's feeds; a FeedGroup module's are the feeds it names. */
    public void markModuleRead(long moduleId) {
        Module module = getModule(moduleId);
        // For a FeedGroup module the feeds come from the Guid list in its JsonData, the same list
        // getFeedGroupItems filters by; other types use the feeds stored with their ModuleId.
        if ("FeedGroup".equals(module.getType())) {
            List<String> guids = new Gson().fromJson(module.getJsonData(), FeedGroupData.class).feeds;
            update("IsRead", 1, "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(guids.size()) + "))", guids);
        } else {
            update("IsRead", 1, "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", Collections.singletonList(String.valueOf(moduleId)));
        }
    }

    /** Marks read the items that a FeedQuery module's SQL selects. */
    public void markReadByQuery(String where) {
        // No arguments are bound, so where must hold no placeholders; matching deleted and
        // already-read rows are rewritten as well.
        update("IsRead", 1, where, new ArrayList<String>());
    }

    public void markRead(List<FeedItem> items) {
        List<String> ids = itemIds(items);
        // Marks read whatever the current state; with no stored ids the IN list is empty and
        // nothing changes.
        update("IsRead", 1, "FeedItemId IN (" + placeholders(ids.size()) + ")", ids);
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<Feed>();
        // All feeds, whether their module is active or not, in FeedId order. FeedType is not
        // selected, so each Feed's type stays null.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, LastModified FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(0));
                feed.setModuleId(c.getLong(1));
                feed.setGuid(c.getString(2));
                feed.setTitle(c.getString(3));
                feed.setLink(c.getString(4));
                feed.setImageLink(c.getString(5));
                feed.setLastModified(c.getString(6));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    public void setModuleActive(long moduleId, boolean active) {
        ContentValues values = new ContentValues();
        values.put("IsActive", active ? 1 : 0);
        // Switching a module off hides its items from getAllFeedItems and searchFeedItems right
        // away; cleanUp is what deletes them.
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void setModuleLayout(long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Removes the items of modules that are no longer active. */
    public void cleanUp() {
        // Deletes the rows of every item in an inactive module's feeds, whatever their state; the
        // Feed rows themselves are kept.
        getWritableDatabase().delete("FeedItem", "FeedId IN (SELECT f.FeedId FROM Feed f JOIN Module m ON f.ModuleId = m.ModuleId WHERE m.IsActive = 0)", null);
    }

    public boolean hasItem(long feedId, String guid) {
        // Matches on feed and Guid together, so the same Guid in another feed does not count.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "FeedItem", "FeedId = ? AND Guid = ?", new String[]{String.valueOf(feedId), guid}) > 0;
    }

    /** Keeps a synced feed's new items, its type and its Last-Modified; returns how many were stored. */
    public int storeFeed(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int stored = 0;
        // All inserts and the feed update commit together. If any step throws,
        // setTransactionSuccessful is never reached and endTransaction rolls everything back, so
        // Last-Modified never moves ahead of items that were not stored.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                // Dates go in as epoch milliseconds, the form readItems reads back.
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("ThumbnailLink", item.getThumbnail());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // The item object takes its new row id, so it can be marked or reloaded by id
                // afterwards.
                item.setFeedItemId(db.insert("FeedItem", null, values));
                stored++;
            }
            ContentValues values = new ContentValues();
            values.put("LastModified", feed.getLastModified());
            // The type is stored by enum name, for example "ATOM", or null when none was set.
            values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
            db.update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return stored;
    }

    /**
     * Reads a row in MODULE_COLUMNS order; IsActive 1 means active, and any other value does not.
     */
    private static Module readModule(Cursor c) {
        Module module = new Module();
        module.setModuleId(c.getLong(0));
        module.setGuid(c.getString(1));
        module.setType(c.getString(2));
        module.setName(c.getString(3));
        module.setLayout(c.getString(4));
        module.setJsonData(c.getString(5));
        module.setActive(c.getInt(6) == 1);
        return module;
    }
}
