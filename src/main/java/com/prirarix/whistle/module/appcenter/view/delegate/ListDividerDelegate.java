/*
 * Draws the wide list-divider layout only for items of type 3 whose app_name is exactly "8". Every
 * other type 3 item falls to DividerItemDelegate, so the two never claim the same row.
 */
package com.prirarix.whistle.module.appcenter.view.delegate;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.adapter.ItemViewDelegates;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;

/**
 * The wide gap that closes a list (item type 3 named "8").
 */
public final class ListDividerDelegate implements ItemViewDelegates.ItemViewDelegate<AppBean> {

    @Override
    public int getLayoutId() {
        return R.layout.item_my_app_list_divider;
    }

    @Override
    public boolean isForItem(AppBean item) {
        // The string comparison is case-sensitive and exact, so " 8" or "08" goes to the thin
        // divider.
        return item.getItemType() == 3 && "8".equals(item.getApp_name());
    }

    @Override
    public void bindItem(ItemViewHolder holder, AppBean item, int position) {
    }
}
