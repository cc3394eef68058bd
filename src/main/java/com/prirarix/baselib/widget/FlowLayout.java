/*
 * Lays children out left to right and starts a new row whenever the next child plus its horizontal
 * margins would pass the available width. onMeasure measures every child and adds up row heights
 * to size itself when the spec is not EXACTLY. onLayout rebuilds the row grouping into rows and
 * rowHeights on every pass, then places each row below the one before it. Children must carry
 * MarginLayoutParams, which the generateLayoutParams overrides create for views added from XML or
 * with plain params.
 */
package com.prirarix.baselib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link android.view.ViewGroup} that arranges
 * its children in lines we will refer to as flow. Each line has as many
 * {@link android.view.View} elements as
 * will fit.  So you will find on each line all the {@link android.view.View} elements that fit
 * with the same top position.
 */
public class FlowLayout extends ViewGroup {

    /**
     * rows and rowHeights share indexes: rowHeights.get(i) is the tallest child plus vertical
     * margins in rows.get(i); both are valid only after onLayout.
     */
    private List<List<View>> rows = new ArrayList<>();
    private List<Integer> rowHeights = new ArrayList<>();

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Returns a set of layout parameters with a width of
     * {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT} and
     * a height of {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT}.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int iWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int iHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int width = 0; //自己的宽度，会设置到自己的setMeasureDimension上
        int height = 0;//自己的高度，会设置到自己的setMeasureDimension上
        int lineWidth = 0;//目前累计的行宽度,用来跟iWidth对比，来判断是否要换行
        int lineHeight = 0;//目前行高，当加入新的view后，行高是max(lineHeight,新的高度)
        int cCount = getChildCount();//孩子数目
        View child;// 代表当前这个孩子
        //查看每个child的信息
        for (int i = 0; i < cCount; i++) {
            child = getChildAt(i);

            // 测量child的宽和高
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The cast works because the generateLayoutParams overrides give every child
            // MarginLayoutParams.
            MarginLayoutParams param = (MarginLayoutParams) child.getLayoutParams();
            // 得到child的宽和高（*加上marginLayoutParams*）
            int childWidth = child.getMeasuredWidth() + param.leftMargin + param.rightMargin;
            int childHeight = child.getMeasuredHeight() + param.topMargin + param.bottomMargin;
            //超出宽度则换行
            if (lineWidth + childWidth > iWidth) {
                width = Math.max(width, Math.max(lineWidth, childWidth));// 取最大的
                lineWidth = childWidth; // 新的一行从当前child开始
                height += lineHeight;
                lineHeight = childHeight;
            } else // 不换行
            {
                lineWidth += childWidth;// 当前是一个lineWidth是会一直累加的，结束后进行合并
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // 如果是最后一个，直接将当前lineWidth和lineHeight与之前的合并
            if (i == cCount - 1) {
                width = Math.max(width, lineWidth);
                height += lineHeight;

            }
        }

        // An EXACTLY spec keeps the given size; in any other mode the measured content size is
        // reported.
        setMeasuredDimension((widthMode == MeasureSpec.EXACTLY) ? iWidth : width,
                (heightMode == MeasureSpec.EXACTLY) ? iHeight : height);

    }

    //将測量好的view进行排版，保存每一个view在哪一行
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both lists are cleared before each pass so they match only the current children.
        rows.clear();
        rowHeights.clear();
        // Uses the final laid-out width rather than the measure spec to decide where rows break.
        int iWidth = getWidth();
        int lineWidth = 0;
        int lineHeight = 0;
        List<View> linViews = new ArrayList<View>();
        int cCount = getChildCount();
        View child;
        for (int i = 0; i < cCount; i++) {
            child = getChildAt(i);
            MarginLayoutParams param = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same wrap test as onMeasure, using the child's width plus its left and right
            // margins.
            if (lineWidth + param.leftMargin + param.rightMargin + childWidth > iWidth) {
                rowHeights.add(lineHeight);// 记录行高
                rows.add(linViews);
                lineHeight = 0;// 重置我们的行高
                lineWidth = 0;
                linViews = new ArrayList<View>();
            }
            lineWidth = lineWidth + param.leftMargin + param.rightMargin + childWidth;
            lineHeight = Math.max(lineHeight, childHeight + param.topMargin + param.bottomMargin);
            linViews.add(child);

        }
        // 处理最后一行view
        //最后一行的行高
        rowHeights.add(lineHeight);
        rows.add(linViews);

        int left = 0;
        int top = 0;
        int count = rows.size();// 获取行数
        for (int i = 0; i < count; i++) {
            linViews = rows.get(i);// 获取index=i这一行的view

            lineHeight = rowHeights.get(i);// 获取这一行的行高
            // 从左到右摆放这一行的view
            for (int j = 0; j < linViews.size(); j++) {
                child = linViews.get(j);
                // A GONE child is not placed, but it still belongs to its row and counts toward
                // that row's width and height from the grouping above.
                if (child.getVisibility() == View.GONE) {
                    continue;
                }

                MarginLayoutParams param = (MarginLayoutParams) child.getLayoutParams();
                // 计算child的left，top，right,bottom
                int lc = left + param.leftMargin;
                int tc = top + param.topMargin;
                int rc = lc + child.getMeasuredWidth();
                int bc = tc + child.getMeasuredHeight();

                child.layout(lc, tc, rc, bc);

                // Moves to the next slot by the child's width plus both horizontal margins, the
                // same amount counted in lineWidth.
                left += child.getMeasuredWidth() + param.rightMargin + param.leftMargin;
            }

            // 重置
            left = 0;

            // The next row starts below the tallest entry of this row, including its margins.
            top += lineHeight;

        }

    }

}
