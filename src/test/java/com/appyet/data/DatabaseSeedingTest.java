/*
 * Checks that the database holds one module per metadata entry and that unread counts are grouped
 * by module.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.robolectric.RuntimeEnvironment;

import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSeedingTest {
    @Test
    public void modulesAndFeedsComeFromTheMetadata() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        List<Module> modules = app.database.getModules();
        assertEquals(app.metadata.MetadataModules.size(), modules.size());
        // Module ids follow metadata order from 1, so id 3 is the entry at index 2.
        Module group = app.database.getModule(3);
        assertEquals("FeedGroup", group.getType());
        assertEquals("module-highlights", group.getGuid());
        assertEquals(app.metadata.MetadataModules.get(2).JsonData, group.getJsonData());
        assertNull(app.database.getModule(99));

        // Unread counts go by the module of each item's feed; read and deleted items don't count.
        long newsFeed = insertItem(app, 1, 0, 0);
        // Feed 1 ends with two unread items, one read and one deleted, and feed 4 with one unread
        // item, giving module 1 a count of 2 and module 2 a count of 1.
        insertItem(app, newsFeed, 0, 0);
        insertItem(app, newsFeed, 1, 0);
        insertItem(app, newsFeed, 0, 1);
        insertItem(app, 4, 0, 0);
        Map<Long, Integer> counts = app.database.getUnreadCounts();
        assertEquals(Integer.valueOf(2), counts.get(1L));
        assertEquals(Integer.valueOf(1), counts.get(2L));
        // A module with no unread items has no key at all, rather than a zero.
        assertNull(counts.get(3L));
    }

    /**
     * Returns the feedId argument, not the inserted row id, so newsFeed is just 1.
     */
    private static long insertItem(ApplicationContext app, long feedId, int read, int deleted) {
        ContentValues values = new ContentValues();
        values.put("FeedId", feedId);
        values.put("IsRead", read);
        values.put("IsDeleted", deleted);
        app.database.getWritableDatabase().insert("FeedItem", null, values);
        return feedId;
    }
}
