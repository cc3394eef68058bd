package com.prirarix.whistle.module.notice.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

final class NoticePublishActivity$25 implements TextWatcher {
	final NoticePublishActivity activity;

	NoticePublishActivity$25(NoticePublishActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		// Each clear button is shown only while its field has text; the time field is checked
		// without trim, so spaces count as text.
		activity.activityTimeCleanButton
				.setVisibility(TextUtils.isEmpty(activity.activityTimeText
						.getText()) ? View.GONE : View.VISIBLE);
		activity.locationCleanButton.setVisibility(TextUtils
				.isEmpty(activity.locationEdit.getText().toString()) ? View.GONE
				: View.VISIBLE);
	}

	@Override
	public final void beforeTextChanged(CharSequence charsequence, int i, int j,
			int k) {
	}

	@Override
	public final void onTextChanged(CharSequence charsequence, int i, int j,
			int k) {
	}
}
