package com.prirarix.whistle.common.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.db.UserDbHelper;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.entity.UserLoginResult;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.UserLoginTypeToken38;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.mainpage.view.MainActivity;

import java.util.HashMap;

/**
 * Logs in with the student number and password typed into the two fields. On success the user
 * becomes the current one (stored for the next start, with the chosen school's config) and the
 * main screen opens. Subclasses hook in before the request and on its reply.
 */
public class LoginClickListener extends ContinuousClickListener {
    public Activity activity;
    public String account;
    private final EditText accountEdit;
    private final EditText passwordEdit;
    private Dialog loadingDialog;

    public LoginClickListener(Activity activity, EditText accountEdit, EditText passwordEdit) {
        this.activity = activity;
        this.accountEdit = accountEdit;
        this.passwordEdit = passwordEdit;
    }

    @Override
    public void onContinuousClick(View v) {
        // Trimmed and kept for both the request and the saved account entry; the password is sent
        // untrimmed.
        account = accountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastUtils.show(activity, R.string.login_account_empty);
            return;
        }
        // Only an empty password is refused; spaces alone count as a password.
        if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
            ToastUtils.show(activity, R.string.login_password_empty);
            return;
        }
        if (!WhistleUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.network_Unavailable);
            return;
        }
        // False from a subclass cancels without any message.
        if (beforeLogin()) {
            login(null);
        }
    }

    /**
     * Returning false stops the login.
     */
    protected boolean beforeLogin() {
        return true;
    }

    /**
     * Logs in again with the captcha the server asked for.
     */
    public final void loginWithVerifyCode(String verifyCode) {
        login(verifyCode);
    }

    /**
     * A null verifyCode is the first attempt; the captcha field is added only on a retry.
     */
    private void login(String verifyCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("student_number", account);
        params.put("password", passwordEdit.getText().toString());
        if (verifyCode != null) {
            params.put("verfiy_image_code", verifyCode);
        }
        loadingDialog = WhistleUtils.showLoadingDialog(activity, "", false);
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                // Dismissed only if still showing, so a dialog already closed is left alone.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // When nothing was parsed into the envelope, a generic toast is shown and no hook
                // is called.
                if (!(response.data instanceof DataObject)) {
                    ToastUtils.show(activity, R.string.service_unavailable_wording);
                    return;
                }
                DataObject<UserLoginResult> result = (DataObject<UserLoginResult>) response.data;
                // Subclasses see every parsed reply before success handling, failed ones included.
                onLoginResponse(result);
                if (result.isOk()) {
                    onLoginSuccess(result.getData());
                } else if (result.getStatus() != 60061) {
                    ToastUtils.show(activity, result.getMsg());
                }
            }
        };
        // The reply is parsed with the type of UserLoginTypeToken38, which the callback casts to
        // DataObject<UserLoginResult>.
        HttpDispatcher.dispatch(new HttpResponse2(100006, "m=user&a=login", params, callback,
                new UserLoginTypeToken38().getType(), HttpRequest.HttpMethod.POST));
    }

    /**
     * Called with every reply, before onLoginSuccess.
     */
    protected void onLoginResponse(DataObject<UserLoginResult> dataObject) {
    }

    /**
     * Makes the user current and keeps what the next start needs: the login (read back by the
     * welcome screen with is_ease_used and the user's skey), the school's config and the account
     * entry of the login screen. Then the main screen replaces this one.
     */
    protected void onLoginSuccess(UserLoginResult data) {
        WhistleApplication application = WhistleApplication.getInstance2();
        // my_info becomes both the current user and the stored copy.
        UserBean user = data.getMy_info();
        application.switchUser(user);
        PreferenceUtils.putBoolean("is_ease_used", true);
        application.saveConfig(true);
        UserDbHelper accounts = application.noticeManagerRef.noticeDao;
        ContentValues values = new ContentValues();
        // Stored under the typed account, so the login screen finds it by what was typed.
        values.put("user_name", account);
        values.put("auto_save", 1);
        values.put("my_info", WhistleUtils.gson.toJson(user));
        values.put("login_time", System.currentTimeMillis());
        // Updates an existing entry for this account, otherwise inserts, so repeated logins add no
        // rows.
        Cursor c = accounts.queryAccount(account);
        try {
            if (c.moveToNext()) {
                accounts.updateAccount(account, values);
            } else {
                accounts.insertAccount(values);
            }
        } finally {
            // Closed in finally so a failed write does not leak the cursor.
            c.close();
        }
        // The main screen starts before this one finishes, so the app is not left without a
        // screen.
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
