/*
 * Runs one of two screens of a phone-binding flow, picked by the "step_flag" argument: a phone
 * step (number plus password) and a code step (SMS-style code with a 120 s countdown). In the
 * phone step, submit either posts bindPhoneNumber through bindPhone or, while a recent bind is
 * still within its window, checks the password locally against the stored hash; either way it
 * stores the password in activity.titleText and swaps in activity.verifyFragment. In the code
 * step, submit sends a GET checkVerifyCode and, on success, marks the current user's phone as
 * verified and finishes the activity. The two steps share state through the preference keys
 * "key_bind_phone" and "key_virgin" and the host activity's titleText, inVerifyStep and fragment
 * fields.
 */
package com.prirarix.whistle.module.setting.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.app.StartupDoneTask;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.ObjectTypeToken34;
import com.prirarix.whistle.common.http.ObjectTypeToken12;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.XEditText;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * 绑定手机号码
 */
public final class BindPhoneFragment extends BaseFragment {

	/**是否为第一步（输入手机号）*/
	private boolean isPhoneStep = true;

	/**
	 * Wrapper widgets whose inner editText fields are cached below as phoneInput and codeInput; in
	 * the phone step the second field holds the password, in the code step the code.
	 */
	private XEditText codeField, phoneField;

	EditText codeInput, phoneInput;

	TextView submitButton;

	/**密码输错次数*/
	private int wrongPasswordCount = 0;

	/**倒计时秒数*/
	private TextView countDownView;

	/**重新获取验证码*/
	private TextView retryView;

	/**没有收到验证码*/
	private TextView noCodeView;

	/**
	 * Set in onAttach, so it is non-null from then on and is used by every listener and the timer.
	 */
	BindPhoneActivity activity;
	WhistleApplication application;

	/**
	 * Filled only by the retry click, from the current user's student number.
	 */
	private String studentNumber = "";

	/**
	 * 验证码120秒倒计时
	 */
	final class VerifyCodeTimer extends CountDownTimer {

		/**
		 * Set once the remaining time drops below 100 ms, so no later tick overwrites the text.
		 */
		private boolean isFinishing = false;

		/**
		 * Must only be built in the code step, because countDownView and retryView are looked up
		 * only there; it shows the countdown, hides retry and places the code field left of the
		 * countdown with a 48 dp height and 10 dp right margin.
		 */
		public VerifyCodeTimer() {
			// The extra 100 ms makes the first tick read 120100 / 1000 = 120, so the label starts
			// at "120s".
			super(120100L, 1000);
			countDownView.setVisibility(View.VISIBLE);
			retryView.setVisibility(View.GONE);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPx(activity, 48));
			lp.addRule(RelativeLayout.LEFT_OF, (false ? R.id.tv_retry_btn : R.id.tv_time_count_down));
			lp.rightMargin = UiUtils.dpToPx(activity, 10);
			codeField.setLayoutParams(lp);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (!isFinishing) {
				countDownView.setText(String.valueOf(millisUntilFinished / 1000) + "s");

				if (millisUntilFinished < 100) {
					isFinishing = true;
				}
			}
		}

		@Override
		public void onFinish() {
			// Swaps the countdown for the retry button and re-anchors the code field to the left
			// of the retry button, mirroring the constructor.
			countDownView.setVisibility(View.GONE);
			retryView.setVisibility(View.VISIBLE);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPx(activity, 48));
			lp.addRule(RelativeLayout.LEFT_OF, (true ? R.id.tv_retry_btn : R.id.tv_time_count_down));
			lp.rightMargin = UiUtils.dpToPx(activity, 10);
			codeField.setLayoutParams(lp);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BindPhoneActivity; any other activity makes this cast throw
		// ClassCastException.
		this.activity = (BindPhoneActivity) activity;
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_bind_phone, null);

		/* 让空白处点击失效 */
		view.setOnClickListener(codeClickListener);

		//初始化TextView
		phoneField = (XEditText) view.findViewById(R.id.et1);
		codeField = (XEditText) view.findViewById(R.id.et2);
		phoneInput = phoneField.editText;
		codeInput = codeField.editText;
		submitButton = (TextView) view.findViewById(R.id.tv_commit_btn);

		//初始化数据
		Bundle bundle = getArguments();
		// Arguments come from the host: "et1_hint" and "confirm_text" set the texts, and a missing
		// "step_flag" reads as false, which selects the code step.
		codeInput.setHint(bundle.getString("et1_hint")); //设置第二EditText的hint值
		submitButton.setText(bundle.getString("confirm_text")); //设置界面中的确认键的值
		isPhoneStep = bundle.getBoolean("step_flag");

		application = WhistleApplication.getInstance2();
		// Phone step: an 11-digit numeric phone field and a password field limited to 16
		// characters.
		if (isPhoneStep) {
			activity.inVerifyStep = false;
			phoneInput.setHint(R.string.bind_phone_mobile_phone_hint);
			phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
			phoneInput.setEnabled(true);
			phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);

			UserBean ub = application.getCurrentUser();
			// Prefills only for a real user (compared by identity with the default user) who has a
			// cell phone on record but no verified phone yet.
			if (ub != UserBean.getDefaultUser()) {
				String mPhoneNumber = ub.getCelphone();
				if (TextUtils.isEmpty(ub.getVerify_phone()) && !TextUtils.isEmpty(mPhoneNumber)) {
					phoneInput.setText(mPhoneNumber);
				}
			}

			codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// 密码长度限制
			codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
			phoneInput.requestFocus();
			// Submit starts enabled only when both fields hold text; the watcher below recomputes
			// this after every edit of either field.
			submitButton.setEnabled(TextUtils.isEmpty(phoneInput.getText().toString().trim())
					|| TextUtils.isEmpty(codeInput.getText().toString().trim()) ? false : true);

			TextWatcher textWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					submitButton.setEnabled(TextUtils.isEmpty(phoneInput.getText().toString().trim())
							|| TextUtils.isEmpty(codeInput.getText().toString()) ? false : true);
				}
			};
			phoneInput.addTextChangedListener(textWatcher);
			codeInput.addTextChangedListener(textWatcher);

			// Opening the keyboard is posted 100 ms later on the main handler instead of being
			// called during view creation.
			application.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					WhistleUtils.showSoftInput(activity, phoneInput);
				}
			}, 100);

		} else {
			// These three views exist in the layout for both steps but are only wired up here, in
			// the code step.
			countDownView = (TextView) view.findViewById(R.id.tv_time_count_down);
			retryView = (TextView) view.findViewById(R.id.tv_retry_btn);
			noCodeView = (TextView) view.findViewById(R.id.tv_no_receive_verify_code);

			noCodeView.setVisibility(View.VISIBLE);
			noCodeView.setOnClickListener(codeClickListener);
			// The number the code was sent to is shown as a hint in a disabled field with its
			// clear button hidden, so it cannot be edited here.
			phoneInput.setHint(PreferenceUtils.getString("key_bind_phone", ""));
			phoneInput.setEnabled(false);
			phoneField.clearButton.setVisibility(View.INVISIBLE);
			codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
			// 返回按钮文字改为“上一步”
			activity.backTextView.setText("\u4e0a\u4e00\u6b65");
			activity.inVerifyStep = true;

			codeInput.requestFocus();
			// In this step only the code field decides whether submit is enabled.
			submitButton.setEnabled(TextUtils.isEmpty(codeInput.getText().toString().trim()) ? false : true);

			TextWatcher textWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					submitButton.setEnabled(TextUtils.isEmpty(codeInput.getText().toString()) ? false : true);
				}
			};
			codeInput.addTextChangedListener(textWatcher);

			application.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					WhistleUtils.showSoftInput(activity, codeInput);
				}
			}, 100);

			// The countdown starts as soon as the code screen is created, since a code was just
			// requested.
			new VerifyCodeTimer().start();

			//重新获取验证码
			retryView.setOnClickListener(codeClickListener);
		}

		//设置提交事件
		submitButton.setOnClickListener(submitClickListener);

		return view;
	}

	/**
	 * Clears the field, then replaces the container's content with activity.verifyFragment and
	 * adds the transaction to the back stack so Back returns to this screen.
	 */
	private void returnToPreviousStep() {
		codeInput.setText("");
		FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
		transaction.replace(activity.containerId, activity.verifyFragment);
		transaction.addToBackStack(null);  // using back button to the previous page or fragment.
		transaction.commit();
	}

	private ContinuousClickListener codeClickListener = new ContinuousClickListener(500) {

		@Override
		public void onContinuousClick(View v) {
			// The root view also uses this listener, and its id falls into the default case, so
			// clicks on empty space do nothing.
			switch (v.getId()) {
			case R.id.tv_no_receive_verify_code:  // 没有收到验证码时打开反馈
				FeedbackConfig.openFeedbackWithUserInfo(context);
				break;
			// Resends the bind request with the password kept in activity.titleText and the stored
			// phone; mControl is false, so success restarts the countdown instead of navigating.
			case R.id.tv_retry_btn: {
				// 重新获取验证码
				if (!TextUtils.isEmpty(WhistleApplication.getInstance2().getCurrentUser().getStudent_number())) {
					studentNumber = WhistleApplication.getInstance2().getCurrentUser().getStudent_number();
					bindPhone(studentNumber, activity.titleText, PreferenceUtils.getString("key_bind_phone", ""), false);
				} else {
					AppLogger.warn(activity.getClass().getName(), "myInfo is null");
				}
			}
				break;
			default:
				break;
			}
		}
	};

	private ContinuousClickListener submitClickListener = new ContinuousClickListener(500) {

		@Override
		public void onContinuousClick(View v) {

			// Both steps need the current user's student number; without one the click is only
			// logged.
			final String studentNumber;
			if (!TextUtils.isEmpty(WhistleApplication.getInstance2().getCurrentUser().getStudent_number())) {
				studentNumber = WhistleApplication.getInstance2().getCurrentUser().getStudent_number();
			} else {
				AppLogger.warn(activity.getClass().getName(), "myInfo is null");
				return;
			}

			if (isPhoneStep) {
				String phone = phoneInput.getText().toString();

				String boundNumber = application.getCurrentUser().getVerify_phone();
				// Checks run in order: phone format, then whether this is already the user's
				// verified number, and only then the request or local path.
				if (!CommonUtils.isPhoneNumber(phone)) {
					ToastUtils.show(activity, R.string.mobile_phone_type_is_error);
				} else if (!TextUtils.isEmpty(boundNumber) && phone.equals(boundNumber)) {
					ToastUtils.show(activity, R.string.this_phone_number_is_your_bond);
				} else {

					String bindNumber = PreferenceUtils.getString("key_bind_phone", "");
					String bindPhone = phoneInput.getText().toString();

					// The stored value is split on ":" and its first part is passed as the second
					// argument of hashPassword; the result is compared with the whole stored
					// value.
					String virginCode = PreferenceUtils.getString("key_virgin", "");
					String virgin = CommonUtils.hashPassword(codeInput.getText().toString(), virginCode.split(":")[0]);

					// 发过验证码的号码与当前所填的号码不一样
					if ((!TextUtils.isEmpty(bindNumber) && !bindPhone.equals(bindNumber))) {

						bindPhone(studentNumber, codeInput.getText().toString(), phone, true);
					} else {

						// startupDone is cleared on each successful bind and a StartupDoneTask is
						// posted 120000 ms later; while it is false, the same number skips the
						// server and is checked locally.
						if (application.startupDone) {
							bindPhone(studentNumber, codeInput.getText().toString(), phone, true);
						} else {
							// An empty stored hash skips the local check and lets any password
							// through to the code step.
							if (!TextUtils.isEmpty(virginCode) && !virgin.equals(virginCode)) {
								ToastUtils.show(activity, R.string.password_is_error);
							} else {
								// Only the first number is stored here; an existing stored number
								// is kept.
								if (TextUtils.isEmpty(PreferenceUtils.getString("key_bind_phone", ""))) {
									PreferenceUtils.putString("key_bind_phone", bindPhone);
								}

								// The password is kept on the activity so the retry button can
								// resend it.
								activity.titleText = codeInput.getText().toString();
								returnToPreviousStep();
								WhistleUtils.showSingleButtonDialog(activity, R.string.hint, R.string.verify_code_120s_limit_content, R.string.know, false, null);
							}
						}
					}

				}
			} else {
				// Code step: the typed code is checked on the server; setLoadingProgress here is
				// paired with showContent in onFinish.
				final String validateCode = codeInput.getText().toString();
				setLoadingProgress(1);

				WhistleHttpApi api = WhistleHttpApi.getInstance();
				DefaultResponseListener listener = new DefaultResponseListener() { // 校验验证码

					@Override
					public void onSuccess(HttpResponse2 response) {
						// The verified phone comes from the stored "key_bind_phone", not from the
						// disabled field, and the flag is set to 1 before the user is saved.
						UserBean ub = application.getCurrentUser();
						ub.setVerify_phone(PreferenceUtils.getString("key_bind_phone", ""));
						ub.setVerify_phone_flag(1);
						application.updateUserInfo(ub);
						ToastUtils.show(activity, R.string.bind_phone_successfully);
						activity.finish();
					}

					@Override
					public void onFailure(HttpResponse2 response) {
						DataObject data = (DataObject) response.data;
						// 80014 and 80005 open a two-button dialog (finish the activity or open
						// feedback), 80009 and 80007 show the wrong-code toast, and any other
						// status shows the server's message.
						switch (data.getStatus()) {
						case 80014:
						case 80005:
							WhistleUtils.showCenterDialog(activity,
									R.string.hint,
									R.string.verify_code_input_counts_to_many,
									R.string.try_again_another_day,
									R.string.question_feedback,
									false,
									new ContinuousClickListener(
											500) {

										@Override
										public void onContinuousClick(View v) {
											activity.finish();
										}
									},
									new ContinuousClickListener(
											500) {

										@Override
										public void onContinuousClick(View v) {
											FeedbackConfig.openFeedbackWithUserInfo(context);
										}
									});
							break;
						case 80009:
						case 80007:
							ToastUtils.show(activity,R.string.verify_code_is_error);
							break;
						default:
							ToastUtils.show(data.getMsg());
							break;
						}
					}

					@Override
					public void onFinish(HttpResponse2 response) {
						super.onFinish(response);
						showContent();
						// Both listeners read response.data as a DataObject to log its status and
						// message whatever the outcome.
						DataObject data = (DataObject) response.data;
						AppLogger.info("BindPhoneNumber", " checkVerifyCode"
								+ "  errorCode: " + data.getStatus() + "  errorMsg: " + data.getMsg());
					}

				};
				HashMap<String, String> params = new HashMap<>();
				params.put("student_number", studentNumber);
				params.put("code", validateCode);
				Type type = new ObjectTypeToken12().getType();
				HttpDispatcher.dispatch(new HttpResponse2(100076, "m=user&a=checkVerifyCode", params, listener, type,
						HttpRequest.HttpMethod.GET));
			}
		}
	};

	/**
	 * Posts bindPhoneNumber with the student number, password and phone; mControl true moves to
	 * the code step on success, false only restarts the countdown for a retry.
	 */
	private void bindPhone(final String student_number, final String password, final String phone, final boolean mControl) {
		setLoadingProgress(1);
		WhistleHttpApi api = WhistleHttpApi.getInstance();
		DefaultResponseListener listener = new DefaultResponseListener() { //绑定手机号码.
					@Override
					public void onSuccess(HttpResponse2 response) {
						application.startupDone = false;
						// The handler is created on first use; clearing all its callbacks first
						// leaves only one pending StartupDoneTask, so each success restarts the
						// 120 s window.
						if (application.uiHandler == null) {
							application.uiHandler = new Handler();
						}
						application.uiHandler.removeCallbacksAndMessages(null);
						application.uiHandler.postDelayed(new StartupDoneTask(application), 120000L);
						if (mControl) {

							// On the forward path the password is kept for retries, its hash is
							// stored with a null salt argument, and the phone becomes the stored
							// number that later checks compare against.
							activity.titleText = password;
							returnToPreviousStep();
							PreferenceUtils.putString("key_virgin", CommonUtils.hashPassword(password, null));
							PreferenceUtils.putString("key_bind_phone", phone);
						} else {
							new VerifyCodeTimer().start();
						}
					}

					@Override
					public void onFailure(HttpResponse2 response) {
						DataObject data = (DataObject) response.data;
						// 80010 and 80003 open the "too many requests" dialog and 80005 the "too
						// many inputs" dialog, both offering finish or feedback; 80016 shows a
						// toast that the number is already bound, and other statuses show the
						// server's message.
						switch (data.getStatus()) {
						case 80010:
						case 80003:
							WhistleUtils.showCenterDialog(activity, R.string.hint, R.string.verify_code_request_counts_to_many,
									R.string.try_again_another_day, R.string.question_feedback
									, false,
									new ContinuousClickListener(500) {
										@Override
										public void onContinuousClick(View v) {
											activity.finish();
										}
									}, new ContinuousClickListener(500) {
										@Override
										public void onContinuousClick(View v) {
											FeedbackConfig.openFeedbackWithUserInfo(context);
										}
									});
							break;
						case 80005:
							WhistleUtils.showCenterDialog(activity, R.string.hint, R.string.verify_code_input_counts_to_many,
									R.string.try_again_another_day, R.string.question_feedback, false
									, new ContinuousClickListener(500) {
										@Override
										public void onContinuousClick(View v) {
											activity.finish();
										}
									}, new ContinuousClickListener(500) {
										@Override
										public void onContinuousClick(View v) {
											FeedbackConfig.openFeedbackWithUserInfo(context);
										}
									});
							break;
						case 80011:
							// The counter lives on this fragment instance: the first nine failures
							// show a toast, and the tenth (count 10 > 9) and later ones show a
							// dialog instead.
							wrongPasswordCount++;
							if (wrongPasswordCount > 9) {
								WhistleUtils.showSingleButtonDialog(activity, R.string.hint, R.string.password_input_error_counts_to_many
										, R.string.ok_ok, false, null);
							} else {
								ToastUtils.show(activity, R.string.password_is_error);
							}
							break;
						case 80016:
							ToastUtils.show(activity, R.string.this_phone_number_is_bond);
							break;
						default:
							ToastUtils.show(data.getMsg());
							break;
						}
					}

					@Override
					public void onFinish(HttpResponse2 response) {
						super.onFinish(response);
						showContent();
						DataObject data = (DataObject) response.data;
						AppLogger.info("BindPhoneNumber", "  bindPhoneNumber"
								+ "  errorCode: " + data.getStatus() + "  errorMsg: " + data.getMsg());
					}
				};
		HashMap<String, String> params = new HashMap<>();
		params.put("student_number", student_number);
		params.put("password", password);
		params.put("verify_phone", phone);
		Type type = new ObjectTypeToken34().getType();
		HttpDispatcher.dispatch(new HttpResponse2(100077, "m=user&a=bindPhoneNumber", params, listener, type,
				HttpRequest.HttpMethod.POST));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes the host only when the result for request code 222 comes back with RESULT_OK;
		// other results are ignored.
		if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
			activity.finish();
		}
	}
}
