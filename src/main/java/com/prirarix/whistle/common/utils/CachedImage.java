package com.prirarix.whistle.common.utils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image the image loader already holds on disk, with its bytes.
 */
public class CachedImage {
    public final byte[] data;

    private CachedImage(byte[] data) {
        this.data = data;
    }

    /**
     * The image of the URL from the image loader's disk cache, or null when it is not there.
     */
    public static CachedImage get(String url) {
        File file = ImageLoader.getInstance().getDiskCache().get(url);
        // A missing entry, or a path that is no plain file, returns null.
        if (file == null || !file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int offset = 0;
            int read;
            // A single read may return fewer bytes than asked, so reading goes on until the array
            // is full or the stream ends.
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return new CachedImage(data);
        } catch (IOException e) {
            // A read error returns null, the same as an image that is not cached.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
