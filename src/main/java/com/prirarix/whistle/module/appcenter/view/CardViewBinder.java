/*
 * Adapter binder for the search rows: it sets the add button's selected state from the row's
 * boolean card_add_status value. It returns true only for that view with a Boolean value and false
 * for every other view or value.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

final class CardViewBinder implements MultiLayoutAdapter.ViewBinder {

    final CardManageSearchFragment fragment;

    CardViewBinder(CardManageSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Object data, Object textRepresentation) {
        if (view.getId() == R.id.btn_card_add && data instanceof Boolean) {
            boolean added = (boolean) data;
            view.setSelected(added);
            return true;
        } else {
            return false;
        }
    }
}
