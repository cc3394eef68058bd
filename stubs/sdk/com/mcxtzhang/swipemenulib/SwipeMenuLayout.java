// Stand-in for the SwipeDelMenuLayout library: written for this project, not the vendor's code.
package com.mcxtzhang.swipemenulib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row that swipes left: the first child is the content and fills the row, the other
 * children are menu buttons laid out to its right, revealed by a left swipe. A tap on the content
 * of an open row closes it.
 */
public class SwipeMenuLayout extends ViewGroup {

    private int touchSlop;
    private float downX;
    private float downY;
    private int downScroll;
    /**
     * Set once the gesture has moved past the touch slop; it is then a swipe or a list scroll.
     */
    private boolean decided;
    private boolean swiping;
    /**
     * Set when a touch only closes the open menu; the rest of that gesture is dropped.
     */
    private boolean blocking;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Closes the menu at once, as a recycled row must be.
     */
    public void quickClose() {
        scrollTo(0, 0);
    }

    private int getMenuWidth() {
        int width = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                width += getChildAt(i).getMeasuredWidth();
            }
        }
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        View content = getChildAt(0);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
        int height = content.getMeasuredHeight();
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            menu.measure(getChildMeasureSpec(widthMeasureSpec, 0, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = r - l;
        getChildAt(0).layout(0, 0, x, getChildAt(0).getMeasuredHeight());
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() != GONE) {
                menu.layout(x, 0, x + menu.getMeasuredWidth(), menu.getMeasuredHeight());
                x += menu.getMeasuredWidth();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downScroll = getScrollX();
                decided = false;
                swiping = false;
                blocking = downScroll > 0 && downX < getWidth() - downScroll;
                if (blocking) {
                    quickClose();
                    return true;
                }
                super.dispatchTouchEvent(ev);
                // The gesture is kept even when no child takes it, so plain content swipes too.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (blocking) {
                    return true;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // The first clear move decides: sideways swipes the row, up or down is left to the list.
                if (!decided && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    decided = true;
                    swiping = Math.abs(dx) > Math.abs(dy);
                    if (swiping) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (swiping) {
                    scrollTo(Math.max(0, Math.min(downScroll - (int) dx, getMenuWidth())), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (blocking) {
                    return true;
                }
                if (swiping) {
                    // The row snaps open or shut at once, where the library animates it.
                    scrollTo(getScrollX() > getMenuWidth() / 2 ? getMenuWidth() : 0, 0);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
