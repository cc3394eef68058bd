/*
 * Shows an update prompt for a given UpdateInfo. The constructor builds an AlertDialog from the
 * dialog_update layout, fills in the message, version and size, wires the buttons and shows the
 * dialog at once. A forced update makes the dialog non-cancelable, hides the close button and
 * turns the ignore button into a quit action that sends a broadcast. For an optional update,
 * ignoring records the version in GuidePrefs and closes the dialog.
 */
package com.prirarix.whistle.common.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.GuidePrefs;
import com.prirarix.whistle.common.entity.UpdateInfo;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.FileUtils;

public final class UpdateDialog
{

    private Activity activity;
    public AlertDialog dialog;
    private View dialogView;
    boolean forceUpdate;
    private View closeButton;
    private LinearLayout panelLayout;
    private TextView titleView;
    /**
     * This class sets no click listener on this button.
     */
    public Button updateButton;
    UpdateInfo updateInfo;
    private TextView updateMsgView;
    private Button ignoreButton;
    private TextView versionView;
    private TextView apkSizeView;

    public UpdateDialog(Activity activity, UpdateInfo updateinfo)
    {

        this.activity = activity;
        forceUpdate = updateinfo.forceUpdate();
        updateInfo = updateinfo;
        dialog = (new android.app.AlertDialog.Builder(this.activity)).create();
        dialogView = LayoutInflater.from(this.activity).inflate(R.layout.dialog_update, null, false);
        // The back key and taps outside the dialog can dismiss it only when the update is
        // optional.
        dialog.setCancelable(!forceUpdate);
        panelLayout = (LinearLayout)dialogView.findViewById(R.id.ll_dialog_panel);
        closeButton = dialogView.findViewById(R.id.btn_update_dialog_close);
        updateButton = (Button)dialogView.findViewById(R.id.btn_update);
        ignoreButton = (Button)dialogView.findViewById(R.id.btn_ignore);
        titleView = (TextView)dialogView.findViewById(R.id.tv_title);
        versionView = (TextView)dialogView.findViewById(R.id.tv_version);
        apkSizeView = (TextView)dialogView.findViewById(R.id.tv_apk_size);
        updateMsgView = (TextView)dialogView.findViewById(R.id.tv_update_msg);
        updateMsgView.setText(updateInfo.getMsg());
        versionView.setText(this.activity.getString(R.string.version_with_arg, new Object[] {
            updateInfo.getVersion()
        }));
        // The file size is converted to megabytes as a float before formatting, so size_with_arg
        // receives a Float argument.
        apkSizeView.setText(this.activity.getString(R.string.size_with_arg, new Object[] {
            Float.valueOf(FileUtils.getFileSizeMb(updateInfo.getFile_size()))
        }));
        if(forceUpdate)
        {
            ignoreButton.setText(R.string.app_quit);
            closeButton.setVisibility(View.GONE);
        }
        ignoreButton.setOnClickListener(new android.view.View.OnClickListener(){

            public void onClick(View view)
            {
                // On a forced update this button quits the app; otherwise it skips this version
                if(forceUpdate)
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.close_myself");
                else
                {
                    // Records the version the user skipped under the ignore_this_version key
                    // before the dialog closes.
                    GuidePrefs.putString("ignore_this_version", updateInfo.getVersion());
                    dialog.dismiss();
                }
            }
        });
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        // measure(0, 0) passes UNSPECIFIED specs, so the panel reports its natural height. If that
        // height exceeds 336dp it is capped there; for example, a panel 500dp tall is limited to
        // 336dp.
        panelLayout.measure(0, 0);
        int i = DisplayUtils.dpToPx(336F,  activity);
        if(panelLayout.getMeasuredHeight() > i)
            panelLayout.getLayoutParams().height = i;
        // The content view is set after show() because AlertDialog installs its own layout when
        // first shown, and that layout would replace a view set earlier.
        dialog.show();
        dialog.setContentView(dialogView);
    }
}
