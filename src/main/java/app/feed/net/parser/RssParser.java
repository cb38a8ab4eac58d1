/*
 * Reads RSS 2.0 and, through its static helpers, RSS 1.0 for RdfParser: readChannel walks the
 * children of the current element, recursing into a channel element, and passes each item to
 * readItem. The helpers take the FeedParser whose parser is in use, so either subclass can call
 * them.
 */
package app.feed.net.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

/** RSS 2.0: rss, channel, item. */
public class RssParser extends FeedParser {
    public RssParser(Context context) {
        super(context);
    }

    @Override
    protected boolean readFeed(final Feed feed) throws Exception {
        if (!parser.getName().equals("rss")) {
            return false;
        }
        readChannel(this, feed);
        return true;
    }

    /** A channel's title, image and items, inside the channel element (RSS) or beside it (RDF). */
    static void readChannel(final FeedParser reader, final Feed feed) throws Exception {
        reader.forEachChild(name -> {
            if (name.equals("channel")) {
                // Recursing reads the channel's own children into the same feed: RSS items sit
                // inside it, while RDF items beside it are reached by the outer loop.
                readChannel(reader, feed);
            } else if (name.equals("title")) {
                feed.setTitle(reader.text());
            } else if (name.equals("image")) {
                // Only the image's url child is used; its other children are skipped.
                reader.forEachChild(field -> {
                    if (field.equals("url")) {
                        feed.setImageLink(reader.text());
                    }
                });
            } else if (name.equals("item")) {
                feed.getFeedItems().add(readItem(reader));
            }
        });
    }

    static FeedItem readItem(final FeedParser reader) throws Exception {
        final FeedItem item = new FeedItem();
        // RDF items carry rdf:about; a later guid element overrides it.
        item.setGuid(reader.attribute("about"));
        reader.forEachChild(name -> {
            if (name.equals("title")) {
                item.setTitle(reader.text());
            } else if (name.equals("link")) {
                item.setLink(reader.text());
            } else if (name.equals("description")) {
                item.setDescription(reader.text());
            } else if (name.equals("pubDate") || name.equals("date")) {
                item.setPubDate(parseDate(reader.text()));
            } else if (name.equals("guid")) {
                item.setGuid(reader.text());
            } else if (name.equals("enclosure")) {
                item.setEnclosureLink(reader.attribute("url"));
                item.setEnclosureType(reader.attribute("type"));
            } else if (name.equals("duration")) {
                // A duration element from any namespace is read here as a whole number of seconds.
                item.setEnclosureDuration(parseDuration(reader.text()));
            } else if (name.equals("thumbnail")) {
                item.setThumbnail(reader.attribute("url"));
            }
        });
        return item;
    }
}
