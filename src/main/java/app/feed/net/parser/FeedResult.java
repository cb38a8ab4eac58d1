/*
 * FeedParser.parse pairs Success with the newly read feed, NoChange with the feed it was given,
 * and Failed with a null feed.
 */
package app.feed.net.parser;

import com.appyet.data.Feed;

/** What a parser made of a feed's address: the feed with its items, no change, or a failure. */
public class FeedResult {
    public enum Status {Success, NoChange, Failed}

    private final Status status;
    private final Feed feed;

    public FeedResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
