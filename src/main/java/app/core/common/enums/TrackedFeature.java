/*
 * A plain enum holding one constant, with no fields or behaviour.
 */
package app.core.common.enums;

/** The features the analytics count. */
public enum TrackedFeature {
    FeedArticleView
}
