/*
 * Builds its pager pages from an internal copy of the gallery list. setGalleryData replaces that
 * copy and refreshes the adapter; because getItemPosition answers POSITION_NONE, all existing
 * pages are dropped and rebuilt. startCarousel schedules nextPage on a main-thread handler, and
 * nextPage reposts itself on every run, so the loop goes on until its callbacks are removed from
 * carouselHandler.
 */
package com.prirarix.whistle.common.widget.ADBanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirarix.whistle.common.entity.GetCarouselGalleryResultBean;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner of gallery pictures that turns to the next one every few seconds once startCarousel is
 * called; a picture with a link opens it when tapped.
 */
public class ADBannerView extends ViewPager {

    /**
     * Milliseconds between page turns.
     */
    private static final long CAROUSEL_INTERVAL = 4000;
    /**
     * It is bound to the main looper, so page turns run on the UI thread whichever thread calls
     * startCarousel; it is public so the owner can remove its callbacks to stop the loop.
     */
    public final Handler carouselHandler = new Handler(Looper.getMainLooper());
    private final List<GetCarouselGalleryResultBean.GalleryItem> gallery = new ArrayList<>();
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            // With zero or one picture there is nothing to turn to, but the task still reposts
            // itself, so turning starts once more pictures arrive.
            if (gallery.size() > 1) {
                // Wraps from the last page back to the first: with 3 pictures, page 2 goes to (2 +
                // 1) % 3 = 0, animated.
                setCurrentItem((getCurrentItem() + 1) % gallery.size(), true);
            }
            carouselHandler.postDelayed(this, CAROUSEL_INTERVAL);
        }
    };

    public ADBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return gallery.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView itself, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final GetCarouselGalleryResultBean.GalleryItem item = gallery.get(position);
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // No options are passed, so the loader's configured default options apply.
                ImageLoader.getInstance().displayImage(item.getImg_url(), imageView);
                // A picture without a link gets no listener, and tapping it does nothing.
                if (!TextUtils.isEmpty(item.getLink_url())) {
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WhistleUtils.openUrl(getContext(), item.getLink_url());
                        }
                    });
                }
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
    }

    public void setGalleryData(List<GetCarouselGalleryResultBean.GalleryItem> items) {
        gallery.clear();
        if (items != null) {
            gallery.addAll(items);
        }
        getAdapter().notifyDataSetChanged();
    }

    /**
     * (Re)starts turning the pages; the caller stops it by clearing carouselHandler.
     */
    public void startCarousel() {
        // Removing first keeps a repeated call from running two loops at once, which would turn
        // the pages twice as often.
        carouselHandler.removeCallbacks(nextPage);
        carouselHandler.postDelayed(nextPage, CAROUSEL_INTERVAL);
    }
}
