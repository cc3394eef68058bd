package com.prirarix.whistle.module.appcenter.view;

import android.support.v7.widget.GridLayoutManager;

/**
 * Spans of the grid under the home block: apps take one cell, the header, category titles and
 * dividers the whole row.
 */
final class BottomSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final MyAppManageActivity activity;

    BottomSpanSizeLookup(MyAppManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getSpanSize(int position) {
        // 4 must match the grid's span count. Apps take one of the four cells; every other row
        // type takes the full row.
        return activity.bottomAdapter.getData().get(position).getItemType() == 0 ? 1 : 4;
    }
}
