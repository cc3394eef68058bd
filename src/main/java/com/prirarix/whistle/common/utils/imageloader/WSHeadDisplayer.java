package com.prirarix.whistle.common.utils.imageloader;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Shows a loaded image with rounded corners, first cropped from its centre to the target size
 * when asked to.
 */
public class WSHeadDisplayer implements BitmapDisplayer {
    private final boolean centerCrop;
    private final int roundRadius;
    private final int width;
    private final int height;

    public WSHeadDisplayer(boolean centerCrop, int roundRadius, int width, int height) {
        this.centerCrop = centerCrop;
        this.roundRadius = roundRadius;
        this.width = width;
        this.height = height;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageBitmap(round(bitmap));
    }

    /**
     * Crops (when the target size is known) and rounds the bitmap.
     */
    Bitmap round(Bitmap bitmap) {
        // A zero or negative width or height means the target size is unknown, so the image is
        // only rounded.
        if (centerCrop && width > 0 && height > 0) {
            bitmap = WhistleUtils.centerCropBitmap(bitmap, width, height);
        }
        return WhistleUtils.toRoundCorner(bitmap, roundRadius);
    }
}
