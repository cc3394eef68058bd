/*
 * Builds Universal Image Loader display options for rounded images. It sets placeholder drawables
 * for an empty URI, for loading and for failure, and each comes from a resource id or a preset
 * drawable. The constructor gives all three placeholders the same resource id. imageWidth and
 * imageHeight are public and must be set before buildOptions, because both the rounded
 * placeholders and the WSHeadDisplayer read them at build time.
 */
package com.prirarix.whistle.common.utils.imageloader;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.prirarix.whistle.common.app.WhistleApplication;

public final class RoundedImageOptions {
    private Drawable emptyUriDrawable;
    private int emptyUriResId;
    private Drawable loadingDrawable;
    private int loadingResId;
    private Drawable failDrawable;
    private int failResId;

    private int roundRadius;
    public int imageWidth;
    public int imageHeight;
    /**
     * When true, placeholders come from ImageLoaderUtils.getRoundedDrawable using the current size
     * and radius; when false, they are loaded as plain drawables from application resources.
     */
    private boolean useCustomLoader = true;
    private BitmapDisplayer displayer;

    public RoundedImageOptions(int resDefault, int round) {
        emptyUriResId = resDefault;
        failResId = resDefault;
        loadingResId = resDefault;
        this.roundRadius = round;
    }

    /**
     * A positive id always wins over the preset drawable. With no positive id the preset is
     * returned, or null if there is none. For example, resId 0 with a non-null default returns the
     * default untouched.
     */
    private Drawable resolveDrawable(int resId, Drawable defaultDrawable) {
        Drawable drawable = defaultDrawable;
        if (resId <= 0 && defaultDrawable != null) {
            return drawable; // 没有资源id且有默认图时，直接返回默认图
        }

        if (resId > 0) {
            if (useCustomLoader) {
                drawable = ImageLoaderUtils.getRoundedDrawable(resId,
                        imageWidth, imageHeight, roundRadius, roundRadius);
            } else {
                Resources res = WhistleApplication.getInstance2().getResources();
                drawable = res.getDrawable(resId);
            }
        } else {
            drawable = null;
        }
        return drawable;
    }

    public final DisplayImageOptions buildOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(resolveDrawable(emptyUriResId, emptyUriDrawable)).showImageOnLoading
                (resolveDrawable(loadingResId, loadingDrawable)).cacheInMemory(true).cacheOnDisk(
                        true).showImageOnFail(resolveDrawable(failResId, failDrawable));
        // A caller-supplied displayer takes precedence; the WSHeadDisplayer is only added when a
        // nonzero radius is set and no displayer was given.
        if (roundRadius != 0 && displayer == null) {
            builder.displayer(new WSHeadDisplayer(true, roundRadius, imageWidth, imageHeight));
        }
        if (displayer != null) {
            builder.displayer(displayer);
        }
        return builder.build();
    }
}
