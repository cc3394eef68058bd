package com.prirarix.whistle.module.appcenter.view.delegate;

import android.text.TextUtils;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.adapter.ItemViewDelegates;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;

/**
 * A title row: the "my apps" header (item type 4), a category title (type 1) or a group title
 * (type 6), with the hint in describe when there is one.
 */
public final class HeaderDelegate implements ItemViewDelegates.ItemViewDelegate<AppBean> {

    @Override
    public int getLayoutId() {
        return R.layout.item_my_app_header;
    }

    @Override
    public boolean isForItem(AppBean item) {
        // Types 1, 4 and 6 share this layout. Only the name and the hint differ between them.
        return item.getItemType() == 1 || item.getItemType() == 4 || item.getItemType() == 6;
    }

    @Override
    public void bindItem(ItemViewHolder holder, AppBean item, int position) {
        holder.setText(R.id.app_name, item.getApp_name());
        // The hint view is hidden when describe is null or empty. Its text is still set either
        // way.
        holder.setVisible(R.id.app_describe, !TextUtils.isEmpty(item.getDescribe()));
        holder.setText(R.id.app_describe, item.getDescribe());
    }
}
