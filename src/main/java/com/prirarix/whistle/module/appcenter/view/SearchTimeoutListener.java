package com.prirarix.whistle.module.appcenter.view;

import android.text.TextUtils;

import com.prirarix.baselib.widget.AnanEditText;

/**
 * Searches once the user pauses typing, clears the results when the field is emptied, and tells
 * the host the text.
 */
final class SearchTimeoutListener implements AnanEditText.OnTimeoutListener {
    final AppSearchFragment fragment;

    SearchTimeoutListener(AppSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String text) {
        // Trimmed so that spaces alone count as empty and clear the results.
        String query = text.trim();
        // Stored even when empty, so the Enter handler can tell whether a query is settled.
        fragment.lastQuery = query;
        if (TextUtils.isEmpty(query)) {
            fragment.clearSearch();
        } else {
            fragment.search(query);
        }
        // The host is told of empty text too, after the results are cleared.
        if (fragment.searchTextListener != null) {
            fragment.searchTextListener.onSearchTextChanged(query);
        }
    }
}
