// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

/**
 * The standard input row: the text box, a "+" button opening the extend menu and the send button.
 */
public class EaseChatPrimaryMenu extends EaseChatPrimaryMenuBase {
    private final EditText editText;
    final Button moreButton;
    final Button sendButton;

    public EaseChatPrimaryMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        editText = new EditText(context);
        moreButton = new Button(context);
        moreButton.setText("+");
        sendButton = new Button(context);
        sendButton.setText("发送");
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(moreButton);
        addView(sendButton);
    }

    @Override
    public EditText getEditText() {
        return editText;
    }

    public String getInputText() {
        return editText.getText().toString();
    }
}
