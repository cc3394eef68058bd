/*
 * Shows the account security screen with a change-password row and a bind-phone row. onCreate
 * reads the cloud config's password_change mode, which decides whether the password row is hidden
 * and what a tap on it opens. The phone row gets either the masked bound number or a hint.
 * onResume calls refreshPhoneText again, which rewrites the row from the user object held since
 * onCreate.
 */
package com.prirarix.whistle.module.setting.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.prirarix.baselib.swipeback.SwipeBackPresenter;
import com.prirarix.baselib.swipeback.SwipeBackView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

public class AccountSafeActivity extends
		SwipeBackActivity<SwipeBackView, SwipeBackPresenter<SwipeBackView>> implements
		View.OnClickListener {

	private View changePasswordView;
	private View bindPhoneView;

	private UserBean user;
	private TextView phoneText;

	/**
	 * Stays 1, the in-app form, when the cloud config or its app section is missing.
	 */
	private int passwordChangeType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIphoneTitle("账号安全");
		setContentView(R.layout.activity_account_safe_layout);
		phoneText = (TextView) $(R.id.setting_item_content);
		changePasswordView = $(R.id.setting_change_password);
		changePasswordView.setOnClickListener(this);
		bindPhoneView = $(R.id.setting_bind_phone_view);
		bindPhoneView.setOnClickListener(this);

        user = app.getCurrentUser();
		FeedbackConfig feedbackConfig = app.databaseHelperRef;
        bindPhoneView.setVisibility(View.VISIBLE);
		if (app.cloudConfig != null && app.cloudConfig.getApp_cfg() != null) {
			// 3 hides the entry; 1 opens the in-app form, any other value opens the configured URL
			passwordChangeType = app.cloudConfig.getApp_cfg().getPassword_change();
		}
		changePasswordView.setVisibility(passwordChangeType == 3 ? View.GONE : View.VISIBLE);

		user = app.getCurrentUser();
		((TextView) changePasswordView.findViewById(R.id.setting_item_tv)).setText(R.string.change_password);
		((TextView) bindPhoneView.findViewById(R.id.setting_item_tv)).setText(R.string.bind_phone);
		phoneText = (TextView) bindPhoneView.findViewById(R.id.setting_item_content);
		// A bound phone is shown masked in mid grey (141); an unbound one shows the hint in the
		// lighter grey (187).
		if (user.hasBindPhone()) {
            refreshPhoneText();
		} else {
			phoneText.setText(R.string.bind_phone_can_used_to_get_back_pwd);
			phoneText.setTextColor(Color.rgb(187, 187, 187));
		}
        phoneText.setVisibility(View.VISIBLE);
	}

	@Override
	protected View createLeftView() {
		return super.generateDefaultLeftView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.setting_change_password:
			// Any mode other than 1 opens the configured password URL; mode 3 cannot reach here
			// because the row is hidden. Only the in-app form path logs the 062 event.
			if (passwordChangeType == 1) {
				startActivity(new Intent(this, ChangePasswordActivity.class));
				StatisticsUtils.onCountEvent(this, "062", StatisticsUtils.buildDomainParams());
			} else {
				WhistleUtils.openUrl(this, app.cloudConfig.getApp_cfg().getPassword_url());
			}

			break;
		case R.id.setting_bind_phone_view:
			WhistleUtils.openBindPhonePage(this, false);
			StatisticsUtils.onCountEvent(this, "061", StatisticsUtils.buildDomainParams());
			break;
		default:
			break;
		}

	}

    private void refreshPhoneText() {
        // Writes only when the stored phone is non-empty, so otherwise whatever onCreate put in
        // the row stays.
        if (user != null && user.hasBindPhone()) {
            String phone = user.getVerify_phone();
            if(!TextUtils.isEmpty(phone)) {
                phone = WhistleUtils.maskPhone(phone);
                phoneText.setText(phone);
                phoneText.setTextColor(Color.rgb(141, 141, 141));
            }
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
        refreshPhoneText();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
