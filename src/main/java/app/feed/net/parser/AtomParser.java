/*
 * Reads an Atom document into a Feed: parse leaves the shared parser on the root element, readFeed
 * walks the root's children with forEachChild, and each entry goes through readEntry into a
 * FeedItem that is appended in document order.
 */
package app.feed.net.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

/** Atom: feed, entry. */
public class AtomParser extends FeedParser {
    public AtomParser(Context context) {
        super(context);
    }

    @Override
    protected boolean readFeed(final Feed feed) throws Exception {
        // getName gives the local name, so any root named feed passes; returning false makes parse
        // report Failed.
        if (!parser.getName().equals("feed")) {
            return false;
        }
        forEachChild(name -> {
            if (name.equals("title")) {
                feed.setTitle(text());
            } else if (name.equals("logo")) {
                feed.setImageLink(text());
            } else if (name.equals("entry")) {
                feed.getFeedItems().add(readEntry());
            }
        });
        return true;
    }

    private FeedItem readEntry() throws Exception {
        final FeedItem item = new FeedItem();
        forEachChild(name -> {
            if (name.equals("title")) {
                item.setTitle(text());
            } else if (name.equals("link")) {
                // Enclosure links fill the enclosure fields; of the other links only the first is
                // kept, whatever its rel.
                if ("enclosure".equals(attribute("rel"))) {
                    item.setEnclosureLink(attribute("href"));
                    item.setEnclosureType(attribute("type"));
                } else if (item.getLink() == null) {
                    item.setLink(attribute("href"));
                }
            } else if (name.equals("id")) {
                item.setGuid(text());
            } else if (name.equals("updated") || (name.equals("published") && item.getPubDate() == null)) {
                item.setPubDate(parseDate(text()));
            } else if (name.equals("summary") || name.equals("content")) {
                item.setDescription(text());
            }
        });
        return item;
    }
}
