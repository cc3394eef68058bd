package com.prirarix.whistle.module.notice.view;

import android.view.View;

import com.prirarix.whistle.common.entity.AuthorityListBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

final class NoticePublishActivity$2 extends DefaultResponseListener {
	final NoticePublishActivity activity;

	NoticePublishActivity$2(NoticePublishActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(HttpResponse2 httpresponse) {
		DataObject dataobject = (DataObject) httpresponse.data;
		// Flag and isAuthor are reported by the server as integers, where 1 means true.
		boolean flagSet = ((AuthorityListBean) dataobject.getData()).getFlag() == 1;
		activity.isAuthor = ((AuthorityListBean) dataobject.getData())
				.getIsAuthor() == 1;
		boolean canSendSMS = ((AuthorityListBean) dataobject.getData())
				.canSendSMS();
		activity.initialSmsChecked = ((AuthorityListBean) dataobject
				.getData()).isSendSMSOpen();
		// A checkbox state the user saved earlier takes precedence over the server's default SMS
		// setting.
		if (!activity.hasSmsCheckState) {
			activity.sendSmsChecked = ((AuthorityListBean) dataobject.getData())
					.isSendSMSOpen();
			activity.application.setSmsOpen(activity.sendSmsChecked);
		}
		activity.smsCheckBox.setChecked(activity.sendSmsChecked);
		activity.application.updateAuthority(flagSet, activity.isAuthor, canSendSMS);
		WhistleUtils.setLoginInfo(
				((AuthorityListBean) dataobject.getData())
						.getSms_template_flag(),
				((AuthorityListBean) dataobject.getData())
						.getSms_template_text());
		activity.application.smsUrlFlag = ((AuthorityListBean) dataobject.getData())
				.getSms_url_flag();
		// The SMS edit button is expanded to 77dp only if it was gone, and hidden only if it was
		// visible, so repeated responses do not animate again.
		if (canSendSMS) {
			if (activity.editSmsButton.getVisibility() == View.GONE) {
				DisplayUtils.expandView(activity.editSmsButton,
						UiUtils.dpToPx(activity.context, 77.0F));
			}
		} else if (activity.editSmsButton.getVisibility() == View.VISIBLE) {
			DisplayUtils.collapseView(activity.editSmsButton);
		}
		activity.loadingView.setVisibility(View.GONE);
		activity.sendButton.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onFailure(HttpResponse2 httpresponse) {
		// On failure, the loading view is swapped for the send button just as on success, but
		// authority settings are left unchanged.
		activity.loadingView.setVisibility(View.GONE);
		activity.sendButton.setVisibility(View.VISIBLE);
	}
}
