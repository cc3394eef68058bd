/*
 * Shows a swipeable, full-screen guide of image pages, choosing a two-page "mark" set or a
 * three-page "receipt" set from an integer intent extra. The page views are built once in onCreate
 * and kept in a list that the pager adapter adds to and removes from the pager on demand. A
 * page-change listener restyles three indicator dots so the selected page's dot is larger and uses
 * the "pre" shape. The close button ends the activity with no exit animation, and the back key is
 * overridden to do nothing.
 */
package com.prirarix.whistle.module.notice.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.DisplayUtils;

import java.util.ArrayList;

public class NoticeMarkReceiptGuideActivity extends BaseActivity {
    private ViewPager guidePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_send_guide);

        guidePager = (ViewPager) findViewById(R.id.guide_pager);
        Intent data = getIntent();
        // A missing extra defaults to 0, which selects the two-page mark guide; any other value
        // selects the three-page receipt guide.
        int showFlag = data.getIntExtra("key__notice_receipt_guide_flag", 0);
        View firstBanner = findViewById(R.id.banner_first);
        View secondBanner = findViewById(R.id.banner_second);
        View thirdBanner = findViewById(R.id.banner_third);
        final ArrayList<View> guideViews = new ArrayList<View>();
        // With only two pages the third dot can never become selected, so it is hidden rather than
        // left as an unused indicator.
        if (showFlag == 0) {
            thirdBanner.setVisibility(View.GONE);
            guideViews.add(createGuideView(R.drawable.bg_guide_mark_first));
            guideViews.add(createGuideView(R.drawable.bg_guide_mark_second));
        } else {
            guideViews.add(createGuideView(R.drawable.bg_guide_receipt_first));
            guideViews.add(createGuideView(R.drawable.bg_guide_receipt_second));
            guideViews.add(createGuideView(R.drawable.bg_guide_receipt_third));
        }
        guidePager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return guideViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Returns the page view itself as the key, so the identity check in isViewFromObject
            // matches each view to the object returned here.
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(guideViews.get(position));
                return guideViews.get(position);
            }

            // The view is only detached from the pager; it stays in guideViews, so instantiateItem
            // can add the same instance again when the user swipes back.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(guideViews.get(position));
            }
        });
        // Selected dot is 8dp square and unselected is 6dp, both with 3dp left and right margins;
        // DisplayUtils converts these to pixels for this context.
        LinearLayout.LayoutParams activeLayout = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(8.0F, this),
                DisplayUtils.dpToPx(8.0F, this));
        activeLayout.setMargins(DisplayUtils.dpToPx(3.0F, this), 0, DisplayUtils.dpToPx(3.0F, this), 0);
        LinearLayout.LayoutParams unactiveLayout = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(6.0F, this),
                DisplayUtils.dpToPx(6.0F, this));
        unactiveLayout.setMargins(DisplayUtils.dpToPx(3.0F, this), 0, DisplayUtils.dpToPx(3.0F, this), 0);
        // Only onPageSelected reacts; scrolling and scroll-state callbacks are left empty, so dots
        // change once a page settles, not during a drag.
        guidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    firstBanner.setBackgroundResource(R.drawable.shape_guide_banner_pre);
                    firstBanner.setLayoutParams(activeLayout);
                    secondBanner.setBackgroundResource(R.drawable.shape_guide_banner_next);
                    secondBanner.setLayoutParams(unactiveLayout);
                    thirdBanner.setBackgroundResource(R.drawable.shape_guide_banner_next);
                    thirdBanner.setLayoutParams(unactiveLayout);
                } else if (position == 1) {
                    firstBanner.setBackgroundResource(R.drawable.shape_guide_banner_next);
                    firstBanner.setLayoutParams(unactiveLayout);
                    secondBanner.setBackgroundResource(R.drawable.shape_guide_banner_pre);
                    secondBanner.setLayoutParams(activeLayout);
                    thirdBanner.setBackgroundResource(R.drawable.shape_guide_banner_next);
                    thirdBanner.setLayoutParams(unactiveLayout);
                } else {
                    firstBanner.setBackgroundResource(R.drawable.shape_guide_banner_next);
                    firstBanner.setLayoutParams(unactiveLayout);
                    secondBanner.setBackgroundResource(R.drawable.shape_guide_banner_next);
                    secondBanner.setLayoutParams(unactiveLayout);
                    thirdBanner.setBackgroundResource(R.drawable.shape_guide_banner_pre);
                    thirdBanner.setLayoutParams(activeLayout);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guidePager.setVisibility(View.GONE);
                finish();
                // Called right after finish() with 0 and 0 so the activity closes without any exit
                // animation.
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected int getAnimType() {
        return 3;
    }

    /**
     * Empty body swallows the back key, leaving the close button as the way out offered by this
     * screen.
     */
    @Override
    public void onBackPressed() {
    }

    private View createGuideView(int resourceId) {
        // Inflated with a null parent, so each page gets the pager's layout params when
        // instantiateItem adds it. The image view's background, not its source, holds the guide
        // drawable.
        View guideView = getLayoutInflater().from(this).inflate(R.layout.notice_mark_receipt_guide_view, null);
        ((ImageView) guideView.findViewById(R.id.bg)).setBackgroundResource(resourceId);
        return guideView;
    }
}
