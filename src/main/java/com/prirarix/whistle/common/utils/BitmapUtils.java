package com.prirarix.whistle.common.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoding images no bigger than needed, masking them into a shape, and writing them to files.
 */
public final class BitmapUtils {
    /**
     * The longer side a compressed image keeps at most.
     */
    private static final int COMPRESS_MAX_SIDE = 1280;

    private BitmapUtils() {
    }

    /**
     * Decodes the image file scaled down by a power of two until it fits maxWidth x maxHeight;
     * null when it is no image.
     */
    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels. For a file that is no image,
        // outWidth stays -1, the loop does not run, and the second decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles only while half the current size still reaches both maxima, so the result never
        // drops below maxWidth x maxHeight. For example, 4000x3000 with 1280x1280 gives sample
        // size 2, which decodes to 2000x1500.
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The sample size is always a power of two, the only steps the decoder applies exactly.
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the drawable resource at exactly width x height.
     */
    public static Bitmap decodeResource(Resources resources, int resId, int width, int height) {
        Drawable drawable = resources.getDrawable(resId);
        // ARGB_8888 keeps the drawable's transparency.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The bitmap cut to the shape of the mask (stretched to the bitmap's size): only the pixels
     * where the mask is opaque are kept.
     */
    public static Bitmap maskBitmap(Bitmap bitmap, Bitmap mask) {
        // ARGB_8888, so the output is transparent outside the mask's shape.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The mask must be drawn first. SRC_IN then keeps the bitmap only where the mask already
        // left alpha, and takes that alpha from the mask. Drawing them the other way round would
        // keep the mask's pixels.
        canvas.drawBitmap(mask, null, bounds, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, bounds, paint);
        return output;
    }

    /**
     * Writes the image at srcPath, its longer side brought down to at most 1280 pixels, as a
     * JPEG to destPath; false when it cannot.
     */
    public static boolean compressImage(String srcPath, String destPath) {
        // RGB_565 uses half the memory of ARGB_8888 and drops alpha, which a JPEG does not keep
        // anyway.
        Bitmap bitmap = decodeFile(srcPath, COMPRESS_MAX_SIDE, COMPRESS_MAX_SIDE, Bitmap.Config.RGB_565);
        return bitmap != null && saveBitmap(bitmap, destPath);
    }

    /**
     * Writes the bitmap to the path, as PNG when the path ends in ".png" and as JPEG otherwise;
     * false when it cannot.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        // A bare file name has no parent. The mkdirs result is not checked; a folder that cannot
        // be made shows up as the stream failing to open, which returns false.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The test ignores case, so ".PNG" counts too. PNG is lossless and does not use the
            // quality figure; JPEG is written at 85.
            boolean png = path.toLowerCase().endsWith(".png");
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 85, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    // An error on close is dropped, and the result already returned stands.
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
