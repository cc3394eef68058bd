/*
 * Adds a header-sliding touch gesture and a selection flag to the notice lists shown inside
 * MyNoticeFragment. setupListScroll attaches a touch listener that reads and writes the parent's
 * isAnimating and headerVisible flags and calls its hideHeader, so the parent must be a
 * MyNoticeFragment. The parent sets selected and listView, and the subclasses may also assign
 * listView. deselect and cancelRefresh stop a running pull refresh on that list.
 */
package com.prirarix.whistle.module.notice.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;

import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.SlideAnimation;

public abstract class BaseNoticeListFragment extends BaseFragment {
    protected FanrRefreshListView listView;
    /**
     * Set to true by MyNoticeFragment.switchFragment when this list is shown, and cleared by
     * deselect.
     */
    boolean selected = false;

    /**
     * Unlike cancelRefresh, this uses listView without a null check, so it must only be called
     * after listView has been assigned.
     */
    public void deselect() {
        selected = false;
        listView.stopRefresh();
    }

    protected final void setupListScroll(final ListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            int scrollIndex = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        list.setOnTouchListener(new View.OnTouchListener() {
            float downY = 0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The cast fails unless this fragment is a child of a MyNoticeFragment.
                final MyNoticeFragment fragment = (MyNoticeFragment) getParentFragment();
                // downY is recorded only on ACTION_DOWN, so each later move or up event measures
                // its distance from where the finger first touched. No new header animation starts
                // while the parent reports one running.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downY = event.getY();
                } else if (!fragment.isAnimating) {
                    if (!fragment.headerVisible) {
                        // A downward drag of more than 10dp while the header is hidden calls
                        // hideHeader, whose animation ends with headerVisible set to true. For
                        // example, if 10dp is 20px, a finger moving from y=300 to y=340 travels
                        // 40px and triggers it.
                        if (event.getY() - downY > DisplayUtils.dpToPx(10, context)) {
                            fragment.hideHeader();
                        }
                    } else {
                        list.requestDisallowInterceptTouchEvent(false);
                        // When the whole adapter fits on screen (first position 0 and last
                        // position count-1), there is nothing to scroll, so the header is left
                        // alone.
                        if (list.getFirstVisiblePosition() == 0 && list.getLastVisiblePosition() == list.getAdapter().getCount() - 1) {
                            //如果当前数据不足一页  不用做处理

                        } else if (downY - event.getY() > DisplayUtils.dpToPx(16, context)) {
                            // An upward drag of more than 16dp slides the title container with
                            // argument 0 for 150ms, and the end callback marks the header as not
                            // visible.
                            SlideAnimation animation = new SlideAnimation(
                              fragment.titleContainer, 0);
                            animation.setDuration(150);
                            animation.setInterpolator(new DecelerateInterpolator());
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // This flag blocks the touch branch above until the animation
                                    // ends.
                                    fragment.isAnimating = true;
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    fragment.isAnimating = false;
                                    fragment.headerVisible = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            fragment.titleContainer.startAnimation(animation);
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the list keeps scrolling on its
                // own.
                return false;
            }
        });
    }

    /**
     * This is true whenever the first adapter item is at least partly on screen, even if part of
     * it is scrolled out.
     */
    public final boolean isListAtTop() {
        return listView.getFirstVisiblePosition() == 0;
    }

    /**
     * Because listView is checked for null, this can run before the list view exists, as the
     * parent's onPause may do.
     */
    public final void cancelRefresh() {
        if (listView != null) {
            listView.stopRefresh();
        }
    }

}
