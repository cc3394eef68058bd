/*
 * Runs one HTTP download per call on a thread of its own, streaming the response body into a file
 * and reporting to a listener through the main thread. download builds a DownloadTask and starts
 * it. The task's run checks the status, records the length, waits for onStart to finish on the
 * main thread, then writes the file in 8 KiB reads, posting percent progress and then success or
 * failure. The canceled flag is shared by the caller of cancel, the worker thread and the
 * main-thread callbacks, and each posted callback checks it again just before it runs.
 */
package com.prirarix.whistle.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads a file over HTTP on a thread of its own and reports to a listener on the main thread.
 */
public final class DownloadUtils {

    /**
     * Bound to the main looper, so every listener call runs on the main thread whatever thread
     * posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DownloadUtils() {
    }

    /**
     * Starts downloading url into the file at path. With deleteOnFail a failed or cancelled
     * download leaves no partial file behind.
     */
    public static DownloadTask download(String url, String path, DownloadListener2 listener, boolean deleteOnFail) {
        DownloadTask task = new DownloadTask(url, path, listener, deleteOnFail);
        new Thread(task, "download").start();
        return task;
    }

    /**
     * Hears of one download, always on the main thread: onStart once the size is known (the file
     * is not touched before it returns), then onProgress in percent, then onSuccess or onFailed.
     * After cancel nothing more is heard.
     */
    public interface DownloadListener2 {
        void onStart(String url, String path);

        void onProgress(int progress);

        void onSuccess(String path);

        void onFailed(String reason);
    }

    /**
     * One running download.
     */
    public static class DownloadTask implements Runnable {
        /**
         * The length the server gave, -1 when it gave none; set before onStart.
         */
        public volatile long totalSize = -1;

        private final String url;
        private final String path;
        private final DownloadListener2 listener;
        private final boolean deleteOnFail;
        /**
         * Volatile because it is written by whoever calls cancel and read by both the worker
         * thread and the main thread.
         */
        private volatile boolean canceled;

        DownloadTask(String url, String path, DownloadListener2 listener, boolean deleteOnFail) {
            this.url = url;
            this.path = path;
            this.listener = listener;
            this.deleteOnFail = deleteOnFail;
        }

        /**
         * Stops the download; the listener hears nothing more.
         */
        public void cancel() {
            canceled = true;
        }

        /**
         * Deletes the file at the path, if there is one.
         */
        public static void delete(String path) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            OutputStream out = null;
            boolean opened = false;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status outside 200–299 fails with the code as the message, e.g. 404 / 100 =
                // 4 gives onFailed("404"), before any file is opened.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException(String.valueOf(connection.getResponseCode()));
                }
                totalSize = connection.getContentLength();
                // The latch holds the worker until onStart has returned on the main thread, so the
                // listener can prepare before the file is opened; a cancel made inside onStart
                // ends the task before anything is written.
                final CountDownLatch started = new CountDownLatch(1);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!canceled) {
                            listener.onStart(url, path);
                        }
                        started.countDown();
                    }
                });
                started.await();
                if (canceled) {
                    return;
                }
                File file = new File(path);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                out = new FileOutputStream(file);
                // Marks that the file at path has been created, so a failure before this point
                // never deletes a file that was already there.
                opened = true;
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (canceled) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // With an unknown length (-1) or a zero length, no progress is reported at
                    // all.
                    if (totalSize > 0) {
                        // done is a long, so done * 100 does not overflow; e.g. 4096 of 8192 bytes
                        // gives 50.
                        final int progress = (int) (done * 100 / totalSize);
                        // Posts each percent value only once, however many reads it takes to pass
                        // it.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(progress);
                                }
                            });
                        }
                    }
                }
                in.close();
                out.close();
                // Cleared so the catch block does not close the stream a second time.
                out = null;
                // A cancel during the loop ends without any callback; the partial file is removed
                // only when deleteOnFail is set.
                if (canceled) {
                    if (deleteOnFail) {
                        delete(path);
                    }
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(path);
                    }
                });
            } catch (final IOException | InterruptedException e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (opened && deleteOnFail) {
                    delete(path);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // String.valueOf turns a null message into the text "null" rather than
                        // passing null on.
                        listener.onFailed(String.valueOf(e.getMessage()));
                    }
                });
            } finally {
                // Runs on every path, including the early returns after a cancel.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The canceled check happens when the runnable runs on the main thread, not when it is
         * posted, so a cancel made after posting still stops the callback.
         */
        private void post(final Runnable runnable) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        runnable.run();
                    }
                }
            });
        }
    }
}
