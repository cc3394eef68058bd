/*
 * Renders an image chat message as a row, choosing the received or sent layout by message
 * direction and showing a loading placeholder until a bitmap is ready. onSetUpView relies on the
 * views found in onFindViewById, and it sets imageBody, which the click handler and the background
 * loader read later. Bitmaps come from a shared EaseImageCache keyed by thumbnail path. On a cache
 * miss, an AsyncTask decodes the thumbnail, scales its longer side to 120dp and masks it with a
 * direction-specific bubble drawable. Received messages whose thumbnail is still pending or
 * downloading register a receive callback and load nothing yet. Clicking a received single-chat
 * message sends a read ack, then opens a preview of the adapter's image list at this image.
 */
package com.prirarix.whistle.common.widget.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.EaseImageCache;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.BitmapUtils;
import com.prirarix.whistle.common.utils.IntentHelper;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.io.File;
import java.util.ArrayList;

public final class ChatRowImage extends BaseChatRow {

    /**
     * Found in onFindViewById; its layout width and height are overwritten with the loaded
     * bitmap's pixel size.
     */
    protected ImageView imageView;
    /**
     * Assigned in onSetUpView; onBubbleClick and the background decode read it, so they need
     * onSetUpView to have run first.
     */
    EMImageMessageBody imageBody;

    /**
     * 120dp converted to pixels, recomputed on each setup; it is the target length of the bitmap's
     * longer side, e.g. 240px at density 2.0.
     */
    int imageSize;

    public ChatRowImage(Context context, EMMessage message, int position,
            BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected final void onInflatView() {
        // Both layouts must contain R.id.percentage and R.id.image, because onFindViewById looks
        // them up without checking direction.
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ? R.layout.ease_row_received_picture_ws
                : R.layout.ease_row_sent_picture_ws, this);
    }

    @Override
    protected final void onFindViewById() {
        // percentageView and progressBar are inherited; this class looks up only percentageView,
        // while onSetUpView also uses progressBar.
        percentageView = (TextView) findViewById(R.id.percentage);
        imageView = (ImageView) findViewById(R.id.image);
    }

    @Override
    protected final void onSetUpView() {
        imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                120, getResources().getDisplayMetrics());
        imageBody = (EMImageMessageBody) message.getBody();
        // received messages
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            // While the thumbnail is pending or downloading, the inherited receive callback takes
            // over and no decode is attempted.
            if (imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING ||
                    imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {
                imageView.setImageResource(R.drawable.chat_img_loading);
                setMessageReceiveCallback();
            } else {
                // Any other download status hides progress and tries to show whatever thumbnail is
                // on disk.
                progressBar.setVisibility(View.GONE);
                percentageView.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.chat_img_loading);
                String thumbPath = imageBody.thumbnailLocalPath();
                // The recorded thumbnail path may point to a file that does not exist, so a path
                // derived from the local full-size URL is tried instead.
                if (!new File(thumbPath).exists()) {
                    // fall back to the thumbnail path derived from the local image
                    thumbPath = EaseImageUtils.getThumbnailImagePath(imageBody
                            .getLocalUrl());
                }
                loadImage(thumbPath, imageView,
                        imageBody.getLocalUrl(), message);
            }
        } else {

            // sent image
            imageView.setImageResource(R.drawable.chat_img_loading);

            String filePath = imageBody.getLocalUrl();
            // Sent images use the thumbnail path derived from the local file; if that file is
            // missing, loadImage can still decode filePath itself.
            String thumbPath = EaseImageUtils.getThumbnailImagePath(imageBody.getLocalUrl());
            loadImage(thumbPath, imageView,
                    filePath, message);
            // Only the sent branch sets up send status.
            setUpStatus();
        }
    }

    @Override
    protected final void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected final void onBubbleClick() {
        if (message != null && message.direct() == EMMessage.Direct.RECEIVE) {
            // The read ack is sent only for unacked one-to-one chats; an exception is printed and
            // ignored so the preview still opens.
            if (!message.isAcked()
                    && message.getChatType() == EMMessage.ChatType.Chat) {
                try {
                    EMClient.getInstance().chatManager()
                            .ackMessageRead(message.getFrom(), message.getMsgId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ArrayList<String> imagePathList = adapter.getImagePathList();
        // Looks up the local URL first, then the remote URL; if neither is in the list, index 0
        // opens the preview at the first image. Example: list [a, b, c] with remote URL b and no
        // local match gives index 1.
        int index = imagePathList.indexOf(imageBody.getLocalUrl());
        if (index == -1) {
            index = imagePathList.indexOf(imageBody.getRemoteUrl());
        }
        if (index == -1) {
            index = 0;
        }
        IntentHelper.openImagePreview(context, imagePathList, bubbleLayout, index);
    }

    /**
     * load image into image view
     *
     * @param thumbernailPath
     * @param iv
     * @param localPath
     * @param chatMessage
     * @return always true
     */
    @SuppressLint("StaticFieldLeak")
    private boolean loadImage(String thumbernailPath, ImageView iv, String localPath, final EMMessage chatMessage) {
        // first check if the thumbnail image already loaded into cache
        Bitmap bitmap = EaseImageCache.getInstance().get(thumbernailPath);
        // A cache hit applies synchronously and skips the background task entirely.
        if (bitmap != null) {
            // thumbnail image is already loaded, reuse the drawable
            iv.getLayoutParams().width = bitmap.getWidth();
            iv.getLayoutParams().height = bitmap.getHeight();
            iv.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            iv.requestLayout();
            return true;
        } else {
            // On a cache miss the placeholder stays until onPostExecute runs on the UI thread; the
            // method returns true before decoding finishes.
            new AsyncTask<Object, Void, Object>() {

                @Override
                protected Object doInBackground(Object... args) {
                    Bitmap bitmap = null;
                    // Sources are tried in order: the given thumbnail path, the body's own
                    // thumbnailLocalPath, then, for sent messages only, the full local file.
                    if (new File(thumbernailPath).exists()) {
                        Bitmap tempBitmap = BitmapUtils.decodeFile(thumbernailPath, imageSize, imageSize, Bitmap.Config.ARGB_8888);
                        float scaleSize;
                        // scaleSize = imageSize / longer side, so the longer side becomes
                        // imageSize. Example: imageSize 240 and a 300x150 decode give 0.8, which
                        // yields 240x120. A square image takes the height branch with the same
                        // result.
                        if (tempBitmap.getWidth() > tempBitmap.getHeight()) {
                            scaleSize = imageSize / (tempBitmap.getWidth() * 1.0f);
                        } else {
                            scaleSize = imageSize / (tempBitmap.getHeight() * 1.0f);
                        }
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleSize, scaleSize);
                        tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
                        // The mask drawable is chosen by the row's message direction and decoded
                        // at exactly the scaled bitmap's size, so both images line up for masking.
                        if (message.direct() == EMMessage.Direct.RECEIVE) {
                            bitmap = BitmapUtils.maskBitmap(tempBitmap, BitmapUtils.decodeResource(getResources(), R.drawable.chat_bg_dest_image_nor, tempBitmap.getWidth(), tempBitmap.getHeight()));
                        } else {
                            bitmap = BitmapUtils.maskBitmap(tempBitmap, BitmapUtils.decodeResource(getResources(), R.drawable.chat_bg_mine_image_nor, tempBitmap.getWidth(), tempBitmap.getHeight()));
                        }

                    } else if (new File(imageBody.thumbnailLocalPath()).exists()) {
                        Bitmap tempBitmap = BitmapUtils.decodeFile(imageBody.thumbnailLocalPath(), imageSize, imageSize, Bitmap.Config.ARGB_8888);
                        float scaleSize;
                        if (tempBitmap.getWidth() > tempBitmap.getHeight()) {
                            scaleSize = imageSize / (tempBitmap.getWidth() * 1.0f);
                        } else {
                            scaleSize = imageSize / (tempBitmap.getHeight() * 1.0f);
                        }
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleSize, scaleSize);
                        tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
                        if (message.direct() == EMMessage.Direct.RECEIVE) {
                            bitmap = BitmapUtils.maskBitmap(tempBitmap, BitmapUtils.decodeResource(getResources(), R.drawable.chat_bg_dest_image_nor, tempBitmap.getWidth(), tempBitmap.getHeight()));
                        } else {
                            bitmap = BitmapUtils.maskBitmap(tempBitmap, BitmapUtils.decodeResource(getResources(), R.drawable.chat_bg_mine_image_nor, tempBitmap.getWidth(), tempBitmap.getHeight()));
                        }
                    } else {
                        // The last resort decodes only a sent message's existing local file,
                        // bounded by imageSize, with no rescale or mask.
                        if (chatMessage.direct() == EMMessage.Direct.SEND && localPath != null && new File(localPath).exists()) {
                            bitmap = BitmapUtils.decodeFile(localPath, imageSize, imageSize, Bitmap.Config.ARGB_8888);
                        }
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // The result is cached under thumbernailPath even when it came from another
                    // source, so the next load of that row hits the cache.
                    if (result != null) {
                        Bitmap bitmap = (Bitmap) result;
                        iv.getLayoutParams().width = bitmap.getWidth();
                        iv.getLayoutParams().height = bitmap.getHeight();
                        iv.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        iv.requestLayout();
                        EaseImageCache.getInstance().put(thumbernailPath, bitmap);
                    } else if (chatMessage.status() == EMMessage.Status.FAIL && WhistleUtils.isNetworkAvailable(activity)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    final String remotePath = localPath;
                                    if (remotePath.contains("/")) {
                                        // The text after the last "/" is passed to
                                        // EaseImageUtils.getImagePath, and that path is decoded
                                        // within 200x200 bounds; a path with no "/" skips the
                                        // attempt.
                                        String localFullSizePath = EaseImageUtils.getImagePath(remotePath.substring(remotePath.lastIndexOf("/") + 1));
                                        final Bitmap bmp = EaseImageUtils.decodeScaleImage(localFullSizePath, 200, 200);
                                        // A null decode leaves the row unchanged.
                                        if (bmp != null)
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Caches the bitmap under the localPath string, then
                                                    // asks the row to refresh itself through
                                                    // onUpdateView on the UI thread.
                                                    EaseImageCache.getInstance().put(remotePath, bmp);
                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onUpdateView();
                                                        }
                                                    });
                                                }
                                            });

                                    }
                                } catch (Exception e) {
                                }
                            }
                        }).start();

                    }
                }
            }.execute();
            return true;
        }
    }


}
