/*
 * A plain set of constants, with no fields or behaviour of its own.
 */
package app.core.common.enums;

/** What a topic list shows. */
public enum DisplayMode {
    Browse, Subscribed, Unread, Timeline, Participated, StartedBy, RepliedBy, Search
}
