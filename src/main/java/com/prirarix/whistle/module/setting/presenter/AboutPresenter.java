/*
 * Asks the server whether a newer version exists when the presenter is initialised, and keeps the
 * answer for the about screen. On success the returned UpdateInfo is stored and updateAvailable
 * follows needUpdate(); on failure the flag is cleared. Either way the view is told which state to
 * show. The public click fields hold the activity's tap counter between taps.
 */
package com.prirarix.whistle.module.setting.presenter;

import com.prirarix.baselib.swipeback.SwipeBackPresenter;
import com.prirarix.whistle.common.entity.UpdateInfo;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.module.setting.view.AboutView;

public final class AboutPresenter<T extends AboutView> extends SwipeBackPresenter<T> {

	/**
	 * Read by the activity before it opens the update dialog, and stays false until a response
	 * arrives.
	 */
	public boolean updateAvailable = false;
	public long lastClickTime = 0;
	public long currentClickTime = 0;
	public int clickCount = 0;

	public UpdateInfo updateInfo;

	@Override
	protected final void init() {
		super.init();
		WhistleHttpApi.getInstance().checkUpdate(new DefaultResponseListener() {
			@Override
			public void onSuccess(HttpResponse2 response) {
				DataObject dataObject = (DataObject) response.data;
				AboutPresenter.this.updateInfo = (UpdateInfo) dataObject.getData();
				if (AboutPresenter.this.updateInfo.needUpdate()) {
					((AboutView) AboutPresenter.this.view).showUpdateState(true);
					AboutPresenter.this.updateAvailable = true;
				} else {
					((AboutView) AboutPresenter.this.view).showUpdateState(false);
					AboutPresenter.this.updateAvailable = false;
				}
			}
			@Override
            public void onFailure(HttpResponse2 response) {
				((AboutView) AboutPresenter.this.view).showUpdateState(false);
				AboutPresenter.this.updateAvailable = false;
			}
		});
	}

}
