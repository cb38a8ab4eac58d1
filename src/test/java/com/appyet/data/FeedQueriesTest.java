/*
 * Tests DatabaseHelper's list, search, delete and read-marking queries on feeds from a local
 * FeedServer; the rule gives each test its own server and app, and a full sync runs before each
 * test.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.feed.model.FeedGroupData;
import app.feed.net.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedQueriesTest {
    @Rule
    public final FeedServer server = new FeedServer();
    private ApplicationContext app;
    private DatabaseHelper db;

    @Before
    public void sync() throws Exception {
        server.syncAll(true);
        app = server.app;
        db = app.database;
    }

    private static String title(List<FeedItem> items, int index) {
        return items.get(index).getTitle();
    }

    @Test
    public void moduleItemsPageInTheSortOrderAndHideReadOnes() {
        // Arguments are module id, page size and offset: a page of 50 and then 20 more shows
        // module 1 holds 70 items.
        List<FeedItem> news = db.getModuleFeedItems(1, 50, 0);
        assertEquals(50, news.size());
        assertEquals("The first photograph of a city street (1900)", title(news, 0));
        assertEquals(20, db.getModuleFeedItems(1, 50, 50).size());

        // Sort order and hiding are read from preferences at query time, so no re-sync is needed
        // between these queries.
        app.preferences.setArticleSortOrder(Preferences.SORT_OLDEST);
        assertEquals("The harbour is rebuilt (1959)", title(db.getModuleFeedItems(1, 50, 0), 0));
        app.preferences.setArticleSortOrder(Preferences.SORT_TITLE);
        assertEquals("A bridge opens to traffic (1901)", title(db.getModuleFeedItems(1, 50, 0), 0));

        app.preferences.setArticleSortOrder(Preferences.SORT_NEWEST);
        // With the newest item read and read items hidden, the next newest comes first.
        db.setRead(news.get(0), true);
        app.preferences.setHideRead(true);
        assertEquals("Letters from the front, 1916", title(db.getModuleFeedItems(1, 50, 0), 0));
        app.preferences.setHideRead(false);
        // The null entry is dropped; the reloaded item shows the read flag was stored.
        assertTrue(db.reloadFeedItems(Arrays.asList(null, news.get(0))).get(0).getIsRead());
    }

    @Test
    public void searchGroupQueryAndDownloadLists() {
        assertEquals(6, db.searchFeedItems("lighthouse", 50, 0).size());

        FeedGroupData group = new FeedGroupData();
        group.feeds = Arrays.asList("feed-rss", "feed-rdf");
        // Items of a group are chosen by the guids of its feeds; these two feeds hold 65 items.
        assertEquals(65, db.getFeedGroupItems(group, 100, 0).size());

        Module photos = db.getModule(4);
        // Module 4's stored query yields only titles containing photo, checked case-insensitively.
        List<FeedItem> query = app.feedCache.queryFeedItems(photos, 50, 0);
        assertEquals(10, query.size());
        for (FeedItem item : query) {
            assertTrue(item.getTitle().toLowerCase().contains("photo"));
        }

        long episode = db.searchFeedItems("Episode 1", 5, 0).get(0).getFeedItemId();
        // The where clause is combined with an id list: of the episode and item 1 only the episode
        // has an enclosure, and an empty list matches nothing.
        List<FeedItem> downloads = db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", Arrays.asList(episode, 1L), 50, 0);
        assertEquals(1, downloads.size());
        assertEquals(0, db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", Arrays.<Long>asList(), 50, 0).size());
    }

    @Test
    public void deleteAndRestoreCountOnlyTheItemsThatChange() {
        List<FeedItem> items = db.getModuleFeedItems(1, 3, 0);
        // Returns how many items actually changed, skipping nulls; the second call changes none,
        // and 70 - 3 leaves 67 listed.
        assertEquals(3, db.setItemsDeleted(Arrays.asList(null, items.get(0), items.get(1), items.get(2)), true));
        assertEquals(0, db.setItemsDeleted(items, true));
        assertEquals(67, db.getModuleFeedItems(1, 100, 0).size());
        assertEquals(3, db.setItemsDeleted(items, false));
        db.setItemDeleted(items.get(0), true);
        assertEquals(69, db.getModuleFeedItems(1, 100, 0).size());
    }

    @Test
    public void markReadByModuleByGroupAndByQuery() {
        db.markModuleRead(2);
        for (FeedItem item : db.getModuleFeedItems(2, 10, 0)) {
            assertTrue(item.getIsRead());
        }
        assertFalse(db.getModuleFeedItems(1, 1, 0).get(0).getIsRead());

        db.markModuleRead(3);
        // Marking module 3 read as well leaves 5 unread items in the whole database.
        assertEquals(5, db.getFeedItemsWhere("IsRead = 0", null, 100, 0).size());

        // Takes a raw SQL condition; it matches 2 of the 5, leaving 3.
        db.markReadByQuery("Title LIKE '%mill%' OR Title LIKE '%diary%'");
        assertEquals(3, db.getFeedItemsWhere("IsRead = 0", null, 100, 0).size());
        db.markRead(db.getFeedItemsWhere("IsRead = 0", null, 100, 0));
        assertEquals(0, db.getFeedItemsWhere("IsRead = 0", null, 100, 0).size());
    }

    @Test
    public void anUnsubscribedModuleLeavesTheListsAndItsItemsGo() {
        // Deactivating and cleaning up removes module 1's items but keeps its row, now inactive,
        // and the 2 items of other modules.
        db.setModuleActive(1, false);
        db.cleanUp();
        assertEquals(2, db.getAllFeedItems(100, 0).size());
        assertEquals(0, db.getModuleFeedItems(1, 100, 0).size());
        assertFalse(db.getModule(1).isActive());
    }
}
