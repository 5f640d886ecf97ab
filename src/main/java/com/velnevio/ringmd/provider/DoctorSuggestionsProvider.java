/*
 * Recent-search suggestions provider that stores query text only, set up under its own authority
 * string.
 */
package com.velnevio.ringmd.provider;

import android.content.SearchRecentSuggestionsProvider;

public class DoctorSuggestionsProvider extends SearchRecentSuggestionsProvider {

    {
        setupSuggestions("com.velnevio.ringmd.provider.DoctorSuggestionsProvider", DATABASE_MODE_QUERIES);
    }
}
