/*
 * Prepares an image file by re-encoding it on a worker thread, lowering its resolution and quality
 * until it fits a size limit, in a format picked from the file's first two bytes. compressImage
 * reads those bytes and then either reports the original path at once or hands off to
 * compressAsync. compressAsync decodes a downsampled bitmap and passes it to compressBitmap, which
 * writes to destFileName through createFile. Callbacks raised on the worker thread are posted to
 * the application's main handler; those raised in compressImage itself run on the caller's thread.
 */
package com.prirarix.whistle.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prirarix.whistle.common.app.WhistleApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageCompressor {
    /**
     * The size limit in bytes (200 KiB) that compressBitmap aims for before it stops lowering the
     * quality.
     */
    private static long maxFileSize = 204800;

    public interface CompressCallback {
        void onError(Throwable th);

        void onSuccess(String str);
    }

    public static void compressImage(WhistleApplication whistleApplication, String path, String destFileName, CompressCallback callback) {
        try {
            FileInputStream fis = new FileInputStream(path);
            byte[] b = new byte[2];
            int len = fis.read(b);
            fis.close();
            if (len != -1) {
                // The first two bytes, written as decimal numbers, identify the image type
                String typeCode = "";
                // Each byte is masked to 0..255 and appended as decimal text, so bytes 1 and 23
                // give "123". That text is parsed back to an int for the checks below.
                for (int i = 0; i < 2; i++) {
                    typeCode = typeCode + Integer.toString(b[i] & 255);
                }
                int fileType = Integer.valueOf(typeCode).intValue();
                if (fileType == 7173) {
                    // This type is returned unchanged and synchronously, and destFileName is not
                    // written.
                    callback.onSuccess(path);
                } else if (fileType == 8273) {
                    compressAsync(whistleApplication, path, destFileName, Bitmap.CompressFormat.WEBP, callback);
                } else if (fileType == 13780 || fileType == 6677) {
                    compressAsync(whistleApplication, path, destFileName, Bitmap.CompressFormat.PNG, callback);
                } else {
                    // Any other leading bytes are re-encoded as JPEG.
                    compressAsync(whistleApplication, path, destFileName, Bitmap.CompressFormat.JPEG, callback);
                }
            } else {
                // read returns -1 only for an empty file. A one-byte file leaves the second byte
                // at 0 and still goes through the type checks.
                callback.onError(new FileNotFoundException("file length < 2"));
            }
        } catch (FileNotFoundException e) {
            callback.onError(e);
        } catch (IOException e2) {
            callback.onError(e2);
        }
    }

    private static void compressAsync(WhistleApplication whistleApplication, String path, String destFileName, Bitmap.CompressFormat format, CompressCallback callback) {
        final WhistleApplication whistleApplication2 = whistleApplication;
        final String str = path;
        final String str2 = destFileName;
        final Bitmap.CompressFormat compressFormat = format;
        final CompressCallback compressCallback = callback;
        new Thread() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    BitmapFactory.Options tempOpt = new BitmapFactory.Options();
                    tempOpt.inSampleSize = 1;
                    // This first decode reads only the dimensions, without allocating pixels.
                    tempOpt.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(new FileInputStream(str), null, tempOpt);
                    int w = tempOpt.outWidth;
                    int h = tempOpt.outHeight;
                    int scale = 1;
                    // Landscape or square images are scaled by their height against 1920, portrait
                    // ones by their width against 1080, rounding up. For example, 4000x3000 gives
                    // ceil(3000/1920) = 2, 3000x4000 gives ceil(3000/1080) = 3, and 1000x1500
                    // stays at 1.
                    if (w >= h) {
                        if (h >= 1920) {
                            scale = (int) Math.ceil((double) (((float) h) / 1920.0f));
                        }
                    } else if (w >= 1080) {
                        scale = (int) Math.ceil((double) (((float) w) / 1080.0f));
                    }
                    options.inSampleSize = scale;
                    final Bitmap bitmap = BitmapFactory.decodeFile(str, options);
                    // Encoding starts at quality 80. compressBitmap runs on this worker thread and
                    // posts its own outcome.
                    ImageCompressor.compressBitmap(whistleApplication2, bitmap, str2, compressFormat, 80, compressCallback);
                } catch (Throwable e) {
                    whistleApplication2.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            compressCallback.onError(e);
                        }
                    });
                }
            }
        }.start();
    }

    private static void compressBitmap(final WhistleApplication whistleApplication, final Bitmap bitmap, final String destFile, Bitmap.CompressFormat format, int quality, final CompressCallback callback) {
        File file = createFile(destFile);
        if (file == null) {
            whistleApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new IOException("create dest file failed"));
                }
            });
            return;
        }
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // When decoding failed the bitmap is null, so this call throws and the catch below
            // posts the error.
            bitmap.compress(format, quality, fos);
            // Lower the quality step by step until the file is small enough or quality 60 is reached
            if (file.length() >= maxFileSize && quality != 60) {
                compressBitmap(whistleApplication, bitmap, destFile, format, quality - 10, callback);
            } else {
                whistleApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(destFile);
                    }
                });
            }
        } catch (final Exception e3) {
            whistleApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e3);
                }
            });
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e4) {
                }
            }
        }
    }

    /**
     * Returns an empty file at filePath. It deletes any existing file and creates missing parent
     * folders. It returns null when the path is null or creation throws.
     */
    private static File createFile(String filePath) {
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        try {
            if (file.exists()) {
                file.delete();
            } else {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }
            file.createNewFile();
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
