package com.prirarix.whistle.module.appcenter.view;

/**
 * Told by AppSearchFragment of each search text it settles on; empty when the search is cleared.
 */
interface SearchTextListener {
    /**
     * Text arrives trimmed, so input of spaces alone arrives as empty.
     */
    void onSearchTextChanged(String text);
}
