package com.prirarix.whistle.module.appcenter.view;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.common.utils.adapter.base.listener.ItemClickListener;
import com.prirarix.whistle.module.appcenter.presenter.MyAppManagerPresenter;

/**
 * Taps in the home block: an app goes back to "my apps", the add button opens the app center. A
 * long press on an app starts dragging it, with the panels to drop it on.
 */
final class TopItemClickListener implements ItemClickListener {
    final MyAppManageActivity activity;

    TopItemClickListener(MyAppManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position) {
        // Taps on titles and dividers match neither type and do nothing.
        AppBean item = activity.topAdapter.getData().get(position);
        // Type 5 is the add button.
        if (item.getItemType() == 5) {
            activity.startActivity(new Intent(activity, AppCenterActivity.class));
        } else if (item.getItemType() == 0) {
            ((MyAppManagerPresenter) activity.mPresenter).addToMyApps(item);
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder holder, int position) {
        AppBean item = activity.topAdapter.getData().get(position);
        // Only apps can be dragged; the add button, titles and dividers are left unhandled.
        if (item.getItemType() != 0) {
            return false;
        }
        // Hidden first, so the cell is shown as a hole while its copy moves.
        item.setVisibility(View.INVISIBLE);
        activity.touchHelper.startDrag((ItemViewHolder) holder);
        // Unlike the list below, both panels show. An app in the home block can go back to "my
        // apps" or be removed.
        activity.cancelCollectPanel.setVisibility(View.VISIBLE);
        activity.removePanel.setVisibility(View.VISIBLE);
        return true;
    }
}
