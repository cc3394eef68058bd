package com.prirarix.baselib.widget.swipemenu;

import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a {@link SwipeMenuListView}: the adapter's row view with its menu laid out to the
 * right of it. Swiping scrolls the row left by up to the menu's width to reveal the menu.
 */
public final class SwipeMenuLayout extends ViewGroup {

    View contentView;
    SwipeMenuView menuView;
    private boolean open;

    SwipeMenuLayout(View contentView, SwipeMenuView menuView) {
        super(contentView.getContext());
        this.contentView = contentView;
        this.menuView = menuView;
        menuView.swipeMenuLayout = this;
        addView(contentView);
        addView(menuView);
    }

    /**
     * Scrolls the row by the given distance, kept between closed and fully open.
     */
    void swipe(int offset) {
        // Clamped to 0..menu width: with a 300px menu, 450 gives 300 and -20 gives 0.
        scrollTo(Math.max(0, Math.min(offset, menuView.getMenuWidth())), 0);
    }

    void open() {
        swipe(menuView.getMenuWidth());
        // The flag follows only open() and close(), not a partly dragged row.
        open = true;
    }

    void close() {
        swipe(0);
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, contentView.getLayoutParams().height));
        int height = contentView.getMeasuredHeight();
        // The menu gets its own width and exactly the content's height, so its buttons fill the
        // row's height.
        menuView.measure(MeasureSpec.makeMeasureSpec(menuView.getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        contentView.layout(0, 0, width, contentView.getMeasuredHeight());
        // The menu sits just past the right edge, off screen until a positive scrollX brings it
        // in.
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
    }
}
