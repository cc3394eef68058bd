/*
 * Base title-bar activity that keeps the application object and closes itself while a disclaimer
 * screen exists, unless it is that screen.
 */
package com.prirarix.whistle.common.app;

import android.os.Bundle;

import com.prirarix.baselib.view.IPresenter;
import com.prirarix.baselib.view.IView;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.whistle.module.welcome.view.DisclaimerActivity;

public class IphoneTitleBarActivity<V extends IView, T extends IPresenter<V>> extends TitleBarActivity<V, T> {

	public WhistleApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the field is already set while the base class runs
		// its own setup.
		application = (WhistleApplication) getApplicationContext();
		super.onCreate(savedInstanceState);

		AppLifecycleTracker lifecycleCallbacks = application.lifecycleCallbacks;
		// The tracker's flag stays true until the DisclaimerActivity is destroyed, and any other
		// screen opened meanwhile finishes at once.
		if (lifecycleCallbacks != null && lifecycleCallbacks.isDisclaimerShowing
				&& !(this instanceof DisclaimerActivity)) {
			finish();
		}
	}
}
