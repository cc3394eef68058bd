package com.prirarix.whistle.module.notice.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

final class NoticePublishActivity$24 implements TextWatcher {
	final NoticePublishActivity activity;

	NoticePublishActivity$24(NoticePublishActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		// Send is enabled only when title, body and receiver count all contain non-whitespace
		// text.
		activity.sendButton
				.setEnabled(!TextUtils.isEmpty(activity.titleEdit.getText()
						.toString().trim())
						&& !TextUtils.isEmpty(activity.contentEdit.getText()
								.toString().trim())
						&& !TextUtils
								.isEmpty(activity.receiverCountText.getText()
										.toString().trim()));
		// The enabled state is cached so other code can restore it later.
		activity.sendButtonWasEnabled = activity.sendButton.isEnabled();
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
