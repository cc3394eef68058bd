/*
 * Shows an app's details and its comments as two pages of a non-swipeable pager, switched by a
 * header selector. Selections are counted as statistics events unless the screen was opened from a
 * system message, in which case it opens on the comments page. Retry on the loading view reloads
 * both pages. A broadcast naming the same app id closes the screen unless it is the top activity.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.ScrollableViewPager;
import com.prirarix.whistle.common.widget.SingleSelectLayout;

import java.util.ArrayList;

public class AppDetailActivity extends SwipeBackActivity {

    String appId;
    private SingleSelectLayout headSelector;

    private AppDetailFragment infoFragment = new AppDetailFragment();
    private AppCommentFragment commentFragment = new AppCommentFragment();
    ScrollableViewPager viewPager;

    boolean fromSysMsg = false;
    private ArrayList<Fragment> pages;
    private ImageView subscribeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_detail_and_comment);
        viewPager = (ScrollableViewPager) findViewById(R.id.fragment_container);
        // Swiping is turned off, so pages change only through headSelector after bindViewPager.
        viewPager.scrollEnabled = false;

        headSelector = (SingleSelectLayout) findViewById(R.id.head_view_group);
        headSelector.selectListener = new SingleSelectLayout.OnSelectChangeListener() {
            @Override
            public void onSelectChanged(int newIndex, int oldIndex) {
                // fromSysMsg is set once in onCreate and never cleared. For a screen opened from a
                // system message, no selection is counted, including the automatic jump to
                // comments below.
                if (!fromSysMsg) {
                    if (newIndex == 0) {
                        StatisticsUtils.onCountEvent(AppDetailActivity.this, "084", StatisticsUtils.buildDomainParams());
                    } else {
                        StatisticsUtils.onCountEvent(AppDetailActivity.this, "085", StatisticsUtils.buildDomainParams());
                    }
                }
            }
        };

        headSelector.bindViewPager(viewPager);
        BroadcastUtils.registerReceiver(disableReceiver, "com.prirarix.whistle.action_receive_app_disable");
        pages = new ArrayList<Fragment>();
        pages.add(infoFragment);
        pages.add(commentFragment);

        viewPager.setAdapter(new DetailPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
        setIphoneTitle(R.string.app_detail);

        // Read before setCurrentIndex, so that jump already sees the flag and skips the statistics
        // count.
        fromSysMsg = getIntent().getBooleanExtra("KEY_FROM_SYS_MSG", false);
        if (fromSysMsg) {
            headSelector.setCurrentIndex(1, true);
        }
        setLoadingViewListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {
                if (WhistleUtils.checkNetwork(AppDetailActivity.this, getAnanLoadingView())) {
                    infoFragment.loadAppDetail(true);
                    commentFragment.loadComments(true);
                }
            }

            @Override
            public void onEmptyClick(View v) {
            }
        });


    }

    /**
     * Both pages are kept in pages, and getItem hands them out in order: detail at position 0,
     * comments at 1.
     */
    final class DetailPagerAdapter extends FragmentPagerAdapter {
        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can return an instance the FragmentManager restored instead of
            // calling getItem. The list and both fields are replaced with the attached instance,
            // so retry calls reach the fragments actually on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages.set(position, fragment);
            if (position == 0) {
                infoFragment = (AppDetailFragment) fragment;
            } else {
                commentFragment = (AppCommentFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    @Override
    protected View createRightView() {
        subscribeView = new ImageView(this);
        IconicsDrawable subIcon = new IconicsDrawable(this)
                .icon(WhistleIconFont.Icon.ico_app_subscribe)
                .sizeDp(16)
                .color(getResources().getColorStateList(R.color.app_theme_color));

        subscribeView.setImageDrawable(subIcon);
        int px = UiUtils.dpToPx(this, 16.0F);
        // The subscribe icon gets 32dp of left padding and 16dp on the right. It is created
        // hidden, and nothing here shows it.
        subscribeView.setPadding(px * 2, 0, px, 0);
        subscribeView.setVisibility(View.GONE);
        return subscribeView;
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    private BroadcastReceiver disableReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent data) {
            // The screen closes only when it is not the top activity according to CommonUtils and
            // the broadcast's "data" extra equals a non-empty appId.
            if (data.getAction().equals("com.prirarix.whistle.action_receive_app_disable")
                    && !CommonUtils.isTopActivity(AppDetailActivity.this, AppDetailActivity.class.getName())) {
                String appIds = data.getStringExtra("data");
                if (!TextUtils.isEmpty(appId) && appId.equals(appIds)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is unregistered here, pairing the two registry
        // calls.
        BroadcastUtils.unregisterReceiver(disableReceiver);
    }

}
