/*
 * Drives a three-step password recovery screen, with one fragment instance per step, inside a host
 * activity that holds the state shared between steps. Step 1 checks the student number on the
 * server and stores the returned user info on the host. Step 2 checks name, ID card number and
 * phone, either against that info or through a server check. Step 3 takes a verification code and
 * a new password, submits them, and hands off to PasswordResetHandler. Each step advances by
 * pushing a new instance through showStep, and each request reports back through a
 * DefaultResponseListener that branches on the returned status code.
 */
package com.prirarix.whistle.module.setting.view;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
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
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.entity.CheckStudentNumberBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.PasswordResetHandler;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.XEditText;

public final class GetBackPasswordStepFragment extends BaseFragment {

	/**
	 * Log tag used by every onError handler in this class when it logs the failing call's status
	 * and message.
	 */
	private static final String TAG = "GetPassword";
	
	/**
     * 输入学号
     */
    private static final int INPUT_STUDENT_NUMBER = 1;
    /**
     * 核对姓名、身份证号和手机号
     */
    private static final int INPUT_PASSWRODS = 2;
    /**
     * 输入验证码并设置新密码
     */
    private static final int VALID_MOBILE = 3;
	/**
	 * Selects which of the three step layouts createContentView builds and which branch the commit
	 * button runs. The constructor sets it, so the default of 1 only applies if nothing else
	 * assigns it.
	 */
	private int step = 1;
	/**
	 * Each step is a separate instance created by showStep with the step it should display.
	 */
	public GetBackPasswordStepFragment(int step) {
		this.step = step;
	}
	
	/**
	 * The host must be a GetBackPasswordActivity, or this cast throws ClassCastException. All
	 * cross-step state (studentNumber, userInfo, enteredPhone, hasVerifyPhone) is read from and
	 * written to that host.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (GetBackPasswordActivity) activity;
	}
	
	/**
	 * These three EditTexts are the inner editors of the XEditText wrappers below. The same three
	 * widgets hold different data in each step, as set up in createContentView.
	 */
	EditText verifyCodeEdit;
	EditText passwordEdit;
	private XEditText verifyCodeInput;
	private XEditText passwordInput;
	private View pwdRuleView;
	private View noReceiveCodeView;
	private TextView countDownView;
	private View retryView;
	private View divider2View;
	private View divider3View;
	private View codePanel;
	/**
	 * 提交按钮
	 */
	TextView commitButton;
	/**
	 * 学号/姓名/手机号
	 */
	EditText studentNumberEdit;
	private XEditText studentNumberInput;
	/**
	 * Shared host reference set in onAttach. Later steps depend on values earlier steps stored
	 * here, for example userInfo from step 1.
	 */
	GetBackPasswordActivity activity;
	/**
	 * Handles the "didn't receive code" link and the retry button, and is also set on the root
	 * layout. The 500 passed to ContinuousClickListener is the same value used by every listener
	 * in this class.
	 */
	private ContinuousClickListener continuousClickListener = new ContinuousClickListener(500){
		@Override
		public void onContinuousClick(View v) {
			int id = v.getId();
			if (id == R.id.tv_no_receive_verify_code){
				FeedbackConfig.openFeedbackWithUserInfo(context);
			}else if(id == R.id.tv_retry_btn){
				// Retry resends to the phone typed in step 2 if one was confirmed there; otherwise
				// it uses the verify phone from the step 1 user info.
				String phoneNumber = TextUtils.isEmpty(activity.enteredPhone) ? 
										activity.userInfo.getVerify_phone() : 
										activity.enteredPhone;
				// Retry stays on the current step (goToStep3 false) and restarts the countdown. It
				// locks resume for two minutes only when no entered phone exists, which is the
				// same condition that chose the stored verify phone.
				sendVerifyCode(activity.studentNumber, phoneNumber, 
							  false, TextUtils.isEmpty(activity.enteredPhone));
			}
		}
		
	};
	/**
	 * A single commit handler serves all three steps and branches on step, so it reads the shared
	 * edit fields with the meaning they have in the current step.
	 */
	private ContinuousClickListener commitClickListener = new ContinuousClickListener(500){

		@Override
		public void onContinuousClick(View v) {
			if (step == INPUT_STUDENT_NUMBER) {
				// In step 1 the first field holds the student number. The commit button is only
				// enabled while it is non-empty, as set up in createContentView.
				final String studentNumber = studentNumberEdit.getText().toString();
				
				// Shows the loading state before the request; onFailure calls showContent to
				// restore the form.
				setLoadingProgress(1);
	            DefaultResponseListener checkStudentListener = new DefaultResponseListener(loadingView) {
	                @Override
	                public void onError(HttpResponse2 rsp) {
	                    super.onError(rsp);
	                    DataObject dataObject = (DataObject) rsp.data;
	                    AppLogger.info(TAG, "  checkStudentNumber  errorCode: " + dataObject.getStatus()
	                            + "  errorMsg: " + dataObject.getMsg());
	                }

	                @Override
	                public void onSuccess(HttpResponse2 rsp) {
	                	super.onSuccess(rsp);
	                	// The student number is stored on the host only after the server accepts
	                	// it, so later steps never see a rejected value.
	                	activity.studentNumber = studentNumber;
	                    DataObject dataObject = (DataObject) rsp.data;
	                    CheckStudentNumberBean checkStudentNumberBean = (CheckStudentNumberBean) dataObject.getData();
	                    
	                    activity.userInfo = checkStudentNumberBean.getUser_info();
	                    final String mobilePhone = activity.userInfo.getVerify_phone();
	                    // With no verify phone on record, hasVerifyPhone is set to false and the
	                    // flow goes to step 2 to collect identity details. Otherwise the user
	                    // confirms sending a code to the masked number.
	                    if (TextUtils.isEmpty(mobilePhone)){
	                    	activity.hasVerifyPhone = false;
							showStep(INPUT_PASSWRODS);
	                    	return;
	                    }else{
	                    	activity.hasVerifyPhone = true;
	                    	WhistleUtils.showTipsDialog(
	                    			GetBackPasswordStepFragment.this.activity, 
	                    			GetBackPasswordStepFragment.this.activity.getString(R.string.hint),
	                    			GetBackPasswordStepFragment.this.activity.getString(R.string.we_ready_to_send_verify_code_to_this_mobile_phone,
	                    					WhistleUtils.maskPhone(mobilePhone)), "", 
	                    					GetBackPasswordStepFragment.this.activity.getString(R.string.cancel), 
	                    					GetBackPasswordStepFragment.this.activity.getString(R.string.send), 
	                    	new ContinuousClickListener(500) {

								@Override
								public void onContinuousClick(View v) {
									// If resume is allowed, a code is sent and step 3 opens after
									// the send succeeds. If not, step 3 opens without a new send,
									// and a dialog shows the 120s limit message.
									if (application.resumeAllowed){
										sendVerifyCode(studentNumber, mobilePhone, true, true);
									}else{
										// 已用此手机发送过120s内的验证码
										showStep(VALID_MOBILE);
										WhistleUtils.showSingleButtonDialog(activity, 
												R.string.hint, R.string.verify_code_120s_limit_content, R.string.know, false, null);
									}
								}
							});
	                    	return;
	                    }
	                }

	                @Override
	                public void onFailure(HttpResponse2 rsp) {
	                    // Restores the form content before the status code decides which message
	                    // or dialog to show.
	                    showContent();
	                    DataObject dataObject = (DataObject) rsp.data;
	                    int errorCode = dataObject.getStatus();
	                    // 80006 shows a short toast. 80005, 80002, 80019 and 80003 share the
	                    // too-many-attempts dialog, whose second button opens feedback.
	                    if (errorCode == 80006) {
	                        ToastUtils.show(activity, R.string.user_account_number_is_error);
	                    } else if (errorCode == 80005
	                            || errorCode == 80002
	                            || errorCode == 80019
	                            || errorCode == 80003) {
	                        WhistleUtils.showCenterDialog(activity, R.string.hint, R.string.user_account_number_input_counts_to_many, R.string.try_again_another_day, R.string.question_feedback, false, new ContinuousClickListener(500) {
	                            @Override
	                            public void onContinuousClick(View v) {
	                                // 稍后再试
	                            }
	                        }, new ContinuousClickListener(500) {
	                            @Override
	                            public void onContinuousClick(View v) {
	                            	FeedbackConfig.openFeedbackWithUserInfo(context);
	                            }
	                        });
	                    }else if (errorCode == 80018){	// 用户被封号
	                    	WhistleUtils.showCenterDialog(activity, R.string.hint, R.string.user_account_forbidden_dialog_content, R.string.close, R.string.question_feedback, false, null, 
	                    			new ContinuousClickListener(500) {
										
										@Override
										public void onContinuousClick(View v) {
											FeedbackConfig.openFeedbackWithUserInfo(context);
										}
									});
	                    }else if (errorCode == 404 || errorCode == 408){
	                    	// Only 404 and 408 are passed to the base listener's failure handling.
	                    	// Any other unmatched code shows the server's message as a toast.
	                    	super.onFailure(rsp);
	                    }else{
	                        ToastUtils.show(dataObject.getMsg());
	                    }
	                }
	            };
	            // Set before the request is sent, so the listener already has it when a callback
	            // arrives.
	            checkStudentListener.hideLoadingOnError = true;
	            WhistleHttpApi.getInstance().checkStudentNumber(checkStudentListener, studentNumber);

			} else if (step == INPUT_PASSWRODS) {	// 进入第三步
				// In step 2 the first field holds the name, the second the ID card number, and the
				// third the phone number, despite the variable names.
				final String studentNumber = activity.studentNumber;
				final String verifyNumber = verifyCodeEdit.getText().toString();
				final String password = passwordEdit.getText().toString();
				final String personalNumber = studentNumberEdit.getText().toString();
				// The phone is format-checked first, then the name is compared with the name
				// returned in step 1. Either mismatch stops with a toast and sends no request.
				if (!CommonUtils.isPhoneNumber(password)){
					ToastUtils.show(activity, R.string.mobile_phone_type_is_error);
					return;
				}
				
				if (!personalNumber.equals(activity.userInfo.getName())){
					ToastUtils.show(activity, R.string.user_info_is_error);
					return;
				}
				// Example: on the first submit enteredPhone is still unset, so equals is false and
				// checkCardInfo runs. After going back from step 3 and resubmitting the same
				// phone, the server is asked again only if the application reports
				// backgroundExpired.
				if (!password.equals(activity.enteredPhone)){	// 手机号码已经发生变化
					checkCardInfo(studentNumber, verifyNumber, password);
					return;
				}else if (application.backgroundExpired){
					checkCardInfo(studentNumber, verifyNumber, password);
					return;
				}
				
				// On that repeat path the ID card number is compared with the step 1 user info. A
				// match reopens step 3 with the 120s limit dialog, and no new code is sent.
				if (verifyNumber.equals(activity.userInfo.getCard_number())){
					showStep(VALID_MOBILE);
					WhistleUtils.showSingleButtonDialog(activity, 
							R.string.hint, R.string.verify_code_120s_limit_content, R.string.know, false, null);
				}else{
					ToastUtils.show(activity, R.string.user_info_is_error);
				}
				
				return;
			} else if (step == VALID_MOBILE) {
				// In step 3 the second field holds the verification code and the third the new
				// password. The first field is disabled and only shows the phone.
				final String studentNumber = activity.studentNumber;
				final String verifyNumber = verifyCodeEdit.getText().toString();
				final String password = passwordEdit.getText().toString();
				
				// The password rule is checked locally before any loading state or request.
				if (!CommonUtils.isValidPassword(password)){
	            	ToastUtils.show(activity, R.string.change_pwd_error_hint_rule);
	            	return;
	            }
				
	            setLoadingProgress(1);
	            DefaultResponseListener checkPhoneVerifyCodeListener = new DefaultResponseListener(loadingView) {
	                @Override
	                public void onError(HttpResponse2 rsp) {
	                    super.onError(rsp);
	                    DataObject dataObject = (DataObject) rsp.data;
	                    AppLogger.info(TAG, " checkVerifyCodeAndSavePassword  errorCode: " + dataObject.getStatus()
	                            + "  errorMsg: " + dataObject.getMsg());
	                }

	                @Override
	                public void onSuccess(HttpResponse2 rsp) {
	                	super.onSuccess(rsp);
	                	ToastUtils.show(activity, R.string.password_reset_successfully);
	                	
	                	// A fresh EditText carries the student number because PasswordResetHandler
	                	// takes two EditTexts. The second is passwordEdit, which still holds the
	                	// new password.
	                	EditText phoneEditText = new EditText(activity);
	                	phoneEditText.setText(activity.studentNumber);
	                    PasswordResetHandler resetHandler = new PasswordResetHandler(activity, phoneEditText, passwordEdit);
	                    resetHandler.callback = new PasswordResetHandler.Callback() {
							@Override
							public void sendLoginFinishBroadcast() {
								BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_activity_login_finish");
							}

							@Override
							public void finishActivity() {
								GetBackPasswordStepFragment.this.activity.finish();
							}
						};
						// The handler is started through its click entry point, with the commit
						// button as the view. Its callback sends the login-finish broadcast and
						// finishes the host activity.
						resetHandler.onClick(commitButton);
	                }

	                @Override
	                public void onFailure(HttpResponse2 rsp) {
	                    // 80009 and 80007 both show the wrong-code toast, and 80005 shows the
	                    // too-many-attempts dialog for codes.
	                    showContent();
	                    DataObject dataObject = (DataObject) rsp.data;
	                    int errorCode = dataObject.getStatus();
	                    if (errorCode == 80009) {
	                    	ToastUtils.show(activity, R.string.verify_code_is_error);
	                    } else if (errorCode == 80007) {
	                    	ToastUtils.show(activity, R.string.verify_code_is_error);
	                    } else if (errorCode == 80005) {
	                        WhistleUtils.showCenterDialog(activity, R.string.hint, R.string.verify_code_input_counts_to_many, R.string.try_again_another_day, R.string.question_feedback, false, new ContinuousClickListener(500) {
	                            @Override
	                            public void onContinuousClick(View v) {
	                                // 稍后再试
	                            }
	                        }, new ContinuousClickListener(500) {
	                            @Override
	                            public void onContinuousClick(View v) {
	                            	FeedbackConfig.openFeedbackWithUserInfo(context);
	                            }
	                        });
	                    } else if (errorCode == 404 || errorCode == 408){
	                    	super.onFailure(rsp);
	                    } else {
	                        ToastUtils.show(dataObject.getMsg());
	                    }
	                }
	            };
	            checkPhoneVerifyCodeListener.hideLoadingOnError = true;
	            WhistleHttpApi.getInstance().checkVerifyCodeAndSavePassword(checkPhoneVerifyCodeListener, studentNumber, verifyNumber, password);
			}
		}
	};
	  
	/**
	 * Builds one shared layout for every step and then adjusts hints, length filters, visibility
	 * and watchers in the switch. The fields that are not touched keep their layout defaults.
	 */
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup parent) {
		View layout = inflater.inflate(R.layout.fragment_get_back_pwd_step_layout, null);
		// The root layout shares the click listener, but its id matches neither branch in that
		// listener, so a click on the background does nothing.
		layout.setOnClickListener(continuousClickListener);
		studentNumberInput = (XEditText) layout.findViewById(R.id.et1);
		verifyCodeInput = (XEditText) layout.findViewById(R.id.et2);
		passwordInput = (XEditText) layout.findViewById(R.id.et3);
		
		studentNumberEdit = studentNumberInput.editText;
		verifyCodeEdit = verifyCodeInput.editText;
		passwordEdit = passwordInput.editText;
		divider2View = layout.findViewById(R.id.divider2);
		divider3View = layout.findViewById(R.id.divider3);
		pwdRuleView = layout.findViewById(R.id.tv_pwd_rule);
		
		noReceiveCodeView = layout.findViewById(R.id.tv_no_receive_verify_code);
		noReceiveCodeView.setOnClickListener(continuousClickListener);
		commitButton = (TextView) layout.findViewById(R.id.tv_commit_btn);
		commitButton.setOnClickListener(commitClickListener);
		countDownView = (TextView) layout.findViewById(R.id.tv_time_down);
		retryView = layout.findViewById(R.id.tv_retry_btn);
		retryView.setOnClickListener(continuousClickListener);
		codePanel = layout.findViewById(R.id.et2_panel);
		
		// The application must be set here, before the switch, because the delayed runnables and
		// every later click handler read it.
		application = WhistleApplication.getInstance2();
		switch (step) {
		case INPUT_STUDENT_NUMBER:
		    studentNumberEdit.setHint(R.string.friend_info_student_number);
		    // Limits the student number to 20 characters. Step 2 reuses this field for the name,
		    // with a limit of 16.
		    studentNumberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)}); 
		    studentNumberEdit.requestFocus();
		    // Showing the keyboard is posted 100 ms later so it runs after the focus request and
		    // the current layout pass.
		    application.getMainHandler().postDelayed(new Runnable() {
	            public void run() {
	            	WhistleUtils.showSoftInput(activity, studentNumberEdit);
	            }
	        }, 100);
	        
	        commitButton.setText(R.string.next_step);
	        // The button starts enabled only if the field already has text, and the watcher keeps
	        // that in sync on every edit.
	        commitButton.setEnabled(!TextUtils.isEmpty(studentNumberEdit.getText().toString()));
	        
	        activity.setBackButtonText(R.string.back_to);
		    
			// 监听editText
			studentNumberEdit.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				// Re-evaluated after each change, so clearing the field disables the button again.
				public void afterTextChanged(Editable s) {
					commitButton.setEnabled(!TextUtils.isEmpty(studentNumberEdit.getText().toString()));
				}
			});
			break;
		case INPUT_PASSWRODS:
		    
		    // The first field now takes the name, the second the 18-character ID card number, and
		    // the third an 11-digit phone number.
		    studentNumberEdit.setHint(R.string.friend_info_name);
		    studentNumberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)}); 
		    studentNumberEdit.requestFocus();
		    
		    application.getMainHandler().postDelayed(new Runnable() {
	            public void run() {
	            	WhistleUtils.showSoftInput(activity, studentNumberEdit);
	            }
	        }, 100);
		    
			verifyCodeEdit.setHint(R.string.user_id_card_number);
			verifyCodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
			passwordEdit.setHint(R.string.mobile_phone_and_hint);
			// The phone field is prefilled from the user info's celphone when one exists, which
			// can make the button start enabled once the other two fields are filled.
			if (activity.userInfo != null && !TextUtils.isEmpty(activity.userInfo.getCelphone())){
				final String celphone = activity.userInfo.getCelphone();
				passwordEdit.setText(celphone);
			}
		    
		    passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		    passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		    // The phone field's clear button is hidden; the other two inputs keep theirs.
		    passwordInput.clearButton.setVisibility(View.INVISIBLE);
		    
		    activity.setBackButtonText(R.string.pre_step);
		    
		    codePanel.setVisibility(View.VISIBLE);
		    passwordInput.setVisibility(View.VISIBLE);
			divider2View.setVisibility(View.VISIBLE);
			divider3View.setVisibility(View.VISIBLE);
			
			commitButton.setText(R.string.next_step);
			// Enabled only when all three fields are non-empty. The shared watcher below applies
			// the same rule after an edit to any of them.
			commitButton.setEnabled((TextUtils.isEmpty(studentNumberEdit.getText().toString()) ||
                    TextUtils.isEmpty(verifyCodeEdit.getText().toString()) || 
                    TextUtils.isEmpty(passwordEdit.getText().toString())) ? false : true);
			
			TextWatcher watcher = new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				public void afterTextChanged(Editable s) {
					commitButton.setEnabled(!TextUtils.isEmpty(studentNumberEdit.getText().toString()) &&
	                        !TextUtils.isEmpty(verifyCodeEdit.getText().toString()) &&
	                        !TextUtils.isEmpty(passwordEdit.getText().toString()));
				}
			};
			studentNumberEdit.addTextChangedListener(watcher);
			verifyCodeEdit.addTextChangedListener(watcher);
			passwordEdit.addTextChangedListener(watcher);
		    break;
		case VALID_MOBILE:
		    
		    // The first field is disabled and only shows the destination phone as its hint, so
		    // nothing from it is read in step 3.
		    studentNumberEdit.setEnabled(false);
		    final String mobilePhone = activity.userInfo.getVerify_phone();
		    // The masked stored verify phone is shown when step 1 found one. Otherwise the phone
		    // confirmed in step 2 is shown, which checkCardInfo stored before opening this step.
		    if (activity.hasVerifyPhone){
		    	studentNumberEdit.setHint(WhistleUtils.maskPhone(mobilePhone));
		    }else{
		    	studentNumberEdit.setHint(activity.enteredPhone);
		    }
		    
		    verifyCodeEdit.setHint(R.string.verify_code);
		    verifyCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		    // Caps the verification code at 10 characters, and both setInputType calls keep it
		    // numeric.
		    verifyCodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)}); 
		    verifyCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		    codePanel.setVisibility(View.VISIBLE);
		    verifyCodeEdit.requestFocus();
		    
		    application.getMainHandler().postDelayed(new Runnable() {
	            public void run() {
	            	WhistleUtils.showSoftInput(activity, verifyCodeEdit);
	            }
	        }, 100);
		    
		    passwordEdit.setHint(R.string.pwd_count_limit);
		    passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)}); 
		    
		    activity.setBackButtonText(R.string.pre_step);
		    
		    passwordInput.setVisibility(View.VISIBLE);
		    pwdRuleView.setVisibility(View.VISIBLE);
			divider2View.setVisibility(View.VISIBLE);
			divider3View.setVisibility(View.VISIBLE);
		    commitButton.setText(R.string.commit);
		    
		    noReceiveCodeView.setVisibility(View.VISIBLE);
		    studentNumberInput.clearButton.setVisibility(View.INVISIBLE);
		    
		    // Every step 3 instance starts its resend countdown as soon as its view is built, with
		    // retry hidden until the countdown ends.
		    new VerifyCountDownTimer().start();
		    
		    // Only the code and the password gate the commit button here, because the disabled
		    // phone field is never filled.
		    commitButton.setEnabled((TextUtils.isEmpty(verifyCodeEdit.getText().toString()) || 
			                        TextUtils.isEmpty(passwordEdit.getText().toString())) ? false : true);
			
			TextWatcher watcher2 = new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				public void afterTextChanged(Editable s) {
					commitButton.setEnabled(!TextUtils.isEmpty(verifyCodeEdit.getText().toString()) && 
	                        !TextUtils.isEmpty(passwordEdit.getText().toString()));
				}
			};
			verifyCodeEdit.addTextChangedListener(watcher2);
			passwordEdit.addTextChangedListener(watcher2);
		    break;
		default :
			break;
		}
		
		return layout;
	}
	/**
	 * Set in createContentView and used by the click and network callbacks to check and start the
	 * resume and background timers.
	 */
	WhistleApplication application;
    /**
     * Asks the server to check the ID card number and phone for the student number. Note that the
     * API receives them in the order student number, phone, card, unlike this method's parameters.
     */
    private void checkCardInfo(final String studentNumber, final String verifyNumber, final String mobilePhone){
    	setLoadingProgress(1);
        DefaultResponseListener checkPhoneVerifyCodeListener = new DefaultResponseListener(loadingView) {
            @Override
            public void onError(HttpResponse2 rsp) {
                super.onError(rsp);
                DataObject dataObject = (DataObject) rsp.data;
                AppLogger.info(TAG, " checkCardStudentNumber  errorCode: " + dataObject.getStatus()
                        + "  errorMsg: " + dataObject.getMsg());
            }

            @Override
            public void onSuccess(HttpResponse2 rsp) {
            	super.onSuccess(rsp);
            	// The phone is re-read from the third field, which at this point holds the step 2
            	// phone. Stepping back and resubmitting compares against this value.
            	activity.enteredPhone = passwordEdit.getText().toString();
				showStep(VALID_MOBILE);
				// Starts the background timer after opening step 3; its expiry later forces step 2
				// to re-check with the server.
				application.startBackgroundTimer();
            }

            @Override
            public void onFailure(HttpResponse2 rsp) {
                showContent();
                DataObject dataObject = (DataObject) rsp.data;
                int errorCode = dataObject.getStatus();
                
                // 80003 shows the too-many-code-requests dialog, 80004 and 80016 show toasts,
                // 80005 and 80019 share the account-attempts dialog, and 80018 shows the
                // forbidden-account dialog.
                if (errorCode == 80003){
                	WhistleUtils.showCenterDialog(activity, R.string.hint, R.string.verify_code_request_counts_to_many, R.string.try_again_another_day, R.string.question_feedback, false, new ContinuousClickListener(500) {
                        @Override
                        public void onContinuousClick(View v) {
                            // 稍后再试
                        }
                    }, new ContinuousClickListener(500) {
                        @Override
                        public void onContinuousClick(View v) {
                        	FeedbackConfig.openFeedbackWithUserInfo(context);
                        }
                    });
                }else if (errorCode == 80004){
                	ToastUtils.show(activity, R.string.user_info_is_error);
                }else if (errorCode == 80005
                        || errorCode == 80019){
                    WhistleUtils.showCenterDialog(activity, R.string.hint, R.string.user_account_number_input_counts_to_many, R.string.try_again_another_day, R.string.question_feedback, false, new ContinuousClickListener(500) {
                        @Override
                        public void onContinuousClick(View v) {
                            // 稍后再试
                        }
                    }, new ContinuousClickListener(500) {
                        @Override
                        public void onContinuousClick(View v) {
                        	FeedbackConfig.openFeedbackWithUserInfo(context);
                        }
                    });
                }else if (errorCode == 80016){
                	ToastUtils.show(activity, R.string.this_phone_number_is_bond);
                }else if (errorCode == 80018){	// 用户被封号
	            	WhistleUtils.showCenterDialog(activity, R.string.hint, R.string.user_account_forbidden_dialog_content, R.string.close, R.string.question_feedback, false, null, 
	            			new ContinuousClickListener(500) {
								
								@Override
								public void onContinuousClick(View v) {
									FeedbackConfig.openFeedbackWithUserInfo(context);
								}
							});
	            }else if (errorCode == 404 || errorCode == 408){
                	super.onFailure(rsp);
                }else{
                	ToastUtils.show(dataObject.getMsg());
                }
            }
        };
        checkPhoneVerifyCodeListener.hideLoadingOnError = true;
        WhistleHttpApi.getInstance().checkCardStudentNumber(checkPhoneVerifyCodeListener, studentNumber, mobilePhone, verifyNumber);
    }
    
	/**
	 * Pushes a new instance for the given step. The back-stack name is "step2" only for
	 * INPUT_PASSWRODS and "step3" for anything else.
	 */
	void showStep(int stepIndex){
		final String stateStr = stepIndex == INPUT_PASSWRODS ? "step2" : "step3";
		FragmentTransaction ft = activity.fragmentManager.beginTransaction();
	    // It uses add rather than replace, so the earlier step's fragment stays underneath, and
	    // popping the back stack returns to it.
	    ft.add(activity.containerId, new GetBackPasswordStepFragment(stepIndex));
	    ft.addToBackStack(stateStr);
	    ft.commit();
	}
	
	/**
	 * 验证码重发倒计时，结束后显示重试按钮
	 */
	final class VerifyCountDownTimer extends CountDownTimer{
		/**
		 * Set once the remaining time drops below 100 ms, so that no further text updates happen
		 * before onFinish swaps in the retry button.
		 */
		private boolean almostDone = false;
		public VerifyCountDownTimer() {
			// Example: 120100 ms with 1000 ms ticks, so the first tick reads about 120100 / 1000 =
			// 120 and shows "120s". The extra 100 ms helps the first label show 120 instead of
			// 119.
			super(120100, 1000);
			
			countDownView.setVisibility(View.VISIBLE);
			retryView.setVisibility(View.GONE);
			
			// The code input is laid out to the left of the countdown label while counting, and
			// onFinish lays it out to the left of the retry button instead. Both keep a 48dp
			// height and a 10dp right margin.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
					UiUtils.dpToPx(activity, 48.0F));
			lp.addRule(RelativeLayout.LEFT_OF, R.id.tv_time_down);
			lp.rightMargin = UiUtils.dpToPx(activity, 10.0F);
			verifyCodeInput.setLayoutParams(lp);
		}
		
		@Override
		public void onFinish() {
			// Hiding the countdown and showing retry is how the user gets another send, through
			// sendVerifyCode with goToStep3 false.
			countDownView.setVisibility(View.GONE);
			retryView.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
					UiUtils.dpToPx(activity, 48.0F));
			lp.addRule(RelativeLayout.LEFT_OF, R.id.tv_retry_btn);
			lp.rightMargin = UiUtils.dpToPx(activity, 10.0F);
			verifyCodeInput.setLayoutParams(lp);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			if (almostDone){
				return;
			}
			// Integer division truncates, so 119999 ms shows "119s".
			countDownView.setText(String.valueOf(millisUntilFinished / 1000) + "s");
			if (millisUntilFinished < 100){
				almostDone = true;
			}
		}
	}
	
	/**
	 * Sends a verification code to phoneNumber for studentNumber. goToStep3 chooses between
	 * opening step 3 and restarting this step's countdown. lockResume chooses between the
	 * two-minute resume lock and the background timer.
	 */
	void sendVerifyCode(final String studentNumber, final String phoneNumber, 
						final boolean goToStep3, final boolean lockResume){
        setLoadingProgress(1);
        DefaultResponseListener loginListener = new DefaultResponseListener(loadingView) {
            @Override
            public void onError(HttpResponse2 rsp) {
                super.onError(rsp);
                DataObject dataObject = (DataObject) rsp.data;
                AppLogger.info(TAG, "  sendPhoneVerifyCode  errorCode: " + dataObject.getStatus()
                        + "  errorMsg: " + dataObject.getMsg());
            }

            @Override
            public void onSuccess(HttpResponse2 rsp) {
                super.onSuccess(rsp);
                
                // These timers are only started after a successful send, so a failed send leaves
                // them unchanged.
                if (lockResume){
                	application.lockResumeFor2Minutes();
                }else{
                	application.startBackgroundTimer();
                }
                
                // From the step 1 dialog this opens step 3, whose creation starts the countdown.
                // From retry in step 3 a new countdown starts in place.
                if (goToStep3) {
                	showStep(VALID_MOBILE);
                }else{
                	new VerifyCountDownTimer().start();
                }
            }

            @Override
            public void onFailure(HttpResponse2 rsp) {
                showContent();
                DataObject dataObject = (DataObject) rsp.data;
                int errorCode = dataObject.getStatus();
                // 80001 shows a fixed toast and 80003 shows the too-many-code-requests dialog. 404
                // and 408 go to the base handler, and anything else shows the server message.
                if (errorCode == 80001) {
                	ToastUtils.show("\u9a8c\u8bc1\u624b\u673a\u4e0d\u5b58\u5728");
                } else if (errorCode == 80003) {
                    WhistleUtils.showCenterDialog(activity, R.string.hint, R.string.verify_code_request_counts_to_many, R.string.try_again_another_day, R.string.question_feedback, false, new ContinuousClickListener(500) {
                        @Override
                        public void onContinuousClick(View v) {
                            // 稍后再试
                        }
                    }, new ContinuousClickListener(500) {
                        @Override
                        public void onContinuousClick(View v) {
                        	FeedbackConfig.openFeedbackWithUserInfo(context);
                        }
                    });
                } else if (errorCode == 404 || errorCode == 408){
                	super.onFailure(rsp);
                } else {
                	ToastUtils.show(dataObject.getMsg());
                }
            }
        };
        loginListener.hideLoadingOnError = true;
        // Errors are only logged here; which user-facing message appears is decided by onFailure.
        WhistleHttpApi.getInstance().sendPhoneVerifyCode(loginListener, studentNumber, phoneNumber);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only request code 221 with RESULT_OK closes the host activity; other results change
	    // nothing here.
	    if (requestCode == 221
	            && resultCode == Activity.RESULT_OK) {
	        activity.finish();
	    }
	}
}
