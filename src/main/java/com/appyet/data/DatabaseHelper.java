package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's SQLite database: modules, their feeds and the feed items, seeded from the metadata. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Type, Name, Layout, JsonData, IsActive";
    private final Metadata metadata;

    public DatabaseHelper(Context context, Metadata metadata) {
        super(context, "appdata.db", null, 1);
        this.metadata = metadata;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Type TEXT, Name TEXT, Layout TEXT, JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER NOT NULL, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, ETag TEXT, LastModified TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, ThumbnailLink TEXT, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER NOT NULL DEFAULT 0, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStarred INTEGER NOT NULL DEFAULT 0, IsPlayed INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX FeedItemFeedId ON FeedItem (FeedId)");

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
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    public Module getModule(long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            return c.moveToFirst() ? readModule(c) : null;
        }
    }

    /** Unread, undeleted items of each module's feeds, by module id. */
    public Map<Long, Integer> getUnreadCounts() {
        Map<Long, Integer> counts = new HashMap<Long, Integer>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT f.ModuleId, COUNT(*) FROM FeedItem i JOIN Feed f ON i.FeedId = f.FeedId WHERE i.IsRead = 0 AND i.IsDeleted = 0 GROUP BY f.ModuleId", null)) {
            while (c.moveToNext()) {
                counts.put(c.getLong(0), c.getInt(1));
            }
        }
        return counts;
    }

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
