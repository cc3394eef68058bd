/*
 * Hosts the two steps of binding a phone as two BindPhoneFragment instances. They differ only by
 * their arguments: the input hint, the button text and a step flag. onCreate adds the first step.
 * Both the title back button and the back key go to handleBack, which pops back to the first step
 * and makes a new verify fragment while inVerifyStep is set, and closes the activity otherwise.
 */
package com.prirarix.whistle.module.setting.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;

public class BindPhoneActivity extends IphoneTitleBarActivity  {

	int containerId;
	FragmentManager fragmentManager;
	private BindPhoneFragment phoneFragment;
	BindPhoneFragment verifyFragment;

	boolean inVerifyStep = false;
	String titleText;
	TextView backTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments are made again below, so restored ones are not kept.
		super.onCreate(null);
		setContentView(R.layout.activity_bind_phone_layout);
		setIphoneTitle(R.string.bind_phone);

		phoneFragment = new BindPhoneFragment();
		phoneFragment.setArguments(createArguments("登录密码", "下一步", true));
		createVerifyFragment();
		containerId = R.id.container;
		fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().add(R.id.container, phoneFragment).commit();
	}

	@Override
	protected View createLeftView() {
		backTextView = (TextView) generateDefaultLeftView();
		backTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		return backTextView;
	}

	/**
	 * Packs the three values each step fragment is given: input hint, confirm button text and
	 * whether it is the first step.
	 */
	private static Bundle createArguments(String et1_hint, String confirm_text, boolean step_flag) {
		Bundle bundle = new Bundle();
		bundle.putString("et1_hint" ,et1_hint);
		bundle.putString("confirm_text" ,confirm_text);
		bundle.putBoolean("step_flag" ,step_flag);
		return bundle;
	}

	private void createVerifyFragment() {
		verifyFragment = new BindPhoneFragment();
		verifyFragment.setArguments(createArguments("验证码", "提交", false));
	}

	private void handleBack() {
		// Popping the back stack, removing the used verify fragment and making a new one means the
		// next verify step gets a fresh instance. The back label is restored and the flag is
		// cleared.
		if(inVerifyStep) {
			fragmentManager.popBackStack();
			fragmentManager.beginTransaction().remove(verifyFragment).commit();
			createVerifyFragment();
			backTextView.setText("返回");
			inVerifyStep = false;
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

}
