package com.prirarix.whistle.module.appcenter.view;

import android.support.v7.widget.GridLayoutManager;

/**
 * Spans of the home block grid: apps and the add button take one cell, titles and dividers the
 * whole row.
 */
final class TopSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final MyAppManageActivity activity;

    TopSpanSizeLookup(MyAppManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getSpanSize(int position) {
        int itemType = activity.topAdapter.getData().get(position).getItemType();
        // The add button takes one cell like an app. 4 must match the grid's span count.
        return itemType == 0 || itemType == 5 ? 1 : 4;
    }
}
