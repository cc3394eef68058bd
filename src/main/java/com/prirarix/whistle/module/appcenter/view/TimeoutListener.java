package com.prirarix.whistle.module.appcenter.view;

import android.text.TextUtils;

import com.prirarix.baselib.widget.AnanEditText;

/**
 * Searches the cards once the user pauses typing; an emptied field clears the results.
 */
final class TimeoutListener implements AnanEditText.OnTimeoutListener {
    final CardManageSearchFragment fragment;

    TimeoutListener(CardManageSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String text) {
        String query = text.trim();
        // An empty query clears the results but keeps keyword, so a retry runs the previous
        // search.
        if (TextUtils.isEmpty(query)) {
            fragment.clearSearch();
        } else {
            // Stored before searching, so a retry repeats this query.
            fragment.keyword = query;
            fragment.search(query);
        }
    }
}
