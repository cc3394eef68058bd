package com.prirarix.whistle.module.appcenter.view;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Enter searches at once, in place of the pending search after the typing pause, and tells the
 * host the search was submitted.
 */
final class SearchKeyListener implements View.OnKeyListener {
    final AppSearchFragment fragment;

    SearchKeyListener(AppSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter is taken, so the key-up does not act twice.
        if (keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        fragment.searchInput.blockStop();
        // The host hears of a submit only when a non-empty, trimmed query is settled.
        if (!TextUtils.isEmpty(fragment.lastQuery) && fragment.searchSubmitListener != null) {
            fragment.searchSubmitListener.onSearchSubmitListener();
        }
        WhistleUtils.hideSoftInput(fragment.context);
        return true;
    }
}
