package com.prirarix.whistle.common.utils;

import android.content.Context;
import android.view.ViewGroup;

import com.prirarix.whistle.common.widget.FanrRefreshListView;

/**
 * Builds the lists that screens make in code rather than in a layout.
 */
public final class ListViewFactory {

    private ListViewFactory() {
    }

    /**
     * A pull-to-refresh list filling its parent, without dividers or a selection highlight.
     */
    public static FanrRefreshListView createRefreshListView(Context context) {
        // No XML attributes, so the list takes its default style.
        FanrRefreshListView listView = new FanrRefreshListView(context, null);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Null divider and a transparent selector: no lines between rows and no highlight when
        // pressed.
        listView.setDivider(null);
        listView.setSelector(android.R.color.transparent);
        return listView;
    }
}
