/*
 * Receives Getui push callbacks and turns them into app actions. A payload is parsed as JSON into
 * GeTuiPayload and routed by message type. Gift notices become a broadcast, and schedule pushes
 * become status bar notifications. Any other push from a non-default user with a cloud config
 * triggers a config reload. Two static flags merge reloads, so pushes that arrive during a load
 * cause one extra load after it ends. The client id from Getui is passed on as the push token.
 */
package com.prirarix.whistle.common.app;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.http.BaseHttpCallback;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.parse.AgendaReminderHelper;
import com.prirarix.whistle.common.entity.GeTuiPayload;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.manager.sync.OnCloudConfigLoadedListener;
import com.prirarix.whistle.common.manager.NotificationSummaryInfo;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

public class GetuiIntentService extends GTIntentService {

	private static final String TAG = GetuiIntentService.class.getSimpleName();
	private WhistleApplication application;
	/**
	 * Static, so every service instance shares it; true while a config load is running.
	 */
	private static boolean isFetchingConfig;
	/**
	 * Set when a push arrives during a load, and checked when that load reports it has finished.
	 */
	private static boolean hasPendingPush;

	public GetuiIntentService() {
		application = WhistleApplication.getInstance2();
	}

	@Override
	public void onReceiveServicePid(Context context, int pid) {
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage message) {
		byte[] bytes = message.getPayload();
		if (bytes != null) {
			// The bytes are decoded with the platform default charset before JSON parsing.
			String json = new String(bytes);
			AppLogger.debug(TAG, "received getui push (" + json + ")");
			GeTuiPayload payload = WhistleUtils.gson.fromJson(json, GeTuiPayload.class);
			if (payload != null && "gift_notice".equals(payload.getMsgType())) {
				BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_new_gift");   //收到gift通知
			} else if (payload != null && "schedule".equals(payload.getMsgType())) {
				// Any exception thrown while reading the nested payload fields or checking the
				// config is printed, and that push is dropped.
				try {
				 	    String id = payload.getPayload().getBody().getCustom().getMsg_id();
					    long warnTime = payload.getPayload().getBody().getCustom().getRemind_time();
					    long startTime = payload.getPayload().getBody().getCustom().getStart_time();
						String title = payload.getPayload().getBody().getTitle();
						if (application.cloudConfig.isScheduleOpen()) {
							//判断app是否在最前端显示
							if (!CommonUtils.isAppInBackground(application)) {
								NotificationSummaryInfo summaryInfo = new NotificationSummaryInfo(id, title, String.valueOf(startTime), warnTime);
								application.statusBarManager.showNotificationNotice(summaryInfo);
							} else {
								// In the background the agenda is fetched first, and its title goes
								// into the notification with the push times.
								AgendaReminderHelper.fetchAgenda(id, new BaseHttpCallback<AgendaBean>() {
									@Override
									public void afterReq(AgendaBean agenda) {
										application.statusBarManager.showNotificationNotice(
												new NotificationSummaryInfo(id, agenda.getTitle(), String.valueOf(startTime), warnTime));
									}
								});
							}
						}
				    } catch (Exception e) {
					    e.printStackTrace();
				    }
			} else if (application.getCurrentUser() != UserBean.getDefaultUser() && application.cloudConfig != null) {
				// Example: push 1 starts a load; pushes 2 and 3 arrive during it and only set the
				// flag; when the load ends, one more load runs.
				if (!isFetchingConfig) {
					loadCloudConfig();
				} else {
					hasPendingPush = true;
				}
			} else {
				AppLogger.debug(TAG, "received getui push, but myInfo(" + application.getCurrentUser() + ") cloudConfig(" + application.cloudConfig + ") are error,  so ignore this push!");
			}
		}
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		AppLogger.debug(TAG, "onReceiveClientId -> clientid = " + clientid);
		application.refreshPushToken(clientid);
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean isOnline) {
		AppLogger.debug(TAG, "receive online state chenged --> isOnline = " + isOnline);
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
		
	}

	private void loadCloudConfig() {
		isFetchingConfig = true;
		// The flag is cleared before the request starts, so only pushes from this point on ask for
		// another round.
		hasPendingPush = false;
		WhistleUtils.resendMsgInfo(application.getDeviceToken(), new OnCloudConfigLoadedListener() {
			@Override
			public void onLoaded() {
				isFetchingConfig = false;
				// a push arrived while loading, so load again
				if (hasPendingPush) {
					loadCloudConfig();
				}
			}
		});
	}
}
