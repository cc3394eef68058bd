package com.prirarix.whistle.common.listener;

import android.app.Activity;
import android.view.View;

import com.hyphenate.EMCallBack;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;

final class EaseLoginCallback implements EMCallBack {
    final View view;
	final EaseLoginClickListener listener;
	EaseLoginCallback(final EaseLoginClickListener listener, final View view) {
	    this.listener = listener;
	    this.view = view;
	}
	
	@Override
	public void onSuccess() {
		WhistleApplication.getInstance().getMainHandler().post(new Runnable() {
	
			@Override
			public void run() {
			    listener.onLoggedIn();
			    BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_ease_login_succeed");
			}
		});
	}

	@Override
	public void onError(final int code, final String message) {
		AppLogger.error("zzzz", "ease login failed， error code is " + code + ", message is " + message);
		WhistleApplication.getInstance().getMainHandler().post(new Runnable() {
			
			@Override
			public void run() {
				// 204: 账号未注册
				if (code == 204) {
					if (EaseLoginClickListener.hintDialog == null || !EaseLoginClickListener.hintDialog.isShowing())
						EaseLoginClickListener.hintDialog = view.getContext() instanceof Activity && !((Activity) view.getContext()).isFinishing() ? WhistleUtils.showSingleButtonDialog(view.getContext(), R.string.hint, R.string.hint_account_not_regist, R.string.ok, true, new View.OnClickListener() {
    						
    						@Override
    						public void onClick(View v) {
    						}
    					}) : null;
				} else {
					WhistleApplication.getInstance().getMainHandler().post(new Runnable() {
						
						@Override
						public void run() {
    					    String message = view.getContext().getString(R.string.login_ease_failed);
    					    ToastUtils.show(message);
						}
					});
				}
			}
		});
	}

	@Override
	public void onProgress(int progress, String status) {
		
	}
	
}
