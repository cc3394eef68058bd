package com.prirarix.whistle.module.appcenter.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.common.utils.adapter.base.listener.ItemClickListener;

/**
 * A long press on an app under the home block starts dragging it, into the home block or onto
 * the remove panel. Taps do nothing.
 */
final class BottomItemClickListener implements ItemClickListener {
    final MyAppManageActivity activity;

    BottomItemClickListener(MyAppManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position) {
    }

    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder holder, int position) {
        AppBean item = activity.bottomAdapter.getData().get(position);
        // Only app cells (type 0) can be dragged. Headers, titles and dividers return false,
        // leaving the press unhandled.
        if (item.getItemType() != 0) {
            return false;
        }
        // Hidden before the drag starts, so the cell is shown as a hole while its copy moves.
        item.setVisibility(View.INVISIBLE);
        activity.touchHelper.startDrag((ItemViewHolder) holder);
        // Only the remove panel shows for apps from this list.
        activity.removePanel.setVisibility(View.VISIBLE);
        return true;
    }
}
