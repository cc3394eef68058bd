/*
 * A ListView that installs itself as its own scroll listener and passes each scroll callback on to
 * a listener set by callers. It keeps a FlingAdapter's flinging flag in step with the scroll
 * state: the flag is cleared and the rows are refreshed on idle, and it is set while flinging or
 * touch-scrolling. A HeaderViewListAdapter is unwrapped to reach the FlingAdapter inside it. The
 * overridden setOnScrollListener only stores the caller's listener, so the internal listener is
 * never replaced.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * 本控件主要封装一些ListView的一些共同操作，
 * 在滚动状态变化时同步Adapter中的滑动标志
 */

public class AnanSimpleListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Receives every forwarded callback; null means nothing is forwarded.
     */
    private OnScrollListener userScrollListener = null;

    private int         firstVisibleItem      = 0;
    /**
     * Overwritten on each onScroll call; 8 holds only until the first call.
     */
    private int         visibleItemCount      = 8;
    Handler scrollHandler;

    public AnanSimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFlingListener();
        setItemsCanFocus(true);
    }

    public AnanSimpleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFlingListener();
        setItemsCanFocus(true);
    }

    private void initFlingListener() {
        AppLogger.debug("AnanSimpleListView", "initFlingListener  enter" );
        // This must be super: the overridden setOnScrollListener would store this view as its own
        // forward target, so onScroll would call itself without end and ListView would never get
        // the listener.
        super.setOnScrollListener(this);
        AppLogger.debug("AnanSimpleListView", "initFlingListener  leave" );
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (this.userScrollListener != null) {
            // The caller's listener is notified before the cached position and count are updated.
            this.userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (this.userScrollListener != null) {
            this.userScrollListener.onScrollStateChanged(view, scrollState);
        }
        System.out.println("OnScrollListener.SCROLL_STATE_FLING::0 scrollState" + scrollState);

        // Only on a fling, and only when WhistleUtils reports an SDK of 11 or lower, a
        // smoothScrollBy(-2, 0) (distance -2, duration 0) is posted to the main looper after 10
        // ms.
        if ( scrollState == OnScrollListener.SCROLL_STATE_FLING && WhistleUtils.isSdkAtMost11() ) {
            // The handler is created on the first such fling and reused afterwards.
            if(scrollHandler == null) {
                scrollHandler = new Handler(Looper.getMainLooper());
            }

            scrollHandler.postDelayed(new Runnable() {
                public void run() {
                    smoothScrollBy(-2,0);
                }
            }, 10);
        }
        // 获取实际的adapter，为了在滚动结束时将Adapter中的isFlinging标志复位
        // 支持被包装的Adapter和Adapter自身
        ListAdapter adapter = getAdapter();
        FlingAdapter flingAdapter = null;
        // With headers or footers, getAdapter returns the wrapper. If the wrapped adapter is not a
        // FlingAdapter, a warning is logged and the flag is left untouched.
        if (adapter instanceof HeaderViewListAdapter) {
            final ListAdapter wrappedAdapter = ( ( HeaderViewListAdapter ) adapter ).getWrappedAdapter();
            if (wrappedAdapter instanceof FlingAdapter) {
                flingAdapter = ( FlingAdapter ) wrappedAdapter;
            } else {
                FlingAdapter.logWarning("adapter type is wrong. listAdapter is "
                        + adapter.getClass().getCanonicalName() + ", and WrappedAdapter is "
                        + wrappedAdapter.getClass().getCanonicalName());
                return;
            }
        } else if ( adapter instanceof FlingAdapter ) {
            flingAdapter = ( FlingAdapter ) adapter;
        }
        else {
            // With no adapter set, getAdapter() returns null and the log shows "null" as the type.
            AppLogger.error("AnanSimpleListView", "The type of this adapter is "
                    + (adapter == null ? "null" : adapter.getClass().getCanonicalName()) + ", which is not supported in this class");
            return;
        }


        // On idle the flag goes false, and notifyDataSetChanged makes the visible rows bind again
        // with it cleared.
        if ( scrollState == OnScrollListener.SCROLL_STATE_IDLE ) {
            flingAdapter.setFlinging( false );
            // 刷新界面
            flingAdapter.notifyDataSetChanged();
        } else if ( scrollState == OnScrollListener.SCROLL_STATE_FLING
                || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ) {
            flingAdapter.setFlinging( true );
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // super is not called, so this view stays registered with ListView. Passing null only
        // stops the forwarding.
        this.userScrollListener = listener;
    }
}
