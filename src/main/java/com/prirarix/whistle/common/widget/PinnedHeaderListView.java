/*
 * Pins a header view over the top of the list. After each layout, the list asks the adapter
 * through configurePinnedHeader whether the header shows for the first visible row and at what
 * vertical offset, then lays the header out there. dispatchDraw draws the header after the rows so
 * it sits above them. headerVisible and headerOffset carry the result from configureHeaderView to
 * drawing.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that draws a header view over its top, kept up to date by its PinnedHeaderAdapter.
 */
public class PinnedHeaderListView extends ListView {

    private View headerView;
    private boolean headerVisible = false;
    private final int[] headerOffset = new int[1];

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        setFadingEdgeLength(0);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        configureHeaderView(getFirstVisiblePosition());
    }

    void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        if (headerView == null || !(adapter instanceof PinnedHeaderAdapter)) {
            return;
        }
        // The adapter counts rows without the list's own header views, so with two header views
        // the first visible position 5 becomes row 3.
        int row = position - getHeaderViewsCount();
        measureHeader();
        // The adapter writes the header's top into headerOffset[0]; a result other than VISIBLE
        // hides the header on the next draw.
        headerVisible = ((PinnedHeaderAdapter) adapter).configurePinnedHeader(headerView, row,
                getChildAt(0), headerOffset) == View.VISIBLE;
        if (headerVisible) {
            // The title may have changed, so the header is measured again.
            measureHeader();
            headerView.layout(0, headerOffset[0], headerView.getMeasuredWidth(),
                    headerOffset[0] + headerView.getMeasuredHeight());
        }
        invalidate();
    }

    private void measureHeader() {
        headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
