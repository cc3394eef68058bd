/*
 * Builds a 60 dp square thumbnail of the picked file's local path in code, with an 18 dp cross
 * over its top-right corner. Tapping the cross passes this view to removeImageAttachment of the
 * hosting NoticePublishActivity, so the view must be made with that activity as its context.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.entity.NoticeFileInfo;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.module.notice.view.NoticePublishActivity;

/**
 * A picked image on the notice being written: its thumbnail, and a cross that takes it off the
 * notice again.
 */
public class NoticeImageView extends FrameLayout {
    public final NoticeFileInfo fileInfo;

    public NoticeImageView(Context context, NoticeFileInfo fileInfo) {
        super(context);
        this.fileInfo = fileInfo;
        int size = UiUtils.dpToPx(context, 60);
        ImageView imageView = new ImageView(context);
        // The image is cropped rather than letterboxed, so every thumbnail fills its square.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(size, size));
        // The path is wrapped in the file scheme so the image loader reads it from local storage,
        // using the notice image options.
        ImageLoaderUtils.displayImage(imageView, ImageDownloader.Scheme.FILE.wrap(fileInfo.getPath()),
                ImageLoaderUtils.noticeImageOptions);

        TextView removeButton = new TextView(context);
        removeButton.setText("×");
        removeButton.setTextColor(Color.WHITE);
        removeButton.setBackgroundColor(0x80000000);
        removeButton.setGravity(Gravity.CENTER);
        int buttonSize = UiUtils.dpToPx(context, 18);
        addView(removeButton, new LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.RIGHT));
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoticePublishActivity) getContext()).removeImageAttachment(NoticeImageView.this);
            }
        });
    }
}
