/*
 * Composite input field: a horizontal LinearLayout holding a single-line EditText, which fills the
 * remaining width, and a small clear button to its right. A text watcher and a focus listener both
 * toggle the button's visibility, and tapping the button empties the field. initViews is called
 * from every constructor, so the public editText and clearButton exist as soon as construction
 * ends.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prirarix.whistle.R;
import com.prirarix.baselib.util.UiUtils;

public class XEditText extends LinearLayout
{
    public EditText editText;
    public ImageView clearButton;
    /**
     * The internal focus handler forwards each focus change to this listener; nothing is forwarded
     * while it is null.
     */
    private OnFocusChangeListener focusChangeListener;

    public XEditText(Context context)
    {
        super(context);
        initViews(context);
    }

    public XEditText(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        initViews(context);
    }

    public XEditText(Context context, AttributeSet attributeset, int defStyle)
    {
        super(context, attributeset, defStyle);
        initViews(context);
    }

    private void initViews(Context context)
    {
        // 16 is Gravity.CENTER_VERTICAL, so both children line up vertically in the row.
        setGravity(16);
        setPadding(0, 0, 0, 0);
        editText = new EditText(getContext());
        editText.setGravity(16);
        // A null background removes the default EditText underline.
        editText.setBackgroundDrawable(null);
        editText.setTextColor(getResources().getColor(R.color.text_color_50));
        editText.setHintTextColor(getResources().getColor(R.color.text_color_bb));
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the text is 14dp rather than 14sp and does not
        // follow the user's font scale.
        editText.setTextSize(1, 14F);
        editText.setPadding(0, 0, 0, 0);
        editText.setSingleLine(true);
        // Width 0 with weight 1 gives the EditText all the width left after the clear button; -1
        // is MATCH_PARENT height.
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(0, -1);
        layoutparams.weight = 1.0F;
        addView(editText, layoutparams);
        clearButton = new ImageView(getContext());
        // Converts 19dp to pixels for the current density, for example 57px at density 3.0. The
        // value is used for both sides of the square clear button.
        int px = (int)TypedValue.applyDimension(1, 19F, getContext().getResources().getDisplayMetrics());
        clearButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_btn_login_et_clear));
        clearButton.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        // 4 is INVISIBLE: the hidden button keeps its space, so the text field's width does not
        // shift when the button appears.
        clearButton.setVisibility(4);
        LinearLayout.LayoutParams layoutparams1 = new LinearLayout.LayoutParams(px,px);
        // 17 is Gravity.CENTER, which centres the button within its slot in the row.
        layoutparams1.gravity = 17;
        layoutparams1.leftMargin = UiUtils.dpToPx(context, 10.0F);
        addView(clearButton, layoutparams1);
        editText.addTextChangedListener(new TextWatcher(){


            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs on every edit, including the setText("") from the clear button, which hides
                // the button again. Unlike the focus handler, this check ignores focus.
                clearButton.setVisibility(TextUtils.isEmpty(s.toString()) ? 4 : 0);
            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            @Override
            public void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }
        });
        clearButton.setOnClickListener(new android.view.View.OnClickListener(){

            public void onClick(View view)
            {
                editText.setText("");
            }
        });
        editText.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener(){

            public void onFocusChange(View view, boolean flag)
            {
                // The clear button is only shown while the field is focused and not empty
                boolean flag1;
                ImageView imageview;
                // Both conditions are needed. For example, gaining focus with text "abc" shows the
                // button, while losing focus hides it even though the text remains.
                if(editText.hasFocus() && !TextUtils.isEmpty(editText.getText().toString()))
                    flag1 = true;
                else
                    flag1 = false;
                imageview = clearButton;
                int i;
                if(flag1)
                    i = 0;
                else
                    i = 4;
                imageview.setVisibility(i);
                // The external listener, if set, runs after the button state is updated and
                // receives the original view and focus flag.
                if(focusChangeListener != null)
                    focusChangeListener.onFocusChange(view, flag);
            }
        });
    }
}
