package com.prirarix.whistle.common.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;

/**
 * A multipart body that reports to its listener how many bytes have been written so far.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
    /**
     * Called on every write, so it must not be null.
     */
    private final ProgressListener listener;

    public MultipartEntity(ProgressListener listener) {
        // file names go out in UTF-8, as browsers send them, so Chinese names arrive whole
        super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Wraps the target stream so every byte the parent writes is counted as it goes out.
        super.writeTo(new FilterOutputStream(outstream) {
            private long transferred;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes straight to out; the inherited array write would loop byte by byte and
                // report each byte.
                out.write(b, off, len);
                transferred += len;
                // Gets the running total on the writing thread, e.g. 4096 then 8192, not the chunk
                // size.
                listener.transferred(transferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                transferred++;
                listener.transferred(transferred);
            }
        });
    }

    public interface ProgressListener {
        void transferred(long num);
    }
}
