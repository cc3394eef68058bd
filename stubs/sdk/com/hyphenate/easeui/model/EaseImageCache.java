// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.model;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded chat images, keyed by path, holding at most an eighth of the heap.
 */
public class EaseImageCache {
    private static final EaseImageCache instance = new EaseImageCache();

    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    public static EaseImageCache getInstance() {
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
