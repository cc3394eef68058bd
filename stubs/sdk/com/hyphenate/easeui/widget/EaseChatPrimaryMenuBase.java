// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The input row of the chat screen.
 */
public abstract class EaseChatPrimaryMenuBase extends LinearLayout {

    public EaseChatPrimaryMenuBase(Context context) {
        super(context);
    }

    public abstract EditText getEditText();
}
