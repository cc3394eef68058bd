/*
 * Lets the app search's loading view retry a failed search. Taps on the empty state do nothing.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.baselib.widget.WhistleLoadingView;

/**
 * Runs the last search again after it failed.
 */
final class SearchLoadingRetryListener implements WhistleLoadingView.ActionListener {
    final AppSearchFragment fragment;

    SearchLoadingRetryListener(AppSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRetryClick() {
        // The fragment's refresh decides what is searched again. This listener passes no query of
        // its own.
        fragment.refresh();
    }

    @Override
    public void onEmptyClick(View v) {
    }
}
