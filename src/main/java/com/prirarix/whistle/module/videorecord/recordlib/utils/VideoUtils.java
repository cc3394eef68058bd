package com.prirarix.whistle.module.videorecord.recordlib.utils;

import android.media.MediaMetadataRetriever;

/**
 * Video file helpers.
 */
public class VideoUtils {

    /**
     * The duration of the video in milliseconds, or 0 when the file can't be read.
     */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a millisecond string. A missing key gives 0, and a value
            // that isn't a number throws into the catch, which also gives 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            // Release runs on every path. A failure in release is swallowed so it can't replace
            // the value already returned.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }
}
