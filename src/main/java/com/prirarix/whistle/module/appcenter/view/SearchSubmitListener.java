package com.prirarix.whistle.module.appcenter.view;

/**
 * Told by AppSearchFragment when the user submits the search with Enter.
 */
interface SearchSubmitListener {
    /**
     * Sent only on Enter with a non-empty settled query.
     */
    void onSearchSubmitListener();
}
