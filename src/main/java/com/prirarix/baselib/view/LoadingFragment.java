/*
 * Base fragment that puts a content view built by a subclass inside a shared layout that also
 * holds a WhistleLoadingView, and reports page start and end to MobclickAgent. onCreateView
 * inflates R.layout.fragment_base only while rootView is null, so later calls return the same tree
 * and initView runs once per fragment instance. Subclasses build their content in
 * createContentView, drive the loading view through setLoadingProgress and setLoadingListener,
 * then call showContent to hide the loading view and reveal the content. onDetach clears the
 * support Fragment's child fragment manager field by reflection.
 */
package com.prirarix.baselib.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prirarix.baselib.R;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

/**
 * 带加载视图的Fragment基类，内容View由子类创建并放入加载容器中
 */
public abstract class LoadingFragment<V extends BaseView, T extends BasePresenter<V>> extends BaseMvpFragment<V, T> {

    private static final String TAG = LoadingFragment.class.getSimpleName();
    protected View rootView = null;
    protected View contentView = null;
    protected FrameLayout loadingContainer = null;
    /**
     * Null until the first onCreateView; setLoadingProgress and setLoadingListener check for null,
     * but showContent does not.
     */
    public WhistleLoadingView loadingView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView is kept between calls, so a repeated onCreateView skips inflation and returns
        // the views built the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_base, null);
            loadingContainer = (FrameLayout) rootView.findViewById(R.id.loading_view);
            loadingView = (WhistleLoadingView) rootView.findViewById(R.id.anan_loading);
            // The subclass view is created before it is attached, and gets the container passed to
            // onCreateView.
            contentView = createContentView(inflater, container);
            ViewGroup contentContainer = (ViewGroup) loadingContainer.findViewById(R.id
                    .content_container);
            contentContainer.addView(contentView);

            initView();

        }

        return rootView;
    }

    /**
     * 需要重写的获取contentView的方法
     */
    public abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    /**
     * 在contentView创建之后调用。<br>
     * <strong>只有在rootView创建时调用</strong>
     */
    public void initView() {

    }

    /**
     * Must only be called after onCreateView, since it uses loadingView and contentView with no
     * null check.
     */
    public final void showContent() {
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    public final void setLoadingProgress(int value) {
        if (loadingView != null)
            loadingView.setState(value);
    }

    /**
     * 设置LoadingView的交互监听
     */
    public final void setLoadingListener(WhistleLoadingView.ActionListener listener) {
        if (loadingView != null)
            loadingView.listener = listener;
    }

    /**
     * 获取title，若不重写返回空""串
     */

    public String getTitle(Context context) {
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page name is the runtime subclass's simple name, so each subclass is reported as its
        // own page; onPageStart here pairs with onPageEnd in onPause.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(context);
    }

    @Override
    public T getPresenter() {
        // Always returns null, whatever the type parameter T.
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // 通过反射将 mChildFragmentManager 设置为null

        try {
            // Looks up the private field on the support Fragment class; if it is absent or not
            // accessible, the checked exception is rethrown as RuntimeException and detaching
            // fails.
            Field anFieldName = Fragment.class.getDeclaredField("mChildFragmentManager");
            anFieldName.setAccessible(true);
            anFieldName.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);

        }
    }


}
