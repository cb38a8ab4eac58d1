/*
 * A plain set of constants, with no fields or behaviour of its own.
 */
package app.feed.core.type;

/** What a feed-item list shows. */
public enum DisplayType {
    All, Module, Media, FeedGroup, FeedQuery, Download, Search, Preview
}
