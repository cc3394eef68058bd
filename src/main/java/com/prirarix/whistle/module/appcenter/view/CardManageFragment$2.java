package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter.ViewBinder;

final class CardManageFragment$2 implements ViewBinder {
    final CardManageFragment fragment;
    CardManageFragment$2(CardManageFragment cardManageFragment) { fragment = cardManageFragment; }
    @Override
    public final boolean setViewValue(View view, Object obj, Object obj2) {
        int i = 0;
        // Returns true only for the two Boolean-valued views it handles; anything else falls back
        // to the default binding.
        if (view.getId() == R.id.btn_card_add && (obj instanceof Boolean)) {
            view.setSelected(((Boolean) obj).booleanValue());
            i = 1;
        } else if (view.getId() == R.id.v_item_divider && (obj instanceof Boolean)) {
            // 8 is View.GONE and 0 is View.VISIBLE, so a true isLast hides the divider.
            view.setVisibility(((Boolean) obj).booleanValue() ? 8 : 0);
            i = 1;
        }
        if (i != 0) {
            return true;
        }
        return false;
    }
}
