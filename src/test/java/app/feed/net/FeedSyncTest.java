/*
 * Exercises the feed parsers and the sync service against the files served by FeedServer. The
 * parser tests fetch one URL each through a Feed whose link points at the server. They check the
 * parsed fields, that each parser rejects the other formats, and that a feed whose stored
 * LastModified matches yields NoChange. The sync tests run the app's sync through the rule and
 * then count what the database holds. That relies on the app's own Feed and module rows, whose
 * links the rule has redirected.
 */
package app.feed.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.feed.net.parser.AtomParser;
import app.feed.net.parser.FeedResult;
import app.feed.net.parser.RdfParser;
import app.feed.net.parser.RssParser;

@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {
    @Rule
    public final FeedServer server = new FeedServer();

    /**
     * A Feed with only its link set is all the parsers need for these checks.
     */
    private Feed feed(String file) {
        Feed feed = new Feed();
        feed.setLink(server.url(file));
        return feed;
    }

    @Test
    public void rssItemsWithTheirEnclosureAndAnUnchangedFeed() {
        FeedResult result = new RssParser(server.app).parse(feed("history.rss"));
        assertEquals(FeedResult.Status.Success, result.getStatus());
        assertEquals("History Daily", result.getFeed().getTitle());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(60, items.size());
        assertEquals("The first photograph of a city street (1900)", items.get(0).getTitle());
        assertEquals("history-1", items.get(0).getGuid());
        // Compares epoch milliseconds, so the check does not depend on the default time zone.
        assertEquals(1796040000000L, items.get(0).getPubDate().getTime());

        FeedItem episode = new RssParser(server.app).parse(feed("podcast.rss")).getFeed().getFeedItems().get(0);
        // Parsing alone keeps the host written in the file. Only items stored by a sync get it
        // rewritten by FeedServer.sync.
        assertEquals("http://localhost:8765/episode1.wav", episode.getEnclosureLink());
        assertEquals("audio/wav", episode.getEnclosureType());
        assertEquals(Integer.valueOf(2), episode.getEnclosureDuration());

        Feed known = feed("history.rss");
        // Copying LastModified from the first fetch makes the second parse of the same file report
        // NoChange instead of Success.
        known.setLastModified(result.getFeed().getLastModified());
        assertEquals(FeedResult.Status.NoChange, new RssParser(server.app).parse(known).getStatus());
    }

    @Test
    public void atomAndRdfEntries() {
        Feed atom = new AtomParser(server.app).parse(feed("archive.atom")).getFeed();
        assertEquals("Archive Notes", atom.getTitle());
        assertEquals(5, atom.getFeedItems().size());
        assertEquals("urn:archive:1", atom.getFeedItems().get(0).getGuid());
        // The Atom entry's link likewise keeps localhost:8765, because nothing here stores or
        // rewrites it.
        assertEquals("http://localhost:8765/archive/1.html", atom.getFeedItems().get(0).getLink());

        Feed rdf = new RdfParser(server.app).parse(feed("photos.rdf")).getFeed();
        assertEquals("Old Photos", rdf.getTitle());
        assertEquals(5, rdf.getFeedItems().size());
        assertEquals("http://localhost:8765/photos/1.html", rdf.getFeedItems().get(0).getGuid());
        assertEquals(1796018400000L, rdf.getFeedItems().get(0).getPubDate().getTime());
    }

    @Test
    public void eachParserFailsOnAnotherFormatOrAMissingFeed() {
        // Each parser given another format ends in Failed. So does a file the server does not
        // have, which also leaves no Feed in the result.
        assertEquals(FeedResult.Status.Failed, new RssParser(server.app).parse(feed("archive.atom")).getStatus());
        assertEquals(FeedResult.Status.Failed, new AtomParser(server.app).parse(feed("photos.rdf")).getStatus());
        assertEquals(FeedResult.Status.Failed, new RdfParser(server.app).parse(feed("history.rss")).getStatus());
        FeedResult missing = new RssParser(server.app).parse(feed("missing.rss"));
        assertEquals(FeedResult.Status.Failed, missing.getStatus());
        assertNull(missing.getFeed());
    }

    @Test
    public void aSyncStoresEachFeedsNewItemsOnceAndBroadcasts() throws Exception {
        // force is true on both runs, so the second run checks that nothing is stored twice.
        server.syncAll(true);
        // Once the broadcast has arrived, no sync may still count as active.
        assertEquals(0, server.app.getActiveSyncCount());
        // 72 is the total of all items across every feed after the first sync.
        assertEquals(72, server.app.database.getAllFeedItems(1000, 0).size());
        assertEquals(Feed.FeedTypeEnum.ATOM.name(), feedType("feed-atom"));
        assertEquals(Feed.FeedTypeEnum.RDF.name(), feedType("feed-rdf"));
        // The thumbnail comes from the item's text.
        assertEquals("http://localhost:8765/photos/1.png", server.app.database.searchFeedItems("old market", 10, 0).get(0).getThumbnail());

        server.syncAll(true);
        // The same total after a second forced sync shows that already stored items were not added
        // again.
        assertEquals(72, server.app.database.getAllFeedItems(1000, 0).size());
    }

    @Test
    public void aModuleSyncTakesOnlyThatModulesFeeds() throws Exception {
        // A non-forced sync of module 2 alone stores just its 2 items. The other modules' feeds
        // add nothing, so the global count equals the module count.
        server.sync(2L, false);
        assertEquals(2, server.app.database.getAllFeedItems(1000, 0).size());
        assertEquals(2, server.app.database.getModuleFeedItems(2, 10, 0).size());
    }

    private String feedType(String guid) {
        // Reads the stored FeedType column directly, finding the row by its Guid.
        try (android.database.Cursor c = server.app.database.getReadableDatabase().rawQuery("SELECT FeedType FROM Feed WHERE Guid = ?", new String[]{guid})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
