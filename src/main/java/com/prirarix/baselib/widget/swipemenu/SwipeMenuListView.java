/*
 * Wraps the adapter so each row sits in a swipe layout with a menu from the creator, and steers
 * touches itself: per gesture, dispatchTouchEvent closes the open menu, swipes one row or passes
 * events to the list. touchLayout, openLayout, swiping and blocking carry that choice from down to
 * up. Menu taps reach one shared listener with the row's stored position.
 */
package com.prirarix.baselib.widget.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows swipe left to reveal a menu filled by a {@link MenuCreator}. A tap on a menu
 * item reports the row's position and the item; only one row's menu is open at a time.
 */
public class SwipeMenuListView extends ListView {

    private MenuCreator menuCreator;
    private MenuItemClickListener menuItemClickListener;
    /**
     * Distance in px a finger must move before a gesture counts as a swipe or a scroll.
     */
    private int touchSlop;
    private float downX;
    private float downY;
    /**
     * Scroll of the touched row at the down event, so a drag on an open row continues from open.
     */
    private int downScroll;
    /**
     * The row under the finger, while its gesture may still become a swipe.
     */
    private SwipeMenuLayout touchLayout;
    /**
     * The row whose menu is open, or null; cleared whenever that row is closed here or recycled.
     */
    private SwipeMenuLayout openLayout;
    /**
     * Set once a gesture is taken as a horizontal swipe; its moves then skip the list.
     */
    private boolean swiping;
    /**
     * Set when a touch only closes an open menu; the rest of that gesture is dropped.
     */
    private boolean blocking;

    public interface MenuItemClickListener {
        /**
         * @return true to leave the menu open, false to close it
         */
        boolean onMenuItemClick(int position, SwipeMenuItem item);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(MenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(MenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    /**
     * Closes the menu of the row at the given adapter position, if that row is on screen.
     */
    public void closeMenu(int position) {
        // Maps adapter position to child index: position 3, one header and first visible 2 give
        // child 2. Off screen, getChildAt returns null, which fails instanceof.
        View child = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (child instanceof SwipeMenuLayout) {
            ((SwipeMenuLayout) child).close();
            if (child == openLayout) {
                openLayout = null;
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The wrapper reads menuCreator on each getView, so a creator set later applies as rows
        // are rebuilt.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                blocking = false;
                // pointToPosition gives -1 off any row, so the index goes negative and getChildAt
                // returns null.
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchLayout = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                // A touch anywhere but on the open menu itself closes that menu and does nothing else.
                if (openLayout != null && (touchLayout != openLayout
                        || downX < openLayout.getRight() - openLayout.getScrollX())) {
                    // The open row's right edge minus its scroll is where its menu starts: right
                    // 1080 with a 240 px menu open gives 840, so a tap at x 500 closes it. Not
                    // calling super hides the down from the list, so no click fires.
                    openLayout.close();
                    openLayout = null;
                    blocking = true;
                    return true;
                }
                downScroll = touchLayout == null ? 0 : touchLayout.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (blocking) {
                    return true;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // The first clear move decides: sideways swipes the row, up or down scrolls the list.
                if (touchLayout != null && !swiping && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        swiping = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        // A cancel copy makes the list drop what the down began, such as a pressed
                        // row or a pending click.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else {
                        // A vertical start drops the row, so this gesture never swipes and the
                        // list scrolls.
                        touchLayout = null;
                    }
                }
                if (swiping) {
                    // A left drag has negative dx and so grows the scroll: from 0, dx -100 gives
                    // 100, which swipe clamps to the menu width.
                    touchLayout.swipe(downScroll - (int) dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (blocking) {
                    return true;
                }
                if (swiping) {
                    swiping = false;
                    // Snaps on whether over half the menu shows: with a 240 px menu, scroll 121
                    // opens and 120 closes, as the division is integer and the test strict.
                    if (touchLayout.getScrollX() > touchLayout.menuView.getMenuWidth() / 2) {
                        touchLayout.open();
                    } else {
                        touchLayout.close();
                    }
                    openLayout = touchLayout.isOpen() ? touchLayout : null;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * One listener serves every row's menu view; position is what getView last stored on it.
     */
    private final SwipeMenuView.OnMenuItemClickListener menuViewListener = new SwipeMenuView.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
            // With no listener, or one that returns false, the row is closed; true leaves it open.
            if (menuItemClickListener == null
                    || !menuItemClickListener.onMenuItemClick(view.position, menu.rightMenuItems.get(index))) {
                closeMenu(view.position);
            }
        }
    };

    /**
     * Wraps each row of the given adapter in a {@link SwipeMenuLayout} with its menu, once a menu
     * creator is set.
     */
    private final class MenuAdapter implements ListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Without a creator rows come back unwrapped, so no row can swipe.
            if (menuCreator == null) {
                return adapter.getView(position, convertView, parent);
            }
            SwipeMenuLayout layout = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
            // The old content goes back to the wrapped adapter as convertView so it can reuse it.
            View content = adapter.getView(position, layout == null ? null : layout.contentView, parent);
            // A new layout and menu are built when nothing was recycled or the adapter returned a
            // view other than the one offered.
            if (layout == null || content != layout.contentView) {
                SwipeMenu menu = new SwipeMenu(getContext());
                menuCreator.create(menu);
                SwipeMenuView menuView = new SwipeMenuView(menu, SwipeMenuListView.this,
                        SwipeMenu.SwipeMenuType.SWIPE_MENU_TYPE_RIGHT);
                menuView.listener = menuViewListener;
                layout = new SwipeMenuLayout(content, menuView);
            } else {
                // A recycled row comes back closed.
                layout.close();
                if (layout == openLayout) {
                    openLayout = null;
                }
            }
            // Set on every call, new or recycled, since a recycled row may now show another
            // position.
            layout.menuView.position = position;
            return layout;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
