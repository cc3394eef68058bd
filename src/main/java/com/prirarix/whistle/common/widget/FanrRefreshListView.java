/*
 * A SwipeMenuListView with a header that grows as the top of the list is dragged down, and a
 * footer that shows the load-more state. onTouchEvent tracks the pull and sets the header to half
 * the drag distance; releasing at or past refreshHeight sets refreshing and calls the refresh
 * listener, and stopRefresh clears it. The internal scroll listener wraps the caller's own
 * listener and starts loading when the last row shows, except in button mode, where only a tap on
 * the footer does. refreshing, loading and hasMore are shared by both paths, and showFooterState
 * turns them into footer text.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.widget.swipemenu.SwipeMenuListView;
import com.prirarix.whistle.R;

/**
 * Swipe-menu list with pull-to-refresh and load-more. Pulling the top of the list down past the
 * header height and letting go calls the refresh listener until stopRefresh. Reaching the end of
 * the list calls the load-more listener until loadMoreComplete, or, with a hit-button listener,
 * shows a "load more" footer to tap instead; setNoMore stops loading, setHasMore starts it again.
 */
public class FanrRefreshListView extends SwipeMenuListView {

    private final TextView headerText;
    private final TextView footerText;
    /**
     * 56 dp is the pull needed to trigger a refresh and the header height held while refreshing;
     * the footer padding is a quarter of it.
     */
    private final int refreshHeight;
    private OnScrollListener userScrollListener;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    private LoadMoreListener loadMoreListener;
    private OnHitBtnListener hitBtnListener;
    private boolean refreshEnabled = true;
    private boolean refreshing = false;
    private boolean loading = false;
    private boolean hasMore = true;
    private float pullStartY = -1;

    public FanrRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeight = UiUtils.dpToPx(context, 56);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        FrameLayout header = new FrameLayout(context);
        // The height starts at 0 so the header stays hidden until pulled; setHeaderHeight later
        // edits this same params object.
        header.addView(headerText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // The header is added as a non-selectable row with no data, and it counts in
        // getHeaderViewsCount.
        addHeaderView(header, null, false);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setPadding(0, refreshHeight / 4, 0, refreshHeight / 4);
        // The footer stays hidden until showFooterState or setNoMore makes it visible.
        footerText.setVisibility(GONE);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap starts loading only in button mode, only when there is more to load and
                // only when no load is running, so repeated taps do not start a second load.
                if (hitBtnListener != null && hasMore && !loading) {
                    startLoading();
                }
            }
        });
        FrameLayout footer = new FrameLayout(context);
        footer.addView(footerText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        // This takes the base class's scroll listener slot; the overridden setOnScrollListener
        // stores the caller's listener, and this listener forwards events to it.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // Auto-load needs no button listener, more to load, no load or refresh running, at
                // least one row besides the header and footer, and the last row in view. For
                // example, total 12, first visible 5 and 7 visible gives 5 + 7 >= 12, so loading
                // starts.
                if (hitBtnListener == null && loadMoreListener != null && hasMore && !loading && !refreshing
                        && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    startLoading();
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Callers cannot replace the internal listener this way; theirs is stored here and called
        // from it.
        userScrollListener = listener;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Loading more then waits for a tap on the footer button, which calls this listener.
     */
    public void setOnHitBtnListener(OnHitBtnListener listener) {
        hitBtnListener = listener;
        // The footer is updated at once, so setting a listener shows the "load more" button
        // straight away.
        showFooterState();
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void stopRefresh() {
        refreshing = false;
        // refreshing stays true until this call, and meanwhile touches go straight to the list
        // without any pulling.
        setHeaderHeight(0);
    }

    public void loadMoreComplete() {
        loading = false;
        // loading is cleared first so showFooterState hides the footer or switches it back to the
        // button text.
        showFooterState();
    }

    public void setNoMore(NoMoreHandler handler) {
        // With hasMore false, showFooterState does nothing, so the text and visibility set here
        // last until setHasMore.
        hasMore = false;
        loading = false;
        footerText.setText(R.string.list_no_more);
        // Only NO_MORE_LOAD_SHOW_FOOTER_VIEW shows the "no more" text; the other value hides the
        // footer.
        footerText.setVisibility(handler == NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW ? VISIBLE : GONE);
    }

    public void setHasMore() {
        hasMore = true;
        loading = false;
        showFooterState();
    }

    private void startLoading() {
        // loading is set before the listener runs, so a scroll event during the call cannot start
        // a second load.
        loading = true;
        showFooterState();
        // Each caller has already checked the listener this branch uses: the footer tap checks
        // hitBtnListener, and onScroll checks loadMoreListener.
        if (hitBtnListener != null) {
            hitBtnListener.HitBtnListener();
        } else {
            loadMoreListener.onLoadMore();
        }
    }

    private void showFooterState() {
        // After setNoMore, the footer keeps its "no more" state.
        if (!hasMore) {
            return;
        }
        if (loading) {
            footerText.setText(R.string.list_loading);
            footerText.setVisibility(VISIBLE);
        } else if (hitBtnListener != null) {
            footerText.setText(R.string.list_load_more);
            footerText.setVisibility(VISIBLE);
        } else {
            footerText.setVisibility(GONE);
        }
    }

    private void setHeaderHeight(int height) {
        // These are the FrameLayout params set in the constructor; requestLayout is needed for the
        // new height to be measured and drawn.
        headerText.getLayoutParams().height = height;
        headerText.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With refresh disabled, a refresh already running, or no listener set, the list handles
        // touches as usual.
        if (!refreshEnabled || refreshing || refreshListener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull counts only when the first row is in view; -1 marks that no pull has
                // started.
                pullStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that began lower in the list starts the pull once the list has scrolled
                // back to its top.
                if (pullStartY < 0 && getFirstVisiblePosition() == 0) {
                    pullStartY = ev.getY();
                }
                // Halving the drag adds resistance: a 224 px drag gives a 112 px header, and an
                // upward drag gives 0, which leaves the header alone.
                int pulled = pullStartY < 0 ? 0 : (int) ((ev.getY() - pullStartY) / 2);
                if (pulled > 0) {
                    headerText.setText(pulled >= refreshHeight ? R.string.list_release_to_refresh
                            : R.string.list_pull_to_refresh);
                    setHeaderHeight(pulled);
                    // Consuming the move stops the list from scrolling while the header is being
                    // pulled.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pullStartY = -1;
                // A release at or past refreshHeight holds the header at that height and
                // refreshes; a shorter pull snaps back to 0. A cancel is treated the same way.
                if (headerText.getLayoutParams().height >= refreshHeight) {
                    refreshing = true;
                    headerText.setText(R.string.list_refreshing);
                    setHeaderHeight(refreshHeight);
                    refreshListener.onRefresh();
                    return true;
                } else if (headerText.getLayoutParams().height > 0) {
                    setHeaderHeight(0);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Whether the footer says there is no more to load.
     */
    public enum NoMoreHandler {
        NO_MORE_LOAD_SHOW_FOOTER_VIEW, NO_MORE_LOAD_NOT_SHOW_FOOTER_VIEW
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public interface OnHitBtnListener {
        void HitBtnListener();
    }
}
