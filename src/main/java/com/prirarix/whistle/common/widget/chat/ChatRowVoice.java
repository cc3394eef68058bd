/*
 * Shows a voice message row whose bubble widens with clip length. The row plays an animated icon
 * while its message id matches VoicePlayer.currentMsgId, and received clips not yet listened to
 * show an unread marker. Clicks hand playback to the adapter, and deleting or detaching the
 * playing row stops it through the adapter. Received messages still in progress register a receive
 * callback, while sent messages set up send status instead.
 */
package com.prirarix.whistle.common.widget.chat;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.util.EMLog;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.VoicePlayer;

public final class ChatRowVoice extends BaseChatRow {

    private ImageView voiceIcon;
    private ImageView unreadView;
    private TextView lengthView;
    private int maxVoiceWidth;
    private View bubble;
    /**
     * A clip of this many units of getLength gets the full maxVoiceWidth; longer clips give a
     * ratio above 1 and a wider bubble.
     */
    private static float maxDuration = 60;

    public ChatRowVoice(Context context, EMMessage message, int position,
            BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected final void onInflatView() {
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ? R.layout.ease_row_received_voice_ws
                : R.layout.ease_row_sent_voice_ws, this);
    }

    @Override
    protected final void onFindViewById() {
        voiceIcon = (ImageView) findViewById(R.id.iv_voice);
        lengthView = (TextView) findViewById(R.id.tv_length);
        unreadView = (ImageView) findViewById(R.id.iv_unread_voice);
        bubble = findViewById(R.id.bubble);
    }

    @Override
    protected final void onSetUpView() {
        // maxVoiceWidth is the screen width minus 2×68dp minus 80dp. Example: 1080px at density
        // 3.0 gives 1080 − 408 − 240 = 432px.
        Display display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
        maxVoiceWidth = (int)(display.getWidth()
                - 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68,
                context.getResources().getDisplayMetrics())
                - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                context.getResources().getDisplayMetrics()));
        EMVoiceMessageBody voiceBody = (EMVoiceMessageBody) message.getBody();
        int len = voiceBody.getLength();
        // The bubble gets a share of maxVoiceWidth proportional to len/60, plus a 60dp base.
        // Example: len 15 with maxVoiceWidth 432 at density 3.0 gives 108 + 180 = 288px.
        int width = (int)(maxVoiceWidth * (1.0f * len / maxDuration));
        width += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                context.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) bubble.getLayoutParams();
        lay.width = width;
        // Only a positive length shows the label (15 becomes 15") and reapplies the layout params;
        // a zero length hides the label with the view kept in place.
        if (len > 0) {
            lengthView.setText(voiceBody.getLength() + "\"");
            lengthView.setVisibility(View.VISIBLE);
            bubble.setLayoutParams(lay);
        } else {
            lengthView.setVisibility(View.INVISIBLE);
        }

        // Playback state is derived from VoicePlayer.currentMsgId on every setup, so a recycled or
        // rebuilt row shows the right icon.
        if (message.getMsgId().equals(VoicePlayer.currentMsgId)) {
            startPlayAnimation();
        } else {
            stopPlayAnimation();
        }

        if (message.direct() == EMMessage.Direct.RECEIVE) {
            // show the unread indicator according to the message's listened state
            if (message.isListened()) {
                // it is played
                unreadView.setVisibility(View.INVISIBLE);
            } else {
                unreadView.setVisibility(View.VISIBLE);
            }
            EMLog.d(TAG, "it is receive msg");
            // Only an in-progress received message shows progress and registers the receive
            // callback.
            if (message.status() ==EMMessage.Status.INPROGRESS) {
                progressBar.setVisibility(View.VISIBLE);
                setMessageReceiveCallback();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
            // Received rows return here and never reach setUpStatus.
            return;
        }

        setUpStatus();
    }

    /**
     * start play voice animation
     */
    public void startPlayAnimation() {
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            voiceIcon.setImageResource(R.drawable.voice_from_icon);
            if (message.isListened()) {
                unreadView.setVisibility(View.INVISIBLE);
            } else {
                unreadView.setVisibility(View.VISIBLE);
            }
        } else {
            voiceIcon.setImageResource(R.drawable.voice_to_icon);
        }
        // The cast requires voice_from_icon and voice_to_icon to be AnimationDrawables.
        AnimationDrawable drawable = (AnimationDrawable) voiceIcon.getDrawable();
        drawable.start();
    }

    /**
     * stop play voice animation
     */
    public void stopPlayAnimation() {
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            // Swapping in these drawables replaces the running animation drawable, which returns
            // the icon to its idle look.
            voiceIcon.setImageResource(R.drawable.ease_chatfrom_voice_playing);
        } else {
            voiceIcon.setImageResource(R.drawable.ease_chatto_voice_playing);
        }
    }

    @Override
    protected final void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected final void onBubbleClick() {
        // The adapter decides how to start or switch playback for this message.
        adapter.playVoice(message);
    }

    @Override
    protected final void onPreDelete() {
        // Playback is stopped before a voice message is deleted.
        if (message.getType() == EMMessage.Type.VOICE) {
            adapter.stopPlayVoice();
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Leaving the window stops playback through the adapter when this row's clip is the one
        // playing, so audio does not continue for a row that is no longer shown.
        super.onDetachedFromWindow();
        // 停止语音播放
        if (message.getMsgId().equals(VoicePlayer.currentMsgId)) {
            adapter.stopPlayVoice();
        }
    }
}
