package com.prirarix.whistle.common.listener;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.manager.NewAppManager;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * 应用收藏单击处理
 * 
 */
public class AppCollectClickListener extends ContinuousClickListener {
	private Dialog dialog;

	protected AppBean appBean;

	private Context context;
	
	private NativeAppManager appManager;

	protected View clickedView;
	
	public AppCollectClickListener(AppBean appBean, Context context, NativeAppManager appManager) {
		this.appBean = appBean;
		this.context = context;
		this.appManager = appManager;
	}

	@Override
	public void onContinuousClick(View v) {
		clickedView = v;
		showLoadingDialog();
		// 异步更新
		if (!appBean.isCollection()) {
			appManager.addCollection(appBean.getApp_id(), appBean.getApp_name(), new CollectCallback());
		} else {
			appManager.removeCollection(appBean.getApp_id(), appBean.getApp_name(), new CollectCallback());
		}
	}

	public void showLoadingDialog() {
		if (WhistleUtils.checkNetworkWithToast(context)){
			dialog = WhistleUtils.showLoadingDialog(context, "", false);
		}
	}
	

	private final class CollectCallback extends HttpCallback {
		@Override
		public void onResponse(HttpResponse2 r) {
		    AppCollectClickListener.this.reset();
			DataObject result = (DataObject) r.data;
			if (!result.isOk()) {
			    onCollectFailed(result);
			} else {
				updateCollectionState();
			}
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
		}
	}

	/**
	 * 收藏/取消收藏成功后更新收藏状态
	 */
	public void updateCollectionState() {
		appBean.setIscollection(!appBean.isCollection());
		
		NewAppManager newAppManager = WhistleApplication.getInstance2().friendManagerRef;
		
		// 收藏数超过11个后记录新增的应用
		if (appBean.isCollection()){
			if (++newAppManager.collectCount > 11) {
				newAppManager.newAppIds.add(appBean.getApp_id());
				newAppManager.saveNewApps();
				newAppManager.setHasNewApp(true);
			}
		}else{
			newAppManager.collectCount--;
			if (newAppManager.collectCount <= 11) {
				newAppManager.clearNewApps();
			} else {
				newAppManager.newAppIds.remove(appBean.getApp_id());
				newAppManager.saveNewApps();
				newAppManager.setHasNewApp(!newAppManager.newAppIds.isEmpty());
			}
		}
	}
	
	public void onCollectFailed(DataObject<Object> result) {}
}
