package com.prirarix.whistle.common.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Item click on a list with header and footer rows: taps on those rows are ignored and the
 * position given is the row's index in the list's own adapter.
 */
public abstract class FanrOnItemClick implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int headers = parent instanceof ListView ? ((ListView) parent).getHeaderViewsCount() : 0;
        // Rows from headers up to, but not including, count are data rows. For example, 1 header,
        // 10 rows and 1 footer give an adapter count of 12 and a count of 11, so positions 1 to 10
        // map to 0 to 9.
        int count = parent.getAdapter().getCount()
                - (parent instanceof ListView ? ((ListView) parent).getFooterViewsCount() : 0);
        if (position >= headers && position < count) {
            onItemhClick(parent, view, position - headers, id);
        }
    }

    public abstract void onItemhClick(AdapterView<?> parent, View view, int position, long id);
}
