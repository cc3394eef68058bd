/*
 * Turns the path or bitmap given to its constructor into a Bitmap, runs a ZXing multi-format
 * decode over its pixels and reports the outcome. handler and callbackHolder are public fields the
 * caller sets before start(); either may stay null, and then that report is skipped. The handler
 * gets decode_succeeded with the Result as obj, or decode_failed with no object; the callback
 * holder's decoder is called only on success, posted to the main looper.
 */
package com.prirarix.whistle.module.qrcode.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.prirarix.whistle.R;
import com.prirarix.whistle.module.browser.view.DecodeCallbackHolder;
import com.prirarix.whistle.module.qrcode.utils.DecodeActivityHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes a code in a still picture, from a file or a bitmap, off the main thread. The result goes
 * to the scan screen's handler (decode_succeeded / decode_failed) and, when found, to the
 * callback holder's decoder on the main thread.
 */
public class DecodeThread extends Thread {
    /**
     * Longest side a file picture is decoded at; larger pictures are sampled down by powers of
     * two.
     */
    private static final int MAX_SIDE = 1024;

    public DecodeActivityHandler handler;
    public DecodeCallbackHolder callbackHolder;
    private String path;
    private Bitmap bitmap;

    public DecodeThread(String path) {
        this.path = path;
    }

    public DecodeThread(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // A bitmap from the constructor wins; the path constructor leaves bitmap null, so the file
        // is loaded instead.
        Bitmap picture = bitmap != null ? bitmap : loadPicture(path);
        // An unreadable file gives a null picture, which counts as a failed decode without running
        // the reader.
        final Result result = picture == null ? null : decode(picture);
        if (handler != null) {
            if (result != null) {
                Message.obtain(handler, R.id.decode_succeeded, result).sendToTarget();
            } else {
                Message.obtain(handler, R.id.decode_failed).sendToTarget();
            }
        }
        if (callbackHolder != null && result != null) {
            // run() is on this worker thread, so the decoder call is posted to the main looper;
            // result is final so the Runnable can read it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbackHolder.decoder.decode(result);
                }
            });
        }
    }

    private static Bitmap loadPicture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        int sampleSize = 1;
        // Integer division halves until the longest side fits: for 3000 x 4000, 4000 and then 2000
        // are too big, 4000 / 4 = 1000 fits, so the sample size is 4.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Second pass decodes the pixels at 1/sampleSize of each side; null when the file can't be
        // decoded.
        return decodeFile(path, options);
    }

    /** Reads the file through a plain stream; null when it can't be read. */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        // try-with-resources closes the stream on the success return and on the IOException path.
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Result decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // One ARGB int per pixel, read row by row with the stride equal to the width.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time looking for a code; CHARACTER_SET tells the reader to take
        // byte-mode text as UTF-8.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // HybridBinarizer turns the luminance of the pixels into black and white;
            // MultiFormatReader then tries each format it supports.
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (Exception e) {
            // A missing code and any other decode error both become null, which run() reports as
            // decode_failed.
            return null;
        }
    }
}
