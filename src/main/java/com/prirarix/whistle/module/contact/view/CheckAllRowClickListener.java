package com.prirarix.whistle.module.contact.view;

import android.view.View;

/**
 * Click on the check-all row: toggles its checkbox, whose own listener then applies the choice.
 */
final class CheckAllRowClickListener implements View.OnClickListener {
    final ContactSelectFragment fragment;

    CheckAllRowClickListener(ContactSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Uses performClick rather than setChecked, so the checkbox's own listener runs and
        // applies the choice.
        fragment.checkAllBox.performClick();
    }
}
