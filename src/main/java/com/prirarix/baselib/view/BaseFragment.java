/*
 * Fragment base that builds its view tree once and returns the cached tree on later onCreateView
 * calls. On first creation it inflates a tab shell holding a title bar, a content panel and a
 * loading view. It then asks subclass hooks for optional left and right title views and places the
 * createContentView result into the shell's content container. Helpers switch between loading and
 * content, while resume and pause report page and session events to MobclickAgent. onDetach clears
 * the support Fragment's child manager through reflection.
 */
package com.prirarix.baselib.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prirarix.baselib.R;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

public abstract class BaseFragment<V extends BaseView, T extends BasePresenter2<V>> extends BaseMvpFragment<V, T> {
    private static final String TAG = LoadingFragment.class.getSimpleName();

    protected IphoneTitleBar titleBar;
    protected View rootView = null;
    protected View contentView = null;
    protected FrameLayout contentPanel = null;
    public WhistleLoadingView loadingView = null;


    @Override
    public final T getPresenter() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view re-creation, so the shell, the title views and the subclass
        // content are built once per fragment instance.
        if (rootView == null) {
            // Inflated with a null parent, so the shell's root layout params are not resolved
            // against container.
            rootView = inflater.inflate(R.layout.fragment_tab, null);
            titleBar = (IphoneTitleBar) rootView.findViewById(R.id.title_bar);
            contentPanel = (FrameLayout) rootView.findViewById(R.id.content_panel);
            loadingView = (WhistleLoadingView) rootView.findViewById(R.id.anan_loading);
            View leftView = getLeftView();
            if (leftView != null) {
                titleBar.setLeftView(leftView);
            }
            View rightView = getRightView();
            if (rightView != null) {
                titleBar.setRightView(rightView);
            }
            contentView = createContentView(inflater, container);
            // The subclass content gets MATCH_PARENT params in both directions, whatever params
            // its own layout declared.
            contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ((ViewGroup) contentPanel.findViewById(R.id.content_container)).addView(contentView);
        }
        return rootView;
    }

    protected final void setTitle(int titleRes) {
        // Needs onCreateView to have run; before that titleBar is null.
        titleBar.setTitle(titleBar.getContext().getString(titleRes));
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    protected View getLeftView() {
        return null;
    }

    public View getRightView() {
        return null;
    }

    public final void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }

    protected final void hideTitleDivider() {
        (rootView.findViewById(R.id.titie_divider)).setVisibility(View.GONE);
    }

    public final void showContent() {
        // Both loadingView and contentView must exist, so this is only valid after onCreateView.
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }


    public final void setLoadingState(int state) {
        // Before onCreateView loadingView is null and the call does nothing.
        if (loadingView != null) {
            loadingView.setState(state);
        }
    }

    public final void setLoadingListener(WhistleLoadingView.ActionListener l) {
        if (loadingView != null) {
            loadingView.listener = l;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        // Page start and end are keyed by the concrete subclass name, so each subclass is reported
        // as its own page.
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //通过反射重置mChildFragmentManager
        try {
            // The support Fragment creates mChildFragmentManager lazily, so nulling it makes the
            // next getChildFragmentManager call build a new one. If the field cannot be found or
            // set, detach fails with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Set by markReady and cleared by markNotReady; it is public, so callers can read it directly.
     */
    public boolean ready = false;

    public void markReady() {
        ready = true;
    }

    public void markNotReady() {
        ready = false;
    }

    public boolean isReady() {
        return false;
    }
}
