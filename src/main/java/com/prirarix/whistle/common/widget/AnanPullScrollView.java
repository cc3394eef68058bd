/*
 * Scroll view that stretches a header view when the user drags down from the top, then springs it
 * back on release. onTouchEvent moves through FINISH, START and INVALID. In START, finger movement
 * times dragRatio grows stretchOffset within [0, maxStretch], which resizes stretchView and,
 * through applyStretch, every StretchItem. On ACTION_UP a StretchAnimation eases stretchView back
 * to originalHeight. Its end callback switches to the loading state and shows loadingLayout when
 * the pull passed four fifths of maxStretch. The touch code, the animation and applyStretch share
 * stretchOffset, originalHeight and maxStretch.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.prirarix.whistle.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class AnanPullScrollView extends ScrollView
{
    private enum StrechState
    {
        INVALID,
        START,
        FINISH;
    }

    static private enum RefreshState
    {
        Loading, // 下拉刷新中
        NotLoading // 不在刷新中
    }

    /** 需要伸展的元素 */
    private View stretchView;

    private LinearLayout loadingLayout;

    /** 加载回调对象列表 */
    protected List<Object> loadingListeners = new ArrayList<Object>();

    /** PullScrollView 开始伸展前，需要伸展的元素的原始高度 */
    private float originalHeight = 0;
    /** 静态背景图滑动一个像素，手指移动距离的比例, 初始值为1:1 */
    private float dragRatio = 1;
    /** 静态背景图可伸展的最大高度 */
    private float maxStretch = 0;
    /** 是否支持下拉效果 */
    private boolean stretchEnabled = true;

    /**
     * FINISH means the current gesture may still turn into a stretch; START means moves are
     * stretching the view; INVALID means this gesture is left to ScrollView until ACTION_UP resets
     * the state to FINISH.
     */
    private StrechState stretchState = StrechState.FINISH;
    private RefreshState refreshState;
    /**
     * -10000 marks "not yet recorded" for both touchStartY and lastY, and the move handler
     * compares against that exact value.
     */
    private float touchStartY = -10000;
    private float lastY = -10000;
    // 实际伸展的高度
    private float stretchOffset = 0;

    /** 手指离开屏幕后的图片回弹动画 */
    private StretchAnimation springBackAnim = null;

    /** 跟随PullScrollView伸缩的其它元素列表 */
    private List<StretchItem> stretchItems = new ArrayList<StretchItem>();

    // 速度跟踪
    private VelocityTracker velocityTracker;

    public AnanPullScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public AnanPullScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ScrollView#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return super.onInterceptTouchEvent(ev);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#canScrollVertically(int)
     */
    @Override
    public boolean canScrollVertically(int direction)
    {
        // Reports vertical scrolling as possible in both directions, whatever the content.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Without a stretch view the widget acts as a plain ScrollView; with stretching disabled
        // it returns false and does not scroll at all.
        if (stretchView == null)
            return super.onTouchEvent(ev);

        if (stretchEnabled == false)
            return false;

        switch (ev.getAction())
        {

        case MotionEvent.ACTION_DOWN:
            break;

        case MotionEvent.ACTION_MOVE: // 手指移动的时候使得图片有伸展的效果

            if (stretchState == StrechState.INVALID)
                break;

            // ACTION_DOWN records nothing, so the first move event of a gesture becomes its start
            // point.
            if (touchStartY == -10000)
            {
                touchStartY = ev.getY();
            }

            if (velocityTracker == null)
            {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);
            // 设置单位时间为1000ms
            velocityTracker.computeCurrentVelocity(1000);
            float x = velocityTracker.getXVelocity();
            float y = velocityTracker.getYVelocity();

            // Velocity is in pixels per second; a move whose horizontal speed exceeds its vertical
            // speed is ignored for stretching.
            if (Math.abs(x) > Math.abs(y))
                break;

            // Movement only accumulates in START once a previous y exists. For example, with
            // dragRatio 1, lastY 100 and the current y 130, stretchOffset grows by 30 and is then
            // clamped to maxStretch.
            if (lastY != -10000 && stretchState == StrechState.START)
            {
                stretchOffset += (ev.getY() - lastY) * dragRatio;

                if (stretchOffset > maxStretch)
                    stretchOffset = maxStretch;

                if (stretchOffset < 0)
                    stretchOffset = 0;

                if (stretchOffset >= 0)
                {
                    // A new drag cancels any spring-back still running, so the two do not both set
                    // stretchView's height.
                    if (springBackAnim != null)
                    {
                        springBackAnim.cancel();
                        springBackAnim = null;
                    }
                    applyStretch(stretchOffset);

                    android.view.ViewGroup.LayoutParams params = stretchView.getLayoutParams();
                    params.height = (int) (originalHeight + stretchOffset);
                    stretchView.setLayoutParams(params);
                }

                lastY = ev.getY();
            } else if (stretchState == StrechState.FINISH)
            {
                // The three checks run in order on each move, so a downward move of more than 10dp
                // sets START even if an earlier check set INVALID on the same event. lastY starts
                // at that point, so the first 10dp are not added to the stretch.
                if(getScrollY() > DisplayUtils.dpToPx(10, getContext())){
                    stretchState = StrechState.INVALID;
                }
                if(ev.getY() - touchStartY < -DisplayUtils.dpToPx(5, getContext())){
                    stretchState = StrechState.INVALID;
                }
                if (ev.getY() - touchStartY > DisplayUtils.dpToPx(10, getContext()))
                {
                    stretchState = StrechState.START;
                    lastY = ev.getY();
                }
            }
            break;

        case MotionEvent.ACTION_UP: // 拉动状态结束

            // Clearing the markers makes the next gesture start from FINISH with no recorded
            // points.
            stretchState = StrechState.FINISH;
            touchStartY = -10000;
            lastY = -10000;

            // 图片回弹
            springBackAnim = new StretchAnimation(stretchView, stretchView.getWidth(), stretchView.getHeight(),
                    stretchView.getWidth(), originalHeight);
            // A larger dragRatio gives a shorter spring-back: a ratio of 1 gives 200 ms and a
            // ratio of 2 gives 100 ms.
            springBackAnim.setDuration((long) (200f / dragRatio));
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            springBackAnim.setInterpolator(interpolator);
            stretchView.startAnimation(springBackAnim);

            // The end callback reads stretchOffset as the drag left it, because the animation
            // passes its offsets to applyStretch as arguments and never writes the field.
            springBackAnim.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public final void onAnimationStart(Animation animation)
                {
                }

                @Override
                public final void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public final void onAnimationEnd(Animation animation)
                {
                    // 回弹动画结束，清空动画实例
                    springBackAnim = null;
                    // 如果下拉距离超过最大值的4/5，则判断为处于需要刷新状态。
                    if (stretchOffset > maxStretch * 4 / 5)
                    {
                        // With maxStretch 200, an offset above 160 reaches this point. The Loading
                        // check keeps an active refresh from being entered a second time.
                        if (refreshState != RefreshState.Loading)
                        {
                            refreshState = RefreshState.Loading; // 进入刷新状态
                            if (loadingLayout != null)
                            {
                                loadingLayout.setVisibility(View.VISIBLE);
                            }
                            for (Object listener : loadingListeners)
                            {
                            }
                        }
                    }
                    // 拉伸距离变为0
                    stretchOffset = 0;
                }
            });

            //释放velocityTracker
            if (velocityTracker != null)
            {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            break;
        default:
            break;
        }

        // 拖拽状态，屏蔽。
        if (stretchState != StrechState.START)
            return super.onTouchEvent(ev);
        else
            return false;
    }

    /**
     * Each frame it interpolates the target's layout size between the start and target values. It
     * keeps the StretchItems in step by passing the current height minus originalHeight to
     * applyStretch.
     */
    final class StretchAnimation extends Animation
    {
        private float startHeight;
        private float startWidth;
        private float targetHeight;
        private float targetWidth;
        private View target;

        public StretchAnimation(View target, float startWidth, float startHeight, float targetWidth, float targetHeight)
        {
            this.targetHeight = targetHeight;
            this.targetWidth = targetWidth;
            this.startHeight = startHeight;
            this.startWidth = startWidth;
            this.target = target;
        }

        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation t)
        {
            // 每次 draw 之前都会调用到此函数，所以在此函数中实现伸展效果。

            // 老的高度+动画的变化量
            float targetHeight1 = startHeight + (targetHeight - startHeight) * interpolatedTime;
            // For example, a start height of 300, a target of 200 and interpolatedTime 0.5 give
            // 250; with originalHeight 200 the followers receive an offset of 50.
            float targetWidth1 = startWidth + (targetWidth - startWidth) * interpolatedTime;

            android.view.ViewGroup.LayoutParams params = target.getLayoutParams();
            params.height = (int) targetHeight1;
            params.width = (int) targetWidth1;
            target.setLayoutParams(params);

            applyStretch(targetHeight1 - originalHeight);
        }
    }

    /**
     * Scales each item linearly from its base size at offset 0 up to scaleTarget times that size
     * at maxStretch, so maxStretch must be nonzero whenever items exist. For example, maxStretch
     * 200, offset 100 and scaleTarget 1.4 give a ratio of 1.2, so a base height of 100 becomes
     * 120.
     */
    private void applyStretch(float stretchOffset)
    {
        for (StretchItem item : stretchItems) {
            float ratio = stretchOffset / maxStretch;
            ratio = 1 + ratio * (item.scaleTarget - 1);

            View view = item.view;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) (item.baseHeight * ratio);
            params.width = (int) (item.baseWidth * ratio);
            view.setLayoutParams(params);
        }
    }

    /** 跟随拖拽伸展的元素 */
    public static final class StretchItem {
        /** 跟随拖拽伸展的元素View */
        public View view;
        /** 基准高度 */
        public float baseHeight;
        /**
         * applyStretch always scales from these base sizes, never from the view's current size, so
         * repeated calls do not compound.
         */
        public float baseWidth;
        /** 将此元素拖拽到最大高度后的缩放比例。 */
        public float scaleTarget;
    }
}
