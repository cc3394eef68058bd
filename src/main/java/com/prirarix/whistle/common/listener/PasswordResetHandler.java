package com.prirarix.whistle.common.listener;

import android.app.Activity;
import android.widget.EditText;

import com.prirarix.whistle.common.entity.UserLoginResult;

/**
 * Logs in with the new password once it has been reset; the screens of the reset flow and the
 * login screen beneath them are closed through the callback.
 */
public class PasswordResetHandler extends LoginClickListener {
    public Callback callback;

    public PasswordResetHandler(Activity activity, EditText accountEdit, EditText passwordEdit) {
        super(activity, accountEdit, passwordEdit);
    }

    @Override
    protected void onLoginSuccess(UserLoginResult data) {
        // The base saves the user and opens the main screen first; the reset screens close after.
        super.onLoginSuccess(data);
        // Without a callback only this screen closes; the reset flow's others stay open.
        if (callback != null) {
            callback.sendLoginFinishBroadcast();
            callback.finishActivity();
        }
    }

    /**
     * Closes the screens the login leaves behind.
     */
    public interface Callback {
        void sendLoginFinishBroadcast();

        void finishActivity();
    }
}
