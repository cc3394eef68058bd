package com.prirarix.whistle.common.listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.AppInfo;
import com.prirarix.whistle.common.entity.OpenWithBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.appcenter.view.MyAppListActivity;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppItemClickListener implements View.OnClickListener {
	private Activity activity;
	private AppBean appBean;
	private WhistleApplication application;
	
	public AppItemClickListener(Activity activity, AppBean appBean) {
		this.activity = activity;
		this.appBean = appBean;
		this.application = (WhistleApplication) this.activity.getApplication();
	}
	
	@Override
	public void onClick(View v) {
		// 点击跳转到应用前，先向服务器通知热度增加
		increasePopularity(appBean);
		switch (appBean.getType()) {
			case "app_center":
				Intent intent = new Intent(activity, MyAppListActivity.class);
				activity.startActivity(intent);
	        	WhistleApplication.getInstance2().friendManagerRef.clearNewApps();
				break;
			case "websso":
				launchApp(activity, appBean);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 增加App热度 点击完成后调用
	 * 
	 * @param app
	 */
	public static void increasePopularity(final AppBean app) {
		if (app.getType().equals(AppInfo.AppType.APP_CENTER.value))
			return;

		UserBean currentUser = WhistleApplication.getInstance2().getCurrentUser();

		if (currentUser == UserBean.getDefaultUser() || TextUtils.isEmpty(currentUser.getUser_id())) {
			return;
		}

		String token = WhistleApplication.getInstance2().getCurrentUser().getUser_id();
		//向服务器发送热度增加的通知
		WhistleHttpApi.getInstance().setAppPV(token, 1, app.getApp_id(),
				new DefaultResponseListener(null, false) {
					@Override
					public void onSuccess(HttpResponse2 resp) {
						app.setPopularity((TextUtils.isEmpty(app.getPopularity()) ? 1 : Integer.valueOf(app.getPopularity()) + 1) + "");
						//发送热度增加广播，通知主页面更新UI
						BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_service_hot_changed", app);
					}
				});

	}
	
	public static void launchApp(Context context, AppBean appBean) {
		String jsonString = PreferenceUtils.getString("key_recent_use_service_list", "");
		// 加入近来使用应用列表
		Type type = new TypeToken<List<AppBean>>() {
		}.getType();
		List<AppBean> historyBeans = WhistleUtils.gson.fromJson(jsonString, type);
		if (historyBeans == null) {
			historyBeans = new ArrayList<>();
		}
		AppBean existBean = null;
		for (AppBean item : historyBeans) {
			if (item.getApp_id().equals(appBean.getApp_id())) {
				existBean = item;
			}
		}
		if (existBean != null) {
			historyBeans.remove(existBean);
		}
		historyBeans.add(0, appBean);
		PreferenceUtils.putString("key_recent_use_service_list", WhistleUtils.gson.toJson(historyBeans.size() > 8 ? historyBeans.subList(0, 8)
				: historyBeans));
		BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_recent_use_app_sp_changed");
		
		WhistleApplication application = WhistleApplication.getInstance2();
		String packageName = appBean.getAndroid_pakage_name();
		if (!TextUtils.isEmpty(packageName) && WhistleUtils.isAppInstalled(application, packageName)) {
			if (!WhistleUtils.isAppInstalled(application, packageName)) {
	            ToastUtils.show("未安装应用！");
	        } else {
	            try {
	                Intent intent = application.getPackageManager().
	                        getLaunchIntentForPackage(packageName);
	                intent.putExtra("verify", application.getVerifyCode());
	                intent.putExtra("domain", application.getSchool());

	                application.startActivity(intent);
	            } catch (Exception e) {
	                e.printStackTrace();
	                ToastUtils.show("启动失败！");
	            }
	        }
		} else {
			String url = appBean.getUrl();
	        if (!TextUtils.isEmpty(url)) {
	        	String globalUrl = application.cloudConfig.getUrl_main_server();
				try {
					URL urlObj = new URL(globalUrl);
					url += url.contains("?") ? (url.endsWith("?") ? "" : "&") : "?";
					url += "code=" + application.cloudConfig.getDomain() + "&ip="
							+ urlObj.getAuthority() + "&key="
							+ WhistleApplication.getInstance2().getVerifyCode() + "&domain="
							+ application.cloudConfig.getDomain() + "&verify="
							+ WhistleApplication.getInstance2().getVerifyCode() + "&package_name="
							+ WhistleUtils.getPackageName(context);
					OpenWithBean openWithBean = WhistleUtils.gson.fromJson(
							appBean.getOpen_with(), OpenWithBean.class);
					if (openWithBean != null && "default".equals(openWithBean.getBrowser())) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						if (!url.contains("://")) url = "http://" + url;
						intent.setData(Uri.parse(url));
						try {
						    context.startActivity(intent);
						} catch (Exception e) {
						    ToastUtils.makeText(context,
                                    R.string.open_browser_failed, Toast.LENGTH_SHORT).show();
						}
					} else {
						WhistleUtils.openInnerBrowser(context, url, appBean.getApp_id(),
								appBean.getApp_name(), false);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					ToastUtils.makeText(context,
							R.string.open_with_browser_error, Toast.LENGTH_SHORT).show();
				}
	        } else {
	            String packageUrl = appBean.getAndroid_pakage_url();
	            if (!TextUtils.isEmpty(packageUrl)) {
	            	// 使用系统浏览器打开下载地址
	            	WhistleUtils.openUrl(context, packageUrl);
	            } else {
	            	ToastUtils.show(context,
	            			R.string.app_open_error);
	            }
	        }
		}
	}
}
