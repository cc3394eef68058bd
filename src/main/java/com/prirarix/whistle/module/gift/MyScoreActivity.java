/*
 * Shows the score record as two ScoreListFragment pages, income first and payments second, in a
 * ViewPager switched by a tab layout. Selecting a tab jumps the pager straight to that page. The
 * fragments are created with the activity, and the pager adapter returns those same two instances.
 */
package com.prirarix.whistle.module.gift;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.widget.ScrollableViewPager;
import com.prirarix.whistle.common.widget.SingleSelectLayout;

import java.util.ArrayList;

public class MyScoreActivity extends SwipeBackActivity {
    private SingleSelectLayout tabLayout;

    /**
     * The boolean selects which records the fragment requests: true for income, false for
     * payments.
     */
    private ScoreListFragment incomeFragment = new ScoreListFragment(true);
    private ScoreListFragment paymentFragment = new ScoreListFragment(false);

    private ArrayList<Fragment> fragments;
    ScrollableViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are made again below, so restored ones are not kept.
        super.onCreate(null);
        hideTitleDivider();
        setIphoneTitle(R.string.score_record);
        setContentView(R.layout.activity_my_score_layout);

        viewPager = (ScrollableViewPager) findViewById(R.id.viewpager);
        viewPager.scrollEnabled = false;

        tabLayout = (SingleSelectLayout) findViewById(R.id.rg_parent);
        tabLayout.selectListener = new SingleSelectLayout.OnSelectChangeListener() {
            @Override
            public void onSelectChanged(int checkedPosition, int position) {
                // Passing false turns off smooth scrolling so the page switches at once.
                viewPager.setCurrentItem(checkedPosition, false);
            }
        };
        tabLayout.bindViewPager(viewPager);

        // Filled before setAdapter because getItem and getCount read this list; index 0 is income,
        // which matches setCurrentItem(0) below.
        fragments = new ArrayList<>();
        fragments.add(incomeFragment);
        fragments.add(paymentFragment);
        viewPager.setAdapter(new ScorePagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    final class ScorePagerAdapter extends FragmentPagerAdapter {
        public ScorePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }
    }
}
