// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.widget.chatrow;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

/**
 * One message in the message list. The subclass inflates its layout in {@link #onInflatView()};
 * the row then looks up the common views by their id names: "bubble", "tv_userid", "progress_bar",
 * "msg_status", and where present "percentage" and "timestamp". A timestamp shows above a message
 * sent more than five minutes after the one before it.
 */
public abstract class EaseChatRow extends LinearLayout {
    protected static final String TAG = EaseChatRow.class.getSimpleName();
    private static final long TIMESTAMP_GAP = 5 * 60 * 1000L;

    protected Context context;
    protected Activity activity;
    protected LayoutInflater inflater;
    protected EMMessage message;
    protected int position;
    protected EaseMessageAdapter adapter;
    protected EaseChatMessageList.MessageListItemClickListener itemClickListener;

    protected TextView usernickView;
    protected View bubbleLayout;
    protected ProgressBar progressBar;
    protected View statusView;
    protected TextView percentageView;
    private TextView timestampView;
    private ProgressBar downloadProgressBar;

    /**
     * Redraws the row when sending or downloading its message ends. The stand-in SDK does both at
     * once, so there is no progress to show.
     */
    private final EMCallBack messageCallback = new EMCallBack() {
        @Override
        public void onSuccess() {
            updateView();
        }

        @Override
        public void onError(int code, String error) {
            updateView();
        }

        @Override
        public void onProgress(int progress, String status) {
        }
    };

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.activity = (Activity) context;
        this.message = message;
        this.position = position;
        this.adapter = (EaseMessageAdapter) adapter;
        inflater = LayoutInflater.from(context);
        onInflatView();
        usernickView = (TextView) findViewByName("tv_userid");
        bubbleLayout = findViewByName("bubble");
        progressBar = (ProgressBar) findViewByName("progress_bar");
        statusView = findViewByName("msg_status");
        percentageView = (TextView) findViewByName("percentage");
        timestampView = (TextView) findViewByName("timestamp");
        findUserHeadView();
        onFindViewById();
    }

    private View findViewByName(String idName) {
        return findViewById(getResources().getIdentifier(idName, "id", context.getPackageName()));
    }

    void setUpView(EaseChatMessageList.MessageListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        if (timestampView != null) {
            EMMessage previous = position == 0 ? null : adapter.getItem(position - 1);
            if (previous == null || message.getMsgTime() - previous.getMsgTime() > TIMESTAMP_GAP) {
                setupTimeStamp(timestampView);
                timestampView.setVisibility(VISIBLE);
            } else {
                timestampView.setVisibility(GONE);
            }
        }
        setUpHeadAndNick();
        onSetUpView();
        bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EaseChatRow.this.itemClickListener == null
                        || !EaseChatRow.this.itemClickListener.onBubbleClick(message)) {
                    onBubbleClick();
                }
            }
        });
        setMessageLongClickListener();
        if (statusView != null) {
            statusView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (EaseChatRow.this.itemClickListener != null) {
                        EaseChatRow.this.itemClickListener.onResendClick(message);
                    }
                }
            });
        }
        setUserHeadClickListener();
        setUserHeadLongClickListener();
    }

    protected abstract void onInflatView();

    protected abstract void findUserHeadView();

    protected abstract void onFindViewById();

    protected abstract void setupTimeStamp(TextView timestamp);

    protected abstract void setUpHeadAndNick();

    protected abstract void onSetUpView();

    protected abstract void onUpdateView();

    protected abstract void onBubbleClick();

    protected abstract void setUserHeadClickListener();

    protected abstract void setUserHeadLongClickListener();

    protected abstract void setMessageLongClickListener();

    protected void onHeadClick() {
        if (itemClickListener != null) {
            itemClickListener.onUserAvatarClick(message.direct() == EMMessage.Direct.SEND
                    ? EMClient.getInstance().getCurrentUser() : message.getFrom());
        }
    }

    protected boolean showToday() {
        return DateUtils.isToday(message.getMsgTime());
    }

    protected void setMessageSendCallback() {
        message.setMessageStatusCallback(messageCallback);
    }

    protected void setMessageReceiveCallback() {
        message.setMessageStatusCallback(messageCallback);
    }

    private void updateView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onUpdateView();
            }
        });
    }

    /**
     * Sets the bar that {@link #updateStatusView()} shows the download progress on.
     */
    protected void setDownloadProgressBar(ProgressBar downloadProgressBar) {
        this.downloadProgressBar = downloadProgressBar;
    }

    /**
     * Shows the send state of a sent message, and the progress of a running download.
     */
    protected void updateStatusView() {
        if (message.direct() == EMMessage.Direct.SEND) {
            EMMessage.Status status = message.status();
            progressBar.setVisibility(status == EMMessage.Status.CREATE || status == EMMessage.Status.INPROGRESS
                    ? VISIBLE : GONE);
            statusView.setVisibility(status == EMMessage.Status.FAIL ? VISIBLE : GONE);
        }
        Integer progress = adapter.progressMap.get(message.getMsgId());
        if (downloadProgressBar != null && progress != null) {
            downloadProgressBar.setProgress(progress);
        }
    }

    /**
     * Closes the row's popup, if it has one; the list calls this when it scrolls.
     */
    public void dismissPopup() {
    }

    protected void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
