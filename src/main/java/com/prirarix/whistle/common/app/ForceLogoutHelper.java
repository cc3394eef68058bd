/*
 * Reacts to numeric kick codes by logging out of the Hyphenate chat client and sending the user
 * back to the login screen. This happens either at once or after a one-button dialog. The action
 * depends on the top activity and the code. One static dialog reference stops a second dialog from
 * stacking while one is showing.
 */
package com.prirarix.whistle.common.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.login.view.LoginActivity;

public class ForceLogoutHelper {
	public static final String TAG = ForceLogoutHelper.class.getSimpleName();

	/**
	 * On the login screen only code 10001 acts. Elsewhere, 10004 and 10002 wait for a dialog tap;
	 * 10001 and 10005 clear chat auto-login and redirect at once; 10003 redirects without touching
	 * that preference. Any other code, or a null top activity, does nothing.
	 */
	public static void handleKickCode(int kickCode) {
		WhistleApplication application = WhistleApplication.getInstance2();
		Activity topActivity = application.topActivity;
		if (topActivity instanceof LoginActivity) {
			// 当前在登录页面，只处理10001 被踢下线
			if (kickCode == 10001) {
				PreferenceUtils.putBoolean("ease_auto_login", false);
				logoutEaseMob();
				redirectToLogin(application, kickCode);
			}
		} else if (topActivity != null) {
			// While an earlier kick dialog is still showing, later codes are dropped.
			if (dialog != null && dialog.isShowing()) {
				return;
			} else if (kickCode == 10004) {
				logoutEaseMob();
				// The redirect runs from the click listener, so for this code the login screen
				// opens only after the user taps the button.
				final int finalKickCode = kickCode;
				dialog = WhistleUtils.showSingleButtonDialog(topActivity, R.string.hint,
						R.string.account_lost_or_forbidden, R.string.ok, false, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								redirectToLogin(application, finalKickCode);
							}
						});
			} else if (kickCode == 10002) {
				logoutEaseMob();
				final int finalKickCode = kickCode;
				dialog = WhistleUtils.showSingleButtonDialog(topActivity, R.string.hint, R.string.account_disable,
						R.string.ok, false, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								redirectToLogin(application, finalKickCode);
							}
						});
			} else if (kickCode == 10001 || kickCode == 10005) {
				PreferenceUtils.putBoolean("ease_auto_login", false);
				logoutEaseMob();
				redirectToLogin(application, kickCode);
			} else if (kickCode == 10003) {
				logoutEaseMob();
				redirectToLogin(application, kickCode);
			}
		}
	}
	
	/**
	 * Shared across calls; holds the last dialog shown so the showing check above can see it.
	 */
	private static Dialog dialog = null;

	public static void logoutEaseMob() {
		// Chat auto-login is switched off before the logout call.
		EMClient.getInstance().getOptions().setAutoLogin(false);
		EMClient.getInstance().logout(true, new EMCallBack() {

			@Override
			public void onSuccess() {
				AppLogger.debug(TAG, "ease logout succeed");
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				AppLogger.debug(TAG, "ease logout error " + code + " " + message);
				// On error the logout is tried again with false as its first argument, and without
				// a callback.
				EMClient.getInstance().logout(false);

			}
		});
	}

	private static void redirectToLogin(WhistleApplication application, int kickCode) {
		//结束主页
		BroadcastUtils.sendBroadcast("com.prirarix.whistle.close_myself");
		Intent intent = new Intent(application, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only codes 10001 and 10005 add the is_kick_off extra, which carries the code itself to
		// the login screen.
		if (kickCode == 10001 || kickCode == 10005) {
			intent.putExtra("is_kick_off", kickCode);
		}
		application.startActivity(intent);
		// The current user is cleared after the login screen has been started.
		application.switchUser(null);
	}
}
