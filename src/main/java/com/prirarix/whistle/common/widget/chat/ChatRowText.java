/*
 * Shows a text message row. The body text is formatted by MessageTextUtils, emoticons are turned
 * into spans by EaseSmileUtils, and links in the resulting span are made tappable. Long-press
 * opens the inherited popup menu on the bubble, and raw touches on the text are mirrored as the
 * bubble's pressed state. A tap on the bubble itself does nothing.
 */
package com.prirarix.whistle.common.widget.chat;

import android.content.Context;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.MessageTextUtils;
import android.text.method.LinkMovementMethod;

public class ChatRowText extends BaseChatRow {

    private TextView textView;

    public ChatRowText(Context context, EMMessage message, int position,
            BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        // Both layouts must contain R.id.tv_chatcontent, since onFindViewById reads it for either
        // direction.
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ? R.layout.ease_row_received_message_ws
                : R.layout.ease_row_sent_message_ws, this);
    }

    @Override
    protected void onFindViewById() {
        textView = (TextView) findViewById(R.id.tv_chatcontent);
    }

    @Override
    public void onSetUpView() {

        EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
        // Formatting runs before smiley conversion, so the smiley spans are built over the already
        // formatted text.
        Spannable span = EaseSmileUtils.getSmiledText(context, MessageTextUtils.formatText(txtBody.getMessage()));
        textView.setText(span, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what lets link spans in the text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showPopupMenu(bubbleLayout);
                // Returning false reports the long click as not consumed.
                return false;
            }
        });
        textView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The TextView receives the touches, so the bubble's pressed look is set by hand;
                // returning false lets the TextView keep handling the event.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    bubbleLayout.setPressed(true);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    bubbleLayout.setPressed(false);
                }
                return false;
            }
        });
        // Runs for both directions, unlike the image and voice rows.
        setUpStatus();
    }

    /**
     * Left empty; interaction on this row goes through the text view's link, long-press and touch
     * listeners.
     */
    @Override
    protected void onBubbleClick() {
    }

}
