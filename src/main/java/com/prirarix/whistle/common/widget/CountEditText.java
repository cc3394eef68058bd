/*
 * A composite text field: an edit box with a remaining-character counter, a divider line and a
 * delete button, all inflated from one layout into this LinearLayout. Each constructor stores its
 * inputs in fields and then calls initView, which reads those fields to set the hint and the
 * visibility of the divider and delete button. The counter shows maxLength minus the current
 * length after every edit. It is visible only while the field has focus and is not full. Input is
 * capped by a length filter and then passed through the shared name filter.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.CommonUtils;

public class CountEditText extends LinearLayout {

	private Context context;
	
	public CopyEditText editText;
	private View divider;

	private boolean hideDivider = false;
	private String hint;
	private int maxLength = 16;

	private boolean showDelete;
	
	private String text;
	
	public View deleteButton;

	public CountEditText(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public CountEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Only this constructor reads the hint and hideDivider attributes, and it must do so
		// before initView, which uses both fields.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		hint = a.getString(R.styleable.CustomTextView_textHint);
		hideDivider = a.getBoolean(R.styleable.CustomTextView_hideDivider, false);
		initView();
	}
	
	public CountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView();
	}
	
	/**
	 * showDelete and text are assigned before initView because initView sets the delete button's
	 * visibility and the hint from them.
	 */
	public CountEditText(Context context, boolean showDelete, String text) {
		super(context);
		this.context = context;
		this.showDelete = showDelete;
		this.text = text;
		initView();
	}


	private void initView() {
		View v = LayoutInflater.from(context).inflate(R.layout.layout_count_edit_text_view, this, true);
		editText = (CopyEditText) v.findViewById(R.id.et);
		// The text argument wins over the hint attribute; in the one- and three-argument
		// constructors both are null.
		if (TextUtils.isEmpty(text)) {
			text = hint;
		}
		editText.setHint(text);
		final TextView countView = (TextView) v.findViewById(R.id.tv_count);
		TextWatcher textWatcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: with maxLength 16 and 5 characters entered, the counter shows 11; until
				// the first edit it keeps whatever the layout gave it.
				countView.setText(""+ (maxLength - editText.getText().toString().length()));
			}
			
		};
		divider = findViewById(R.id.v_divider);
		divider.setVisibility(hideDivider ? View.GONE:View.VISIBLE);
		// The LengthFilter runs before the name filter, so input stops at maxLength characters.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength),CommonUtils.getNameFilter()});
		editText.addTextChangedListener(textWatcher);
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Visibility is recomputed only when focus changes, not while typing, so filling
				// the field to 16 characters leaves the counter showing until focus moves.
				if (editText.hasFocus() && editText.getText().toString().length() != maxLength) {
					countView.setVisibility(View.VISIBLE);
				} else {
					countView.setVisibility(View.GONE);
				}
			}
		});
		deleteButton = v.findViewById(R.id.btn_delete_item);
		// INVISIBLE rather than GONE keeps the button's space in the row, so the edit box width is
		// the same with or without delete.
		deleteButton.setVisibility(showDelete ? View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Hiding uses GONE, matching the hideDivider attribute, so the divider's space is dropped too.
	 */
	public final void setDividerVisible(boolean be){
		divider.setVisibility(be?View.VISIBLE:View.GONE);
	}
	
}
