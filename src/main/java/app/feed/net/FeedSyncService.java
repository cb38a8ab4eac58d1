/*
 * Runs feed syncs one at a time on a single background thread. Each request reads the modules and
 * feeds from the database and syncs the feeds of active modules, all of them or one module's. It
 * always ends with a broadcast limited to the app's own package. Each feed is tried with the
 * parsers in a fixed order. The first parser that reports no change or success ends that feed, and
 * a success stores the prepared and filtered items. activeSyncCount counts the requests that are
 * queued or running.
 */
package app.feed.net;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.ErrorLogger;
import app.feed.net.parser.AtomParser;
import app.feed.net.parser.FeedParser;
import app.feed.net.parser.FeedResult;
import app.feed.net.parser.RdfParser;
import app.feed.net.parser.RssParser;

/**
 * Syncs feeds off the main thread: each feed is read as RSS, then Atom, then RDF; its new items
 * are stored, and appContext.broadcastAction is sent when a sync ends.
 */
public class FeedSyncService {
    private final ApplicationContext appContext;
    /**
     * One thread, so syncs never overlap and requests run in the order they were made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Incremented when a request is queued, not when it starts, so a value above 0 also covers
     * requests still waiting.
     */
    private final AtomicInteger activeSyncCount = new AtomicInteger();

    public FeedSyncService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public int getActiveSyncCount() {
        return activeSyncCount.get();
    }

    /** Syncs the feeds of every active module; force asks for each feed whether it changed or not. */
    public void syncAll(boolean force) {
        sync(null, force);
    }

    public void syncModule(long moduleId, boolean force) {
        sync(moduleId, force);
    }

    /**
     * A null moduleId means every active module.
     */
    private void sync(final Long moduleId, final boolean force) {
        activeSyncCount.incrementAndGet();
        executor.execute(() -> {
            try {
                Set<Long> active = new HashSet<Long>();
                // A feed whose module is inactive is skipped, even when that module is the one
                // asked for.
                for (Module module : appContext.database.getModules()) {
                    if (module.isActive()) {
                        active.add(module.getModuleId());
                    }
                }
                for (Feed feed : appContext.database.getFeeds()) {
                    if (active.contains(feed.getModuleId()) && (moduleId == null || moduleId.equals(feed.getModuleId()))) {
                        syncFeed(feed, force);
                    }
                }
            } catch (Exception e) {
                // An exception from any feed ends the rest of this request and is only logged.
                ErrorLogger.log(e);
            } finally {
                // The count drops and the broadcast goes out even after an error, so listeners
                // always learn that the sync ended.
                activeSyncCount.decrementAndGet();
                appContext.sendBroadcast(new Intent(appContext.broadcastAction).setPackage(appContext.getPackageName()));
            }
        });
    }

    private void syncFeed(Feed feed, boolean force) {
        if (force) {
            // force works by clearing the feed's stored lastModified before any parser sees the
            // feed.
            feed.setLastModified(null);
        }
        FeedParser[] parsers = {new RssParser(appContext), new AtomParser(appContext), new RdfParser(appContext)};
        // types[i] is taken as the type of parsers[i], so the parser array must keep the same
        // order as FeedTypeEnum's constants.
        Feed.FeedTypeEnum[] types = Feed.FeedTypeEnum.values();
        // When no parser reports NoChange or Success, nothing is stored for this feed.
        for (int i = 0; i < parsers.length; i++) {
            FeedResult result = parsers[i].parse(feed);
            // NoChange ends the feed without trying the next parser. Any status other than Success
            // moves on to the next format.
            if (result.getStatus() == FeedResult.Status.NoChange) {
                return;
            }
            if (result.getStatus() == FeedResult.Status.Success) {
                List<FeedItem> items = result.getFeed().getFeedItems();
                for (FeedItem item : items) {
                    prepareItem(feed, item);
                }
                // Filtering runs after prepareItem, because it reads the Guid and feed that
                // prepareItem sets.
                applyFilters(items, true);
                feed.setLastModified(result.getFeed().getLastModified());
                feed.setFeedType(types[i]);
                // Even when no items are left, the feed is stored with its new lastModified and
                // type.
                appContext.database.storeFeed(feed, items);
                return;
            }
        }
    }

    /** Fills what an item lacks: its feed, a Guid (its link or title), a date and a thumbnail from its text. */
    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // The Guid falls back to the link, then the title. With both null it stays null.
        if (item.getGuid() == null) {
            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        }
        if (item.getPubDate() == null) {
            // A missing date becomes the time of the sync.
            item.setPubDate(new Date());
        }
        List<String> images = item.getImageLinks();
        // getImageLinks must return a list. Its first image becomes the thumbnail only when none
        // is set.
        if (item.getThumbnail() == null && !images.isEmpty()) {
            item.setThumbnail(images.get(0));
        }
    }

    /**
     * Drops items with neither title nor link, and repeats of a Guid; with stored set, also the
     * items whose feed already holds their Guid.
     */
    public void applyFilters(List<FeedItem> items, boolean stored) {
        // Guids are deduplicated within this list only, and the first occurrence is kept. For
        // example, items with Guids a, b, a keep the first two.
        Set<String> seen = new HashSet<String>();
        for (Iterator<FeedItem> i = items.iterator(); i.hasNext(); ) {
            FeedItem item = i.next();
            // Because of short-circuit evaluation, seen.add runs only for items with a title or a
            // link. A null Guid is tracked too, so a second item with a null Guid is dropped. The
            // database check needs item.getFeed() to be set, as prepareItem does.
            if ((item.getTitle() == null && item.getLink() == null) || !seen.add(item.getGuid())
                    || (stored && appContext.database.hasItem(item.getFeed().getFeedId(), item.getGuid()))) {
                i.remove();
            }
        }
    }
}
