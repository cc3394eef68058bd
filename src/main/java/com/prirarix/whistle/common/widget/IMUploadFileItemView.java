package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirarix.whistle.R;

import java.io.File;

/**
 * One file being uploaded: its name, a progress bar with the percent, and a failed view (tap to
 * retry) or a succeeded view that the uploader shows.
 */
public class IMUploadFileItemView extends FrameLayout {

    /**
     * The uploader sets progress and switches the failed and succeeded views through these fields
     * directly.
     */
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final View uploadFailedView;
    public final View uploadSucceedView;

    public IMUploadFileItemView(Context context, File file) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_im_upload_file, this, true);
        ((TextView) findViewById(R.id.tv_upload_file_name)).setText(file.getName());
        progressBar = (ProgressBar) findViewById(R.id.pb_upload_progress);
        // Progress is given as a percent from 0 to 100, the same number the progress text shows.
        progressBar.setMax(100);
        progressText = (TextView) findViewById(R.id.tv_upload_progress);
        uploadFailedView = findViewById(R.id.tv_upload_failed);
        uploadSucceedView = findViewById(R.id.tv_upload_succeed);
    }
}
