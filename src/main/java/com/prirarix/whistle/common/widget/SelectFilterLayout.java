/*
 * Lays its children out like wrapped text. onMeasure and onLayout walk the children in the same
 * order with the same rule, starting a new row when the next child, margins included, would pass
 * the inner width, unless it is first in its row. Each row is as tall as its tallest child.
 * FilterCheckListener, an inner class so it can reach selectedItems, records each item whose box
 * changes.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.entity.SelectFilterBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The check boxes of one receiver filter, laid out in rows that wrap. It keeps the items whose box
 * was changed here, so that saving writes just those changes.
 */
public class SelectFilterLayout extends ViewGroup {
    public final Context context;
    /**
     * Gap in pixels after each box, to the right and below.
     */
    public final int itemSpacing;
    /**
     * Holds each item at most once, in the order its box first changed, whether it ended checked
     * or not.
     */
    public final List<SelectFilterBean.FilterItemBean> selectedItems = new ArrayList<>();

    public SelectFilterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        itemSpacing = UiUtils.dpToPx(context, 10f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // Children must carry MarginLayoutParams or this cast fails.
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            // x > 0 puts a child wider than the row on a row of its own instead of leaving an
            // empty row before it. With maxWidth 300 and three children 120 wide, the third gives
            // 240 + 120 > 300, so it starts row two and the height is two row heights.
            if (x > 0 && x + width > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += width;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // Width always takes the spec size; height goes through resolveSize, so an EXACTLY spec
        // overrides the content height and AT_MOST caps it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            // Same wrap test as onMeasure, counted from the left padding, so rows break where
            // onMeasure counted them.
            if (x > getPaddingLeft() && x + width > maxX) {
                y += rowHeight;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            int left = x + params.leftMargin;
            int top = y + params.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += width;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
        }
    }

    /**
     * Marks its item as chosen or not, and keeps it for saving.
     */
    public class FilterCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final SelectFilterBean.FilterItemBean item;

        public FilterCheckListener(SelectFilterBean.FilterItemBean item) {
            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            item.setSelected(isChecked);
            // contains uses the item's equals; a box toggled twice keeps one entry, whose selected
            // flag holds the latest state.
            if (!selectedItems.contains(item)) {
                selectedItems.add(item);
            }
        }
    }
}
