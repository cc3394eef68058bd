/*
 * Base for this app's fragments; once attached, the fragment holds the application object, cast
 * from the application context, for subclasses to use.
 */
package com.prirarix.whistle.common.app;

import android.app.Activity;

import com.prirarix.baselib.view.BaseFragment;
import com.prirarix.baselib.view.BaseView;
import com.prirarix.baselib.view.IPresenter;

/**
 * Base fragment that keeps a reference to the application.
 */
public abstract class AppBaseFragment<V extends BaseView, T extends IPresenter<V>> extends BaseFragment<V, T> {

	/**
	 * Stays null until onAttach runs, so it must not be read earlier.
	 */
	public WhistleApplication application = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		application = (WhistleApplication) context.getApplicationContext();
	}
}
