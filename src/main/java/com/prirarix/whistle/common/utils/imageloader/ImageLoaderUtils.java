/*
 * Configures the Universal Image Loader singleton and forwards display, pause and resume calls to
 * it. init has to run before any displayImage call, and it installs defaultOptions as the loader's
 * fallback options. The static option sets differ in placeholders, caching and displayer, and
 * callers pick one per kind of image. getRoundedDrawable does not use the loader: it decodes a
 * bundled resource on the calling thread and rounds it with WSHeadDisplayer.
 */
package com.prirarix.whistle.common.utils.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * Sets up the image loader and holds the display options the screens share: plain images, round
 * user heads (cached, or fresh for a head just cropped on this device), app icons and notice
 * images.
 */
public final class ImageLoaderUtils {

    /**
     * There are no placeholders, so a view keeps what it showed until the image arrives; EXIF
     * orientation is applied when decoding.
     */
    public static final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

    /**
     * One default head drawable stands in while loading, for an empty URI and on failure, and
     * CircleBitmapDisplayer draws the result as a circle.
     */
    public static final DisplayImageOptions headOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.custom_head_bg_default)
            .showImageForEmptyUri(R.drawable.custom_head_bg_default)
            .showImageOnFail(R.drawable.custom_head_bg_default)
            .cacheInMemory(true).cacheOnDisk(true).displayer(new CircleBitmapDisplayer()).build();

    /**
     * For a local head file that may have just been rewritten: nothing is cached.
     */
    public static final DisplayImageOptions localHeadOptions = new DisplayImageOptions.Builder()
            .cloneFrom(headOptions).cacheInMemory(false).cacheOnDisk(false).build();

    /**
     * App icons fall back to the generic app drawable in all three cases and are not drawn as
     * circles.
     */
    public static final DisplayImageOptions appIconOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.app_def)
            .showImageForEmptyUri(R.drawable.app_def)
            .showImageOnFail(R.drawable.app_def)
            .cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * Like defaultOptions, EXIF orientation is applied, but notice images get their own
     * placeholder in all three cases.
     */
    public static final DisplayImageOptions noticeImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.notice_img_default)
            .showImageForEmptyUri(R.drawable.notice_img_default)
            .showImageOnFail(R.drawable.notice_img_default)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

    private ImageLoaderUtils() {
    }

    public static void init(Context context) {
        // Loader threads run two steps below normal priority so that decoding yields to the UI
        // thread. Each URI is kept in memory at one size only, the disk cache is capped at 50 MB
        // (50 * 1024 * 1024 bytes), and LIFO order loads the most recently requested images first,
        // such as rows just scrolled into view.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static void displayImage(ImageView imageView, String uri) {
        ImageLoader.getInstance().displayImage(uri, imageView, defaultOptions);
    }

    public static void displayImage(ImageView imageView, String uri, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    public static void displayImage(ImageView imageView, String uri, DisplayImageOptions options,
                                    ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
    }

    /**
     * Stops starting new loads, e.g. while a list is flung.
     */
    public static void pause() {
        ImageLoader.getInstance().pause();
    }

    /**
     * Tasks that were held back by pause wait until this call, so each pause needs a matching
     * resume.
     */
    public static void resume() {
        ImageLoader.getInstance().resume();
    }

    /**
     * The drawable resource cropped from its centre to width x height (when both are set) and
     * given rounded corners.
     */
    public static Drawable getRoundedDrawable(int resId, int width, int height, int radiusX, int radiusY) {
        // Decoding happens synchronously here, so a large resource costs time on the calling
        // thread.
        Resources res = WhistleApplication.getInstance2().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        // decodeResource returns null for resources that are not bitmaps, such as XML drawables;
        // those are returned without rounding.
        if (bitmap == null) {
            return res.getDrawable(resId);
        }
        // The smaller radius is used, so radiusX 12 and radiusY 8 round with 8; a width or height
        // of 0 or less skips the crop.
        return new BitmapDrawable(res, new WSHeadDisplayer(true, Math.min(radiusX, radiusY), width, height).round(bitmap));
    }
}
