/*
 * Lets the signed-in user change their password. All three text fields share one watcher that
 * enables the submit button only while every field is non-empty. A click validates the new
 * password locally before anything is sent. The checks run in order: the password rule, then the
 * confirmation match, then a difference from the old password. Only when all pass is the loading
 * view shown and one POST dispatched with the user id and both passwords. On success the activity
 * shows a toast and finishes, and the finish override hides the soft keyboard.
 */
package com.prirarix.whistle.module.setting.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.ObjectTypeToken68;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

public class ChangePasswordActivity extends SwipeBackActivity implements View.OnClickListener {

	EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private View submitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_layout);
		setIphoneTitle(R.string.change_password);

		oldPasswordEdit = (EditText) findViewById(R.id.et_change_pwd_old);

		// Puts the cursor at the end of any text already in the old-password field, posted 100 ms
		// later on the main handler rather than run inline.
		app.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                oldPasswordEdit.setSelection(oldPasswordEdit.getText().length());
            }
        }, 100);

		newPasswordEdit = (EditText) findViewById(R.id.et_change_pwd_new);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_change_pwd_verify);
		submitButton = findViewById(R.id.btn_change_pwd_ok);

		// Sets the button state before any watcher is attached, so a form that opens empty starts
		// with a disabled button.
		updateSubmitState();

		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// One watcher serves all three fields, so an edit to any field re-checks all of
				// them.
				updateSubmitState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

        oldPasswordEdit.addTextChangedListener(watcher);
		newPasswordEdit.addTextChangedListener(watcher);
		confirmPasswordEdit.addTextChangedListener(watcher);

		submitButton.setOnClickListener(this);
	}

	final void updateSubmitState() {
		// Enabled only when no field is empty; old "a", new "b", confirm "" leaves it disabled.
		// TextUtils.isEmpty checks length only, so whitespace counts as content.
		submitButton.setEnabled(!(TextUtils.isEmpty(oldPasswordEdit.getText().toString()) ||
        TextUtils.isEmpty(newPasswordEdit.getText().toString()) ||
        TextUtils.isEmpty(confirmPasswordEdit.getText().toString())));
	}

	@Override
	protected View createLeftView() {
		return generateDefaultLeftView();
	}

	@Override
	public void onClick(View v) {

		final String oldPass = oldPasswordEdit.getText().toString();
		final String newPass = newPasswordEdit.getText().toString();
		String verifyPass = confirmPasswordEdit.getText().toString();

		// The checks stop at the first failure, so a new password that breaks the rule shows only
		// the rule message, even when the confirmation also differs.
		if (!CommonUtils.isValidPassword(newPass)) {
			ToastUtils.show(this, R.string.change_pwd_error_hint_rule);
		} else if (!newPass.equals(verifyPass)) {
			ToastUtils.makeText(this,
					R.string.confirm_pwd_not_equal_new_pwd, Toast.LENGTH_SHORT)
					.show();
		} else if (newPass.equals(oldPass)) {
			ToastUtils.makeText(this,
					R.string.old_pwd_equal_new_pwd, Toast.LENGTH_SHORT)
					.show();
		} else {

			// The loading view shown here is the actLoadingView handed to the listener below.
			setLoadingViewState(1);
			String userId = app.getCurrentUser().getUser_id();

			DefaultResponseListener listener = new DefaultResponseListener(
					actLoadingView) {
				@Override
				public void onSuccess(HttpResponse2 response) {
					super.onSuccess(response);
					ToastUtils.show(ChangePasswordActivity.this, R.string.modify_success);
					// Closing goes through the finish override below, so the keyboard is hidden
					// first.
					finish();
				}
			};
			// Sets the toast text for a failed request, and showToast turns that toast on.
			listener.setErrorMessageRes(R.string.modify_fail);
			listener.showToast = true;
			WhistleHttpApi api = WhistleHttpApi.getInstance();
			HashMap<String, String> params = new HashMap<>();
			params.put("aid", userId);
			params.put("oldPass", oldPass);
			params.put("newPass", newPass);
			Type type = new ObjectTypeToken68().getType();
			HttpDispatcher.dispatch(new HttpResponse2(100018, "m=orginfo&a=setUserPassInfo", params, listener, type,
					HttpRequest.HttpMethod.POST));
		}
	}

	@Override
	public void finish() {
		// Runs before super.finish so the keyboard is dismissed on every way the activity closes,
		// not only after a successful change.
		WhistleUtils.hideSoftInput(this);
		super.finish();
	}
}
