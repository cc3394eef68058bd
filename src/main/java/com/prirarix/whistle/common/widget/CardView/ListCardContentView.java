/*
 * Lays out card items as a vertical stack of rows. createContentView takes at most maxItemCount
 * bound items, asks the subclass's createView for each one, and places the views into rows of one
 * or three equal-width cells, starting a new row once the current one is full. A divider line goes
 * between rows when hasDivider is set. A centred "more" text is added when getDisplayType is 1 and
 * some items were left out; tapping it runs the inherited onClick, which opens the card's app.
 */
package com.prirarix.whistle.common.widget.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.whistle.R;

/**
 * Card content made of up to maxItemCount item views from createView, one per row, or three to a
 * row when getItemType is 0; hasDivider puts a line between rows.
 */
public abstract class ListCardContentView extends ExpandableCardContentView<Object> {

    protected boolean hasDivider = true;

    public ListCardContentView(@NonNull Context context) {
        super(context);
    }

    public ListCardContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 for three items to a row, 1 for one.
     */
    protected int getItemType() {
        return 1;
    }

    public abstract View createView(Object data);

    @NonNull
    @Override
    public View createContentView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int perRow = getItemType() == 0 ? 3 : 1;
        LinearLayout row = null;
        // Example with 7 items, maxItemCount 4 and three per row: count is 4, giving rows of 3 and
        // 1 with a divider between them, and then "more", since 7 > 4.
        int count = Math.min(cardItems.size(), maxItemCount);
        for (int i = 0; i < count; i++) {
            View itemView = createView(cardItems.get(i));
            // When createView returns null, the item is skipped and takes no cell, but it still
            // uses up one of the count slots.
            if (itemView == null) {
                continue;
            }
            // A new row starts for the first shown item and whenever the current row already holds
            // perRow views.
            if (row == null || row.getChildCount() == perRow) {
                // The divider goes only between rows, never above the first row.
                if (row != null && hasDivider) {
                    View divider = new View(context);
                    divider.setBackgroundResource(R.color.divider_color);
                    layout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
                row = new LinearLayout(context);
                // A weight sum of perRow, with weight 1 per cell, keeps each cell one third wide
                // even when the last row is short.
                row.setWeightSum(perRow);
                layout.addView(row);
            }
            row.addView(itemView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // The test uses the full item count rather than count, so "more" appears only when items
        // were actually cut off.
        if (getDisplayType() == 1 && cardItems.size() > maxItemCount) {
            TextView moreView = new TextView(context);
            moreView.setText(R.string.card_more);
            moreView.setGravity(Gravity.CENTER);
            // These padding values are raw pixels, not dp.
            moreView.setPadding(0, 8, 0, 8);
            moreView.setOnClickListener(this);
            layout.addView(moreView);
        }
        return layout;
    }
}
