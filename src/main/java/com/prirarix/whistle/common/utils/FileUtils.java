package com.prirarix.whistle.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.module.browser.view.FilePreviewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Files of the app: sizes, types and icons, hashing, chunked reads, opening and sharing, and
 * saving downloaded or drawn images.
 */
public final class FileUtils {
    /**
     * The size of one chunk of a chunked upload.
     */
    private static final int BLOB_SIZE = 256 * 1024;

    /**
     * Callbacks of getRemoteFileLength are posted here, onto the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FileUtils() {
    }

    /**
     * Chunk number index (from 0) of the file, 256 KiB long or shorter for the last one; empty
     * past the end.
     */
    public static byte[] readBlob(File file, int index) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // In long, as index * 262144 passes the int range from chunk 8192 on.
            long start = (long) index * BLOB_SIZE;
            // Past the end this is 0, so an empty array comes back; e.g. a 600 KiB file gives
            // chunk 2 at 88 KiB.
            int length = (int) Math.max(0, Math.min(BLOB_SIZE, raf.length() - start));
            byte[] data = new byte[length];
            // Seeking past the end is allowed, and readFully of zero bytes reads nothing.
            raf.seek(start);
            raf.readFully(data);
            return data;
        } finally {
            raf.close();
        }
    }

    /**
     * The MD5 of the file's content in lower-case hex, or "" when it cannot be read.
     */
    public static String getFileMd5(File file) {
        // Null until the file opens, which closeQuietly allows.
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff stops negative bytes from widening to ffffffxx; each byte gives exactly
                // two hex digits.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The size for people to read, e.g. 512 gives "512B", 1536 gives "1.50KB", 3145728 "3.00MB".
     */
    public static String formatFileSize(long size) {
        // Binary units: 1 KB is 1024 bytes.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // Locale.US keeps the decimal point a "." whatever the device language.
            return String.format(Locale.US, "%.2fKB", size / 1024f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024f * 1024f * 1024f));
    }

    /**
     * The size in megabytes rounded to two decimals, e.g. 1572864 gives 1.5.
     */
    public static float getFileSizeMb(long size) {
        // HALF_UP rounds, e.g. 1.005 MB to 1.01, rather than cutting off.
        return new BigDecimal(size / (1024.0 * 1024.0)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * The icon for a file type or extension such as "doc", "PDF" or "mp4".
     */
    public static int getFileIcon(String type) {
        // Lower-cased and without the leading dot, so ".PDF", "PDF" and "pdf" all match; null
        // gives the other icon.
        String t = type == null ? "" : type.toLowerCase(Locale.US);
        if (t.startsWith(".")) {
            t = t.substring(1);
        }
        switch (t) {
            case "doc":
            case "docx":
            case "wps":
                return R.drawable.icon_file_doc;
            case "xls":
            case "xlsx":
                return R.drawable.icon_file_xls;
            case "ppt":
            case "pptx":
                return R.drawable.icon_file_ppt;
            case "pdf":
                return R.drawable.icon_file_pdf;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
                return R.drawable.icon_file_image;
            case "mp3":
            case "wav":
            case "amr":
            case "mp4":
            case "3gp":
            case "avi":
            case "mov":
                return R.drawable.icon_file_media;
            case "zip":
            case "rar":
            case "7z":
                return R.drawable.icon_file_zip;
            default:
                return R.drawable.icon_file_other;
        }
    }

    /**
     * The extension of the file name without the dot, e.g. "a/b.pdf" gives "pdf"; "" when none.
     */
    public static String getFileExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // Only the part after the last "/", so a dot in a folder name is not taken: "a.b/readme"
        // gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The part after the last dot, so "x.tar.gz" gives "gz" and "name." gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The extension an image file should have, told from its first bytes: ".jpg", ".png", ".gif"
     * or ".bmp"; "" when it is none of these.
     */
    public static String getFileSuffix(File file) {
        // Four bytes are enough for every signature checked below.
        byte[] head = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // A file shorter than four bytes, or a read that returns fewer, is of no known type.
            if (in.read(head) < head.length) {
                return "";
            }
        } catch (IOException e) {
            return "";
        } finally {
            closeQuietly(in);
        }
        // JPEG files start with FF D8, PNG with 89 "PNG", GIF with "GIF" and BMP with "BM".
        if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
            return ".jpg";
        } else if ((head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return ".png";
        } else if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
            return ".gif";
        } else if (head[0] == 'B' && head[1] == 'M') {
            return ".bmp";
        }
        return "";
    }

    /**
     * Opens the file in an app of the system that handles its type; toasts when there is none.
     */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type comes from the name's extension, not from the content.
        intent.setDataAndType(WhistleUtils.getUriForFile(context, file), getMimeType(file));
        startFileIntent(context, intent);
    }

    /**
     * Shows the file inside the app (the file preview screen).
     */
    public static void viewFile(Context context, File file) {
        Intent intent = new Intent(context, FilePreviewActivity.class);
        // Read by the preview screen under the key "filePath".
        intent.putExtra("filePath", file.getAbsolutePath());
        context.startActivity(intent);
    }

    /**
     * Offers the file to the apps that can receive it.
     */
    public static void shareFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, WhistleUtils.getUriForFile(context, file));
        // The chooser lists every app that accepts the type and shows the share title.
        startFileIntent(context, Intent.createChooser(intent, context.getString(R.string.share_file)));
    }

    /**
     * Compresses the image with Luban into the app's temp folder; the
     * listener hears of the result.
     */
    public static void compressImage(Context context, String path, OnCompressListener listener) {
        File dir = new File(WhistleUtils.getTempPath());
        dir.mkdirs();
        Luban.with(context).load(path).setTargetDir(dir.getAbsolutePath()).setCompressListener(listener).launch();
    }

    /**
     * Writes the bitmap as a JPEG named name_time.jpg into the app's temp folder; returns its path,
     * or null when it cannot be written.
     */
    public static String saveBitmap(String name, Bitmap bitmap) {
        // The time in the name keeps two saves of the same name from overwriting each other.
        String path = WhistleUtils.getTempPath() + File.separator + name + "_" + System.currentTimeMillis() + ".jpg";
        return BitmapUtils.saveBitmap(bitmap, path) ? path : null;
    }

    /**
     * Asks the server for the length of the file at the URL; the callback gets it as a Long on
     * the main thread, -1 when it is unknown.
     */
    public static void getRemoteFileLength(final String url, final ValueCallback2 callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long length = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // HEAD asks for the headers only, so no body is downloaded.
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // -1 when the header is missing or the length does not fit an int.
                    length = connection.getContentLength();
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Stays -1 on any IOException, so the callback always runs once.
                final long result = length;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onValue(Long.valueOf(result));
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads the image at the URL into the app's images folder; the callback gets the local
     * path on the main thread, or null when the download failed.
     */
    public static void saveImage(String url, Context context, final ValueCallback2 callback) {
        String path = WhistleUtils.getImageFilePath(url);
        // A ".jpg" is added when the path has no extension.
        if (TextUtils.isEmpty(getFileExtension(path))) {
            path += ".jpg";
        }
        // deleteOnFail is true, so a failed download leaves no partial image.
        DownloadUtils.download(url, path, new DownloadUtils.DownloadListener2() {
            @Override
            public void onStart(String url, String path) {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(String path) {
                callback.onValue(path);
            }

            @Override
            public void onFailed(String reason) {
                callback.onValue(null);
            }
        }, true);
    }

    private static String getMimeType(File file) {
        // Lower-cased because MimeTypeMap knows lower-case extensions only.
        String extension = getFileExtension(file.getName()).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "*/*" : type;
    }

    private static void startFileIntent(Context context, Intent intent) {
        // Lets the app that opens the intent read the file's URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(context, R.string.no_app_to_open_file);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
