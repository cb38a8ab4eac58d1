/*
 * A plain enum holding one constant, with no fields or behaviour.
 */
package app.feed.core.type;

/** The screens the screen tracker counts. */
public enum ScreenType {
    FeedArticleView
}
