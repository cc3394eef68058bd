/*
 * An EditText that checks clipboard text before a paste from the context menu. A paste whose text
 * fails CommonUtils.matchesAllowedChars is swallowed. Every other action, and allowed text, goes
 * to the normal EditText handling.
 */
package com.prirarix.whistle.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.widget.EditText;

import com.prirarix.whistle.common.utils.CommonUtils;

/**
 * copyEditText  主要能对粘贴板进行相应的处理
 *
 */

@SuppressLint("AppCompatCustomView")
public class CopyEditText extends EditText {

    public CopyEditText(Context context) {
        super(context);
    }

    public CopyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CopyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case android.R.id.paste:
                ClipboardManager clip = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // getText() is null when the clipboard has no text.
                String content = clip.getText() == null ? null : clip.getText().toString();
                // Returning true consumes the paste, so super never inserts disallowed clipboard text.
                if (content != null && !CommonUtils.matchesAllowedChars(content)) {
                    return true;
                }
                // A clipboard with no text also reaches super here.
                break;
            default:
        }
        return super.onTextContextMenuItem(id);
    }
}
