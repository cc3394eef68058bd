package com.prirarix.baselib.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that tells its timeout listener the text once no edit has come for the timeout, so a
 * search can start when the user pauses typing.
 */
public class AnanEditText extends EditText {

    private long timeout = 500;
    private OnTimeoutListener timeoutListener;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (timeoutListener != null) {
                timeoutListener.onSuccess(getText().toString());
            }
        }
    };

    public AnanEditText(Context context) {
        this(context, null);
    }

    public AnanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                removeCallbacks(timeoutTask);
                postDelayed(timeoutTask, timeout);
            }
        });
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setTimeoutListener(OnTimeoutListener listener) {
        timeoutListener = listener;
    }

    public interface OnTimeoutListener {
        void onSuccess(String text);
    }
}
