package com.prirarix.whistle.module.appcenter.view;

import android.view.KeyEvent;
import android.view.View;

import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Enter searches the cards at once, in place of the pending search after the typing pause.
 */
final class InputKeyListener implements View.OnKeyListener {
    final CardManageSearchFragment fragment;

    InputKeyListener(CardManageSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter is taken, so the key-up does not act twice. Other keys go on
        // to the field.
        if (keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        fragment.searchInput.blockStop();
        WhistleUtils.hideSoftInput(fragment.context);
        return true;
    }
}
