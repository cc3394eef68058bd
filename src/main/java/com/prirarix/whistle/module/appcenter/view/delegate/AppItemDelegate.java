package com.prirarix.whistle.module.appcenter.view.delegate;

import android.view.View;
import android.widget.ImageView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.adapter.ItemViewDelegates;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;

/**
 * One app cell of the "my apps" grids (item type 0), and the add button (item type 5). In mode 1,
 * the managing mode, apps can be dragged and show the drag mark.
 */
public final class AppItemDelegate implements ItemViewDelegates.ItemViewDelegate<AppBean> {
    private final int mode;

    public AppItemDelegate(int mode) {
        this.mode = mode;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_my_app;
    }

    @Override
    public boolean isForItem(AppBean item) {
        return item.getItemType() == 0 || item.getItemType() == 5;
    }

    @Override
    public void bindItem(ItemViewHolder holder, AppBean item, int position) {
        // Set on every bind because holders are reused between the add button and apps.
        holder.dragHandle = holder.getView(R.id.iv_drag_handle);
        // The add button looks the same in every mode and can never move.
        if (item.getItemType() == 5) {
            ((ImageView) holder.getView(R.id.app_icon)).setImageResource(R.drawable.icon_my_app_add);
            holder.setText(R.id.app_name, "添加");
            holder.setVisible(R.id.iv_drag_handle, false);
            holder.canMove = false;
            // Reset to visible because a recycled holder may come from a cell hidden for a drag.
            holder.contentView.setVisibility(View.VISIBLE);
        } else {
            holder.setImageUrl(R.id.app_icon, item.getIcon());
            holder.setText(R.id.app_name, item.getApp_name());
            holder.setVisible(R.id.iv_drag_handle, mode == 1);
            // Only cells in mode 1 can move; in mode 0 the drag mark is hidden as well.
            holder.canMove = mode == 1;
            // A cell being dragged stays a hole in the grid while its floating copy moves.
            holder.contentView.setVisibility(item.getVisibility());
        }
    }
}
