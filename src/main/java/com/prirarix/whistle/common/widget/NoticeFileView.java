/*
 * Builds a vertical column 60 dp wide in code: a frame holding the file-type icon with an 18 dp
 * cross over its top-right corner, and the file name below it. A tap on the cross passes this view
 * to removeFileAttachment of the hosting NoticePublishActivity. The view must therefore be created
 * with that activity as its context. fileInfo stays on the view, so the same object is available
 * when it is handed over.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.entity.NoticeFileInfo;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.whistle.module.notice.view.NoticePublishActivity;

/**
 * A picked file on the notice being written: its type icon and name, and a cross that takes it
 * off the notice again.
 */
public class NoticeFileView extends LinearLayout {
    public final NoticeFileInfo fileInfo;

    public NoticeFileView(Context context, NoticeFileInfo fileInfo) {
        super(context);
        this.fileInfo = fileInfo;
        setOrientation(VERTICAL);
        // The icon and the name share this width, so long names are cut to the icon's 60 dp.
        int width = UiUtils.dpToPx(context, 60);

        FrameLayout iconPanel = new FrameLayout(context);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(FileUtils.getFileIcon(fileInfo.getType()));
        iconPanel.addView(iconView, new FrameLayout.LayoutParams(width, width));
        TextView removeButton = new TextView(context);
        removeButton.setText("×");
        removeButton.setTextColor(Color.WHITE);
        // A half-transparent black behind the white cross keeps it readable over any icon.
        removeButton.setBackgroundColor(0x80000000);
        removeButton.setGravity(Gravity.CENTER);
        int buttonSize = UiUtils.dpToPx(context, 18);
        iconPanel.addView(removeButton, new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.RIGHT));
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoticePublishActivity) getContext()).removeFileAttachment(NoticeFileView.this);
            }
        });
        addView(iconPanel);

        TextView nameView = new TextView(context);
        nameView.setText(fileInfo.getName());
        nameView.setTextSize(11);
        nameView.setSingleLine(true);
        // Long names lose their middle, so both the start and the end of the name stay visible.
        nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(nameView, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }
}
