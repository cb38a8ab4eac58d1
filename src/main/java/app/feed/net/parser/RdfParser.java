/*
 * Reads RSS 1.0: after checking the root's local name it hands the root to RssParser.readChannel,
 * which finds both the channel and the items among the root's children.
 */
package app.feed.net.parser;

import android.content.Context;

import com.appyet.data.Feed;

/** RSS 1.0 (RDF): rdf:RDF with channel and items side by side. */
public class RdfParser extends FeedParser {
    public RdfParser(Context context) {
        super(context);
    }

    @Override
    protected boolean readFeed(final Feed feed) throws Exception {
        if (!parser.getName().equals("RDF")) {
            return false;
        }
        RssParser.readChannel(this, feed);
        return true;
    }
}
