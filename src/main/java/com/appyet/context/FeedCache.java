/*
 * Keeps lookup tables of feeds for the list screens, and turns a query module into the items its
 * stored SQL selects.
 */
package com.appyet.context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the lists share, by id, with each feed's metadata; and the FeedQuery modules' items. */
public class FeedCache {
    private final ApplicationContext appContext;
    public List<Feed> feeds;
    /**
     * Hashtable refuses null keys and values, so every entry needs both an id and a feed.
     */
    public Hashtable<Long, Feed> feedsById = new Hashtable<Long, Feed>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Runs the query of the metadata module with the module's Guid. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        // The first metadata module with the same Guid that also has a query wins; when no query
        // matches, the result is an empty list.
        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
            if (metadataModule.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == metadataModule.Id) {
                        // limit and offset page the rows: limit 20 with offset 40 gives the third
                        // page of 20.
                        return appContext.database.getFeedItemsWhere(sql.Query, null, limit, offset);
                    }
                }
            }
        }
        return new ArrayList<FeedItem>();
    }
}
