/*
 * Downloads a feed and reads it into a FeedResult, leaving the format to subclasses: parse sets
 * the parser field on the root element and calls readFeed, which reads through forEachChild, text
 * and attribute. These helpers all use that one field, so they work only inside readFeed, and each
 * leaves the parser on the end tag of what it read so the enclosing loop can go on. Any exception
 * while reading makes the result Failed.
 */
package app.feed.net.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.core.util.ErrorLogger;

/**
 * Fetches feed.getLink() over HTTP (asking If-Modified-Since with the feed's Last-Modified) and
 * reads one format with XmlPullParser. A 304 answer is NoChange; another root element, or an
 * error, is Failed.
 */
public abstract class FeedParser {
    /**
     * Tried in order with Locale.US, so English day and month names parse on any device; the
     * ParsePosition form returns null rather than throwing, and text after the match is ignored.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};
    protected final Context context;
    protected XmlPullParser parser;

    protected FeedParser(Context context) {
        this.context = context;
    }

    public FeedResult parse(Feed feed) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (feed.getLastModified() != null) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            // The inner try makes disconnect run on every path, early returns and exceptions
            // alike.
            try {
                // A 304 answers the If-Modified-Since header, and the stored feed is handed back
                // as it was.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return new FeedResult(FeedResult.Status.NoChange, feed);
                }
                // For error codes getInputStream throws, which the outer catch turns into Failed.
                try (InputStream in = connection.getInputStream()) {
                    parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding lets the parser detect it; nextTag then moves to the root
                    // start tag.
                    parser.setInput(in, null);
                    parser.nextTag();
                    Feed result = new Feed();
                    result.setLink(feed.getLink());
                    // Stores this response's Last-Modified, possibly null, for the next request.
                    result.setLastModified(connection.getHeaderField("Last-Modified"));
                    result.setFeedItems(new ArrayList<FeedItem>());
                    if (!readFeed(result)) {
                        return new FeedResult(FeedResult.Status.Failed, null);
                    }
                    return new FeedResult(FeedResult.Status.Success, result);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return new FeedResult(FeedResult.Status.Failed, null);
        }
    }

    /** Reads the document from its root element into feed; false when it is not this format. */
    protected abstract boolean readFeed(Feed feed) throws Exception;

    /** Calls reader for each element inside the current one, then leaves the parser at its end tag. */
    protected void forEachChild(ChildReader reader) throws Exception {
        int depth = parser.getDepth();
        // Stops at the end tag of the starting depth; only start tags one level down are reported,
        // so deeper elements a reader leaves unread are passed over.
        while (parser.next() != XmlPullParser.END_DOCUMENT && !(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                reader.read(parser.getName());
            }
        }
    }

    protected interface ChildReader {
        void read(String name) throws Exception;
    }

    /** The current element's text; the parser is left at its end tag. */
    protected String text() throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // Text inside nested elements is gathered too; an element with no text gives an empty
        // string.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.TEXT || parser.getEventType() == XmlPullParser.CDSECT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }

    protected String attribute(String name) {
        // A null namespace matches the attribute by its local name alone, so rdf:about is found as
        // about.
        return parser.getAttributeValue(null, name);
    }

    protected static Date parseDate(String value) {
        for (String format : DATE_FORMATS) {
            Date date = new SimpleDateFormat(format, Locale.US).parse(value, new ParsePosition(0));
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    protected static Integer parseDuration(String value) {
        int seconds = 0;
        for (String part : value.split(":")) {
            // 1:02:03 gives (1*60+2)*60+3 = 3723 seconds; a part that is not a number throws
            // NumberFormatException and so fails the whole parse.
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds;
    }
}
