// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hyphenate.easeui.controller.EaseUI;

import java.io.File;

/**
 * Image helpers of the chat UI kit. Chat images live in the "image" folder of the app's files.
 */
public class EaseImageUtils {

    public static String getImagePath(String fileName) {
        File dir = new File(EaseUI.getInstance().getContext().getFilesDir(), "image");
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * @return where the thumbnail of the image is kept: its name with a "th" prefix
     */
    public static String getThumbnailImagePath(String imagePath) {
        return getImagePath("th" + new File(imagePath).getName());
    }

    /**
     * Decodes the image scaled down by a power of two so it still covers width x height.
     *
     * @return the bitmap, or null when the file can't be decoded
     */
    public static Bitmap decodeScaleImage(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(imagePath, options);
    }
}
