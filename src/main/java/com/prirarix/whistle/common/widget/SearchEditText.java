/*
 * Builds a two-state search bar in code. setSearching is the single switch between the folded
 * state and the searching state. When folded, the input is not focusable and a tap on it acts as a
 * click. When searching, it takes focus and the keyboard, and the cancel button shows. Both click
 * listeners go through setSearching, whose early return keeps repeated calls from reaching the
 * listeners twice.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.widget.AnanEditText;

/**
 * Search bar: an input that stays a plain "搜索" button until it is tapped, then takes the focus,
 * shows the keyboard and a "取消" button, and tells startListener. Cancelling clears the input,
 * folds the bar back and tells cancelListener.
 */
public class SearchEditText extends LinearLayout {

    public final AnanEditText editText;
    private final TextView cancelButton;
    public boolean searching = false;
    public OnSearchStartListener startListener;
    public OnSearchCancelListener cancelListener;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new AnanEditText(context);
        editText.setHint("搜索");
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Not focusable, so a tap is delivered as a click to the listener below instead of placing
        // a cursor.
        editText.setFocusable(false);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearching(true);
            }
        });
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        cancelButton = new TextView(context);
        cancelButton.setText("取消");
        // Padding is in raw pixels, not dp.
        cancelButton.setPadding(24, 0, 0, 0);
        cancelButton.setVisibility(GONE);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearching(false);
            }
        });
        addView(cancelButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Opens or folds the search; only a change of state reaches the listeners.
     */
    public void setSearching(boolean searching) {
        if (this.searching == searching) {
            return;
        }
        this.searching = searching;
        setCancelVisibility(searching);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (searching) {
            // Focusable in touch mode must be set before requestFocus, which otherwise fails in
            // touch mode and leaves the keyboard with no target.
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
            if (startListener != null) {
                startListener.onSearchStart();
            }
        } else {
            // The text is cleared before the keyboard hides and focus is dropped, so the next
            // search starts empty.
            setInputClear();
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            // setFocusable(false) also clears focusable-in-touch-mode, putting the input back to
            // the click-only state.
            editText.setFocusable(false);
            if (cancelListener != null) {
                cancelListener.onSearchCancel();
            }
        }
    }

    /**
     * Only toggles the button; it changes neither searching nor calls a listener.
     */
    public void setCancelVisibility(boolean visible) {
        cancelButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setInputClear() {
        editText.setText("");
    }

    public interface OnSearchStartListener {
        void onSearchStart();
    }

    public interface OnSearchCancelListener {
        void onSearchCancel();
    }
}
