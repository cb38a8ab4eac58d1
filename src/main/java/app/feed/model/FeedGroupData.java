/*
 * A plain holder with one public list field and no behaviour.
 */
package app.feed.model;

import java.util.List;

/** A FeedGroup module's settings (its JsonData): the Guids of the feeds it gathers. */
public class FeedGroupData {
    public List<String> feeds;
}
