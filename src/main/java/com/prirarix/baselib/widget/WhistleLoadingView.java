/*
 * A FrameLayout overlay that attaches one content view at a time to show loading, empty, failed or
 * service-unavailable content, driven by setState and the integer held in state. Loading with an
 * image is deferred: a runnable is posted to the main handler, and it adds the loading view only
 * if the state is still LOADING 500 ms later, so quick loads never flash it. Moving to another
 * state or calling hide() removes that pending runnable. Taps on the empty and failed views go
 * through StateClickListener to the public ActionListener.
 */
package com.prirarix.baselib.widget;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.prirarix.baselib.BaseApplication;
import com.prirarix.baselib.R;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.FileLogger;

/**
 * Loading, Empty , Failed View
 */

public class WhistleLoadingView extends FrameLayout {
    private static final String logTag = WhistleLoadingView.class.getSimpleName();

    private Context context;
    private Handler handler;
    private LoadingView loadingView;
    public EmptyStateView emptyView;
    private int state = -1;
    private FailedView failedView;
    private boolean delayPending = false;
    private int networkErrorIcon = R.drawable.icon_network_un_connected;
    private int serviceErrorIcon = R.drawable.icon_service_un_connected;

    public interface ActionListener {
        void onRetryClick();
        void onEmptyClick(View view);
    }

    public ActionListener listener;

    public WhistleLoadingView(@NonNull Context context) {
        this(context, null);
    }

    public WhistleLoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhistleLoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // All posting and removal of the delayed loading runnable goes through this
        // application-wide main handler.
        handler = BaseApplication.getInstance().getMainHandler();
        // The three content views are created once and re-added on each state change, so settings
        // applied to them persist across states.
        loadingView = new LoadingView(this.context);
        emptyView = new EmptyView(this.context);
        failedView = new FailedView(this.context);

        //cos it masks the View below, so need to catch the touch event
        setClickable(true);
    }

    public final void setState(int state2) {

        // A second LOADING request while already loading would post another delayed runnable, so
        // it is dropped.
        if (state2 == StateGroup.LOADING && state == StateGroup.LOADING) {
            FileLogger.debug(logTag,"setState    current state and next is both loading, so ignore this action");
            return;
        }

        // Non-loading states become visible at once; plain LOADING keeps the current visibility
        // until the delayed runnable sets VISIBLE.
        if (state2 != StateGroup.LOADING) {
            super.setVisibility(VISIBLE);
        }

        // When leaving LOADING before its 500 ms delay ends, the pending runnable is cancelled.
        if (state2 != StateGroup.LOADING && state == StateGroup.LOADING && delayPending) {
            FileLogger.debug(logTag,"setState    current state is loading, and is waiting for 500ms to run. but the next state is " + state2 + ", so remove the delayed runnable");
            handler.removeCallbacks(delayedShowRunnable);
            delayPending = false;
        }

        state = state2;


        switch (state) {
            case StateGroup.EMPTY:
                clearChildViews();
                emptyView.setClickListener(new StateClickListener(StateGroup.EMPTY));
                addView((View) emptyView);
                break;

            case StateGroup.FAILED:
            // FAILED_WITHOUT_IMAGE is built exactly like FAILED, with the network-error icon, and
            // its clicks are reported under the FAILED kind.
            case StateGroup.FAILED_WITHOUT_IMAGE:
                clearChildViews();
                failedView.setClickListener(new StateClickListener(StateGroup.FAILED));
                failedView.setIcon(networkErrorIcon);
                failedView.setMessage(context.getResources().getString(R.string.network_not_available));
                failedView.setRetryText(context.getResources().getString(R.string.retry_again));
                addView(failedView);
                break;

            case StateGroup.LOADING:
                showLoadingView(false);
                break;

            case StateGroup.LOADING_WITHOUT_IMAGE:
                showLoadingView(true);
                break;

            case StateGroup.SERVICE_UNAVAILABLE:
                clearChildViews();
                if (failedView == null) {
                    failedView = new FailedView(context);
                }
                // Reuses failedView and overwrites the icon, message, retry text and click
                // listener that the FAILED case set.
                failedView.setIcon(serviceErrorIcon);
                failedView.setMessage(context.getResources().getString(R.string.service_unavailable_wording));
                failedView.setRetryText(context.getResources().getString(R.string.retry_once));
                failedView.setClickListener(new StateClickListener(StateGroup.SERVICE_UNAVAILABLE));
                addView(failedView);
                break;

            // Makes the view visible but neither clears nor adds children, so any child already
            // attached stays on screen.
            case StateGroup.SHOW_NOTHING:

                break;
        }
    }

    private void clearChildViews() {
        if (getChildCount() > 0) {
            removeAllViews();
        }
    }

    private void showLoadingView(boolean withoutIcon) {
        clearChildViews();
        // Without an icon the loading view is added at once; otherwise it is deferred by 500 ms,
        // and delayPending records that the runnable is posted.
        if (withoutIcon) {
            addView(loadingView);
        } else {
            delayPending = true;
            handler.postDelayed(delayedShowRunnable, 500);
        }
    }


    /**
     * Clears delayPending first, then shows and adds the loading view only if state is still
     * LOADING; for example, setState(LOADING) followed by setState(EMPTY) 200 ms later removes
     * this runnable before it runs, so the loading view never appears.
     */
    private Runnable delayedShowRunnable = new Runnable() {
        @Override
        public void run() {
            delayPending = false;
            if (getVisibility() != VISIBLE || loadingView != null) {
                if (state == StateGroup.LOADING) {
                    FileLogger.debug(logTag,"show loading view before 500 ms");
                    WhistleLoadingView.super.setVisibility(VISIBLE);
                    addView(loadingView);
                }
            }
        }
    };

    /**
     * Removes any pending delayed loading, removes the content, hides the view and resets state to
     * SHOW_NOTHING, so a later setState(LOADING) is not dropped as a duplicate.
     */
    public final void hide() {
        if (delayPending) {
            handler.removeCallbacks(delayedShowRunnable);
            delayPending = false;
        }
        clearChildViews();
        super.setVisibility(GONE);
        state = StateGroup.SHOW_NOTHING;
    }

    /**
     * VISIBLE shows the loading view at once, without the 500 ms delay, and turns SHOW_NOTHING
     * into LOADING; any other value goes through hide(), so INVISIBLE behaves like GONE. Internal
     * code calls super.setVisibility to skip this path.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (state == StateGroup.SHOW_NOTHING) {
                state = StateGroup.LOADING;
            }

            super.setVisibility(VISIBLE);
            showLoadingView(true);

        } else {
            hide();
        }
    }

    /**
     * Receives clicks through ContinuousClickListener's onContinuousClick; kind records which
     * state's view it belongs to and picks the ActionListener callback, which is skipped while
     * listener is null.
     */
    private final class StateClickListener extends ContinuousClickListener {
        private int kind;

        public StateClickListener(int kind) {
            this.kind = kind;
        }

        @Override
        public void onContinuousClick(View view) {
            switch (kind) {
                case StateGroup.EMPTY:
                    if (listener != null) {
                        listener.onEmptyClick(view);
                    }
                    break;

                case StateGroup.FAILED:
                case StateGroup.FAILED_WITHOUT_IMAGE:
                case StateGroup.SERVICE_UNAVAILABLE:
                    if (listener != null) {
                        listener.onRetryClick();
                    }
                    break;
            }
        }
    }

    /**
     * EMPTY is 0, and SHOW_NOTHING is -1, the initial value of state.
     */
    private static final class StateGroup {
        public static final int LOADING = 1;

        public static final int LOADING_WITHOUT_IMAGE = 3;

        public static final int EMPTY = 0;

        public static final int FAILED = 2;

        public static final int FAILED_WITHOUT_IMAGE = 4;

        public static final int SERVICE_UNAVAILABLE = 5;

        public static final int SHOW_NOTHING = -1;
    }

    public final void setEmptyIcon(@DrawableRes int drawableId) {
        emptyView.setIcon(drawableId);
    }

    /**
     * sets the title of the empty view from a string resource
     * @param titleId resource id
     */
    public final void setEmptyTitle(@StringRes int titleId) {
        emptyView.setTitle(titleId);
    }

    /**
     * sets the message of the empty view from a string resource
     * @param messageId resource id
     */
    public final void setEmptyMessage(@StringRes int messageId) {
        emptyView.setMessage(messageId);
    }

    /**
     * Calls the empty view's own show(); it neither changes state nor attaches the view.
     */
    public final void showEmptyView() {
        emptyView.show();
    }

    /**
     * Hides only the failed view's image; state is unchanged.
     */
    public final void hideFailedImage() {
        failedView.imageView.setVisibility(GONE);
    }
}
