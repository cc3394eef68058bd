package com.prirarix.baselib.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * EditText that tells its timeout listener the text once no edit has come for the timeout, so a
 * search can start when the user pauses typing. It also counts the characters left below a
 * maximum length and, when input is limited, refuses what goes past it.
 */
public class AnanEditText extends EditText {

    /**
     * Milliseconds of quiet after the last edit before the timeout listener gets the text.
     */
    private long timeout = 500;
    private OnTimeoutListener timeoutListener;
    /**
     * -1 means no maximum, and then the filter lets all input through.
     */
    private int maxLength = -1;
    private boolean inputLimited;
    private OnOverstepListener overstepListener;
    private final List<CharChangeListener> charChangeListeners = new ArrayList<CharChangeListener>();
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
        // A maximum length given in the layout limits the input through the filter below.
        if (attrs != null) {
            maxLength = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", -1);
            inputLimited = maxLength >= 0;
        }
        // setFilters replaces every filter, including the length filter TextView builds from
        // android:maxLength, so the limit is enforced only here.
        setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!inputLimited || maxLength < 0) {
                    return null;
                }
                // Room left once the replaced span is removed. With a maximum of 10, 8 characters,
                // nothing replaced and 5 typed, keep is 2, so only the first 2 go in.
                int keep = maxLength - (dest.length() - (dend - dstart));
                if (keep >= end - start) {
                    return null;
                }
                if (overstepListener != null) {
                    overstepListener.onOverstep();
                }
                // keep is negative when the text is already past the limit, for example after
                // setMaxLength lowers it; then nothing is inserted.
                return keep <= 0 ? "" : source.subSequence(start, start + keep);
            }
        }});
        // Added after the super constructor, so text from the layout fires no timeout and no
        // count.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts the wait, so the listener hears only once typing pauses.
                removeCallbacks(timeoutTask);
                postDelayed(timeoutTask, timeout);
                for (CharChangeListener listener : charChangeListeners) {
                    listener.onCharChanged(getRemainLength());
                }
            }
        });
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setTimeoutListener(OnTimeoutListener listener) {
        timeoutListener = listener;
    }

    /**
     * Tells the timeout listener the text now, in place of the pending timeout (on Enter, say).
     */
    public void blockStop() {
        removeCallbacks(timeoutTask);
        // Runs at once on the calling thread; does nothing if no listener is set.
        timeoutTask.run();
    }

    public void setMaxLength(int maxLength) {
        // Does not switch limiting on; setInputLimited does that.
        this.maxLength = maxLength;
    }

    /**
     * Whether input past the maximum length is refused; otherwise it is only counted.
     */
    public void setInputLimited(boolean inputLimited) {
        this.inputLimited = inputLimited;
    }

    /**
     * Characters left below the maximum length, negative once past it.
     */
    public int getRemainLength() {
        // A maximum of 10 with 12 characters gives -2. With no maximum (-1), the result is always
        // negative.
        return maxLength - getText().length();
    }

    /**
     * Sets the text and the maximum length it is counted against.
     */
    public void setText(String text, int maxLength) {
        this.maxLength = maxLength;
        setText(text);
    }

    public void setOnOverstepListener(OnOverstepListener listener) {
        overstepListener = listener;
    }

    public void addCharChangeListener(CharChangeListener listener) {
        charChangeListeners.add(listener);
    }

    public interface OnTimeoutListener {
        void onSuccess(String text);
    }

    public interface OnOverstepListener {
        void onOverstep();
    }

    public interface CharChangeListener {
        void onCharChanged(int remainLength);
    }
}
