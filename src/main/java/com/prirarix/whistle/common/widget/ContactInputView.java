/*
 * A horizontal row with a fixed 96 dp label and a single-line input that takes the remaining
 * width. The constructor reads text, hint and inputType from the XML attribute set and applies
 * them to the label and the input, so the view is configured in layouts through these platform
 * attributes. The setters and getInputText act directly on the child views, and setEnabled passes
 * its state on to the input.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.util.UiUtils;

/**
 * One contact field to edit: its label (android:text) and a single-line input that takes the
 * android:hint and android:inputType given to the view.
 */
public class ContactInputView extends LinearLayout {
    /**
     * The positions in this array are the indices read from the TypedArray below (0 text, 1 hint,
     * 2 inputType), so the two must stay in step.
     */
    private static final int[] ATTRS = {android.R.attr.text, android.R.attr.hint, android.R.attr.inputType};

    public final Context context;
    public final TextView labelView;
    public final EditText inputView;

    /**
     * This is the only constructor, so the view is always built with an attribute set, normally
     * from XML.
     */
    public ContactInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        labelView.setTextColor(0xff505050);
        addView(labelView, new LayoutParams(UiUtils.dpToPx(context, 96f), LayoutParams.WRAP_CONTENT));

        inputView = new EditText(context);
        inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        inputView.setSingleLine(true);
        addView(inputView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // With a custom attribute array, the TypedArray returns its values in the array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        labelView.setText(a.getText(0));
        inputView.setHint(a.getText(1));
        // When android:inputType is absent, the input falls back to plain text.
        inputView.setInputType(a.getInt(2, InputType.TYPE_CLASS_TEXT));
        // recycle hands the TypedArray back for reuse, so it must not be read after this line.
        a.recycle();
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setInputText(String text) {
        inputView.setText(text);
    }

    public String getInputText() {
        return inputView.getText().toString();
    }

    /**
     * The base setEnabled only affects this layout; the EditText needs its own call to stop taking
     * input, while the label is left as it is.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        inputView.setEnabled(enabled);
    }
}
