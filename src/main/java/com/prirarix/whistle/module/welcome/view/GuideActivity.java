/*
 * Shows a first-run guide. Each file in the UserGuide assets folder is decoded into a bitmap,
 * wrapped in a GuidePage fragment and shown in a ViewPager. As pages are selected, the last page
 * gets a click listener and other selected pages have theirs cleared. Tapping the last page closes
 * the guide and opens login when the current user is the default user, or the main screen
 * otherwise, passing on the guide's own intent extras. Analytics resume and pause calls bracket
 * the time the page is visible.
 */
package com.prirarix.whistle.module.welcome.view;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.module.login.view.LoginActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：启动页 - 引导页
 */
public class GuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    private final static String TAG = GuideActivity.class.getSimpleName();
    private ViewPager viewPager = null;
    private GuidePagerAdapter pagerAdapter = null;
    private List<GuidePage> pages = new ArrayList<GuidePage>();

    /**
     * 生命周期回调函数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built again from the assets below; restored ones would have no bitmap.
        super.onCreate(null);

        AppLogger.debug(TAG, "onCreate enter");

        setContentView(R.layout.activity_login_guide);

        viewPager = (ViewPager) findViewById(R.id.guide_pager);

        AssetManager assetManager= getAssets();
        try {
            // Page order follows the order list() returns. If an IOException occurs mid-loop, the
            // pages decoded so far are kept, possibly none.
            String[] files = assetManager.list("UserGuide");
            for (int i=0; i<files.length; i++) {
                // Each image is decoded at full size and its bitmap lives as long as its GuidePage
                // in the pages list.
                Bitmap bmp = BitmapFactory.decodeStream(assetManager.open("UserGuide/"+files[i]));
                GuidePage gp = new GuidePage(bmp);
                pages.add(gp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // adapter
        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, so with four pages all four fragments stay created
        // while swiping. With zero pages, ViewPager raises the limit to its minimum of 1.
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 生命周期回调函数
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * 生命周期回调函数
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Only the selected page is touched. With three pages, selecting index 2 attaches the
     * listener; swiping back to index 1 clears page 1's listener, while page 2 keeps its own.
     */
    @Override
    public void onPageSelected(int arg0) {
        if (arg0 == pages.size() - 1) {
            pages.get(arg0).pageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is finished before the next screen starts, so the guide is not
                    // left in the back stack.
                    finish();
                    Intent intent = new Intent();
                    // Copies the extras of the intent that launched the guide, so values passed in
                    // by WelcomeActivity reach login or main.
                    intent.putExtras(getIntent());
                    UserBean user = WhistleApplication.getInstance2().getCurrentUser();
                    // Identity comparison with the shared default user instance, the same test
                    // WelcomeActivity uses to pick login over main.
                    if (user == UserBean.getDefaultUser()) {
                        intent.setClass(GuideActivity.this,LoginActivity.class);
                    } else {
                        intent.setClass(GuideActivity.this,MainActivity.class);
                    }
                    startActivity(intent);

                }
            });
        } else {
            pages.get(arg0).pageView.setOnClickListener(null);
        }
    }

    /**
     * 引导页View pager适配器实现
     */
    private final class GuidePagerAdapter extends FragmentPagerAdapter {

    	public GuidePagerAdapter(FragmentManager fm) {
    		super(fm);
    	}

        /**
         * Returns the prebuilt fragment rather than creating one. FragmentPagerAdapter only calls
         * getItem when no fragment for that position is already held by the fragment manager.
         */
        @Override
        public Fragment getItem(final int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            // The count follows the pages list, so a failed asset listing leaves the pager empty.
            return pages.size();
        }

    }
}
