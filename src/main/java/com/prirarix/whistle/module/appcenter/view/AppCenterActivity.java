/*
 * Hosts the app center screen: it inflates a layout whose fragment container holds an
 * AppCenterFragment, styles the status bar and builds the title bar with a back button and a
 * search button. User actions reach that fragment from here: loading-view retry and empty clicks
 * refresh its list, the search button opens its search panel, and back presses let it close search
 * first. Destroying the screen sends a broadcast.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.StatusBarUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

public class AppCenterActivity extends SwipeBackActivity {

    private AppCenterFragment mFragment;
    /**
     * Both loading-view actions do the same thing. They reload the list the fragment showed last.
     * mFragment must already be set, which onCreate does before it registers this listener.
     */
    private WhistleLoadingView.ActionListener loadingViewListener = new WhistleLoadingView.ActionListener() {

        @Override
        public void onRetryClick() {
            mFragment.refreshFragment();
        }

        @Override
        public void onEmptyClick(View v) {
            mFragment.refreshFragment();
        }
    };

    @Override
    protected void setStatusBar() { // DO NOTHING
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleDivider();
        setIphoneTitle("应用大厅");

        setHideIMEWithoutEt(true);

        // The window flag is set on the content view before the layout is attached. The status-bar
        // handling below depends on that window layout.
        DisplayUtils.getContentView(this).setFitsSystemWindows(true);
        setContentView(R.layout.activity_service_center);

        // From API 23 the status bar gets the light (dark-icon) style. Older versions cannot use
        // that flag, so the bar is given a solid colour instead, passing 178 as the last argument.
        if (23 <= Build.VERSION.SDK_INT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.app_statusbar_bg_color), 178);
        }

        // This lookup only works after setContentView, because the fragment is declared in the
        // inflated layout. Without it, every mFragment call in this class would throw.
        mFragment = (AppCenterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        setLoadingViewListener(loadingViewListener);
    }

    @Override
    protected View createLeftView() {
        View backBtn = generateDefaultLeftView();
        backBtn.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                finish();
            }
        });

        return backBtn;
    }

    @Override
    protected View createRightView() {
        View searchBtn = IphoneTitleBar.createIconButton(this, WhistleIconFont.Icon.ico_icon_search);
        int px = DisplayUtils.dpToPx(16.0F, this);
        searchBtn.setPadding(px, 0, px, 0);
        searchBtn.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                // The search panel opens only when WhistleUtils reports a network. Otherwise the
                // click does nothing.
                if (WhistleUtils.isNetworkAvailable((Context) AppCenterActivity.this)) {
                    mFragment.setSearchVisible(true);
                }
            }
        });

        return searchBtn;
    }

    @Override
    public void onBackPressed() {
        // quit() returns true when it has closed the open search panel. Only when nothing was
        // closed does back leave the screen.
        if (!mFragment.quit()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, whatever the user did here, so listeners for this action hear
        // about each exit from the screen.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_service_manager_edit");
    }
}
