package com.prirarix.whistle.common.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirarix.whistle.R;

/**
 * Dialog that shows the download progress of an update, 0 to 100 percent; the downloader shows it
 * and fills in progressBar and progressText.
 */
public final class UpdateProgressDialog {

    public final AlertDialog dialog;
    public final View contentView;
    public final ProgressBar progressBar;
    public final TextView progressText;

    public UpdateProgressDialog(Activity activity, boolean cancelable) {
        dialog = new AlertDialog.Builder(activity).create();
        // When not cancelable, the back key leaves the dialog open while the download runs.
        dialog.setCancelable(cancelable);
        // Inflated with no parent, so the layout's root layout attributes are not applied here.
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null, false);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pb_progress);
        // Values set on the bar are percents from 0 to 100.
        progressBar.setMax(100);
        progressText = (TextView) contentView.findViewById(R.id.tv_progress);
    }
}
