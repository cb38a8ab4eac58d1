/*
 * Keeps recent search queries and offers them as suggestions; DATABASE_MODE_QUERIES stores only
 * the query text, with no second line.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent searches, offered as suggestions; authority: the package name + ".suggestion.provider". */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.history.in.pics.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
