package com.prirarix.whistle.common.utils;

import android.graphics.Bitmap;

/**
 * Blurs a picture, e.g. the screen behind a share panel.
 */
public final class StackBlur {
    /**
     * Spread over three passes of box radius 4 (window 9), which together reach 12 pixels.
     */
    private static final int RADIUS = 12;

    private StackBlur() {
    }

    /**
     * A blurred copy of the bitmap: each pixel becomes the weighted mean of the pixels up to 12
     * away, nearer ones weighing more (three box blurs in a row in each direction).
     */
    public static Bitmap blur(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        int boxRadius = RADIUS / 3;
        // Each pass goes horizontally from pixels into buffer, then vertically back, so the result
        // ends up in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, boxRadius, true);
            boxBlur(buffer, pixels, width, height, boxRadius, false);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box blur along rows (horizontal) or columns, from src into dst, clamping at the edges.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            // The first window is summed with pixels clamped at the edges, so edge pixels count
            // more than once.
            for (int i = -radius; i <= radius; i++) {
                int p = src[index(line, clamp(i, length), width, horizontal)];
                // >>> for alpha keeps the top byte from turning negative; the sums stay at most
                // 255 * 9 = 2295.
                a += p >>> 24;
                r += p >> 16 & 0xff;
                g += p >> 8 & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] = (a / window) << 24 | (r / window) << 16
                        | (g / window) << 8 | (b / window);
                // The window slides one step: the pixel at i - radius leaves it and the one at i +
                // radius + 1 enters.
                int out = src[index(line, clamp(i - radius, length), width, horizontal)];
                int in = src[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                r += (in >> 16 & 0xff) - (out >> 16 & 0xff);
                g += (in >> 8 & 0xff) - (out >> 8 & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        // Pixels are stored row after row, so a column step is a step of width.
        return horizontal ? line * width + i : i * width + line;
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
