/*
 * Watches activity lifecycle events to report app foreground and background moments to the
 * statistics client, and to note whether the disclaimer screen exists. Resume and pause events
 * decide foreground by comparing activity class names. Start and stop counts decide background.
 * IphoneTitleBarActivity reads the disclaimer flag.
 */
package com.prirarix.whistle.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.StatisticClient;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.module.welcome.view.DisclaimerActivity;

class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = AppLifecycleTracker.class.getSimpleName();

	/**
	 * Set when a DisclaimerActivity is created and cleared when one is destroyed.
	 */
	boolean isDisclaimerShowing; // 免责声明页是否正在显示
	private String lastActivityName;
	/**
	 * These counters are static, so all tracker instances share them.
	 */
	private static int startedCount;
	private static int stoppedCount;
	private static int resumedCount;
	private static int pausedCount;
	private WhistleApplication application;

	AppLifecycleTracker(WhistleApplication application) {
		this.application = application;
		// Commits statistics left from earlier, with no callback, as soon as the tracker is built.
		StatisticClient.getInstance().commitLastData(null);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (activity instanceof DisclaimerActivity) {
			isDisclaimerShowing = true;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumedCount++;
		// Foreground fires on the first resume, before any pause, or when the resumed activity has
		// the same class as the last one paused. Example: A resumes (event), A pauses, B resumes
		// (no event); then home and back gives pause B, resume B (event).
		if (TextUtils.isEmpty(lastActivityName) || activity.getClass().getSimpleName().equals(lastActivityName)) {
			StatisticClient.getInstance().onAppForeground();
			// The start report goes out only with a loaded cloud config and a user other than the
			// default one.
			if (WhistleApplication.getInstance2().cloudConfig != null && WhistleApplication.getInstance2().getCurrentUser() != UserBean.getDefaultUser()) {
				AppLogger.debug(TAG, "send statistic data");
				StatisticClient.getInstance().sendStartApp();
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		pausedCount++;
		lastActivityName = activity.getClass().getSimpleName();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		stoppedCount++;
		// Stops catching up with starts means no activity is visible, e.g. started 3 and stopped
		// 3.
		if (startedCount <= stoppedCount) {
			StatisticClient.getInstance().onAppBackground((HttpCallback<String>) null);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

		if (activity instanceof DisclaimerActivity){
			isDisclaimerShowing = false;
		}

	}

}
