/*
 * Hosts two MyGiftsFragment pages, received gifts (true) and sent gifts (false), in a ViewPager
 * that is switched through a tab layout and MyGiftsTabListener. The activity listens for gift send
 * and receive broadcasts and refreshes the matching page. It registers the receiver in onCreate
 * and unregisters it in onDestroy.
 */
package com.prirarix.whistle.module.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.widget.ScrollableViewPager;
import com.prirarix.whistle.common.widget.SingleSelectLayout;

import java.util.ArrayList;

public class MyGiftsActivity extends SwipeBackActivity {
    private SingleSelectLayout tabLayout;

    /**
     * Created with the activity, so the receiver can call refresh on them directly; the pager
     * adapter hands out these same instances.
     */
    private MyGiftsFragment receivedGiftsFragment = new MyGiftsFragment(true);
    private MyGiftsFragment sentGiftsFragment = new MyGiftsFragment(false);

    private ArrayList<Fragment> fragments;
    /**
     * Package-visible so MyGiftsTabListener can change the page.
     */
    ScrollableViewPager viewPager;

    private BroadcastReceiver sendGiftReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("com.prirarix.whistle.action_send_gift_succeed".equals(intent.getAction())) {
                // A sent gift changes only the sent list and a new gift only the received one, so
                // each broadcast refreshes just its own page.
                sentGiftsFragment.refresh(false);
            } else if ("com.prirarix.whistle.action_receive_new_gift".equals(intent.getAction())) {
                receivedGiftsFragment.refresh(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are made again below, so restored ones are not kept.
        super.onCreate(null);
        hideTitleDivider();
        setIphoneTitle(R.string.my_gifts);
        setContentView(R.layout.activity_my_gifts_layout);

        viewPager = (ScrollableViewPager) findViewById(R.id.viewpager);
        viewPager.scrollEnabled = false;
        tabLayout = (SingleSelectLayout) findViewById(R.id.rg_parent);
        // The separate listener class needs this activity to reach viewPager.
        tabLayout.selectListener = new MyGiftsTabListener(this);
        tabLayout.bindViewPager(viewPager);

        // Filled before the adapter is set because getItem and getCount read this list.
        fragments = new ArrayList<>();
        fragments.add(receivedGiftsFragment);
        fragments.add(sentGiftsFragment);
        viewPager.setAdapter(new GiftsPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);

        BroadcastUtils.registerReceiver(sendGiftReceiver, "com.prirarix.whistle.action_send_gift_succeed",
                "com.prirarix.whistle.action_receive_new_gift");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastUtils.unregisterReceiver(sendGiftReceiver);
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    final class GiftsPagerAdapter extends FragmentPagerAdapter {
        public GiftsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for pages not already in the fragment manager,
            // so position 0 maps to the received instance and 1 to the sent one.
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }
    }
}
