/*
 * Lets the card search's loading view retry a failed search. Taps on the empty state do nothing.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.baselib.widget.WhistleLoadingView;

/**
 * Runs the card search again after it failed.
 */
final class RetryListener implements WhistleLoadingView.ActionListener {
    final CardManageSearchFragment fragment;

    RetryListener(CardManageSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRetryClick() {
        // The keyword is the last non-empty query that TimeoutListener stored, so the retry
        // repeats that search.
        fragment.search(fragment.keyword);
    }

    @Override
    public void onEmptyClick(View v) {
    }
}
