/*
 * Runs a one-way device discovery sequence as a lazily created singleton. init stores the context
 * and registers a connectivity monitor with a DiscoverCallback, and must run before the flow
 * starts because later steps use both. Each advanceState call moves step forward once. Step 1
 * fills the reporter with device and network details and schedules a discovery through the
 * handler, and step 3 requests the real IP from the configured server. Step 4 builds the
 * reporter's JSON and hands it to the context. handleIpMap adds the BSSID and the discovered
 * device list, then advances.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.xiaomi.metoknlp.DiscoverResultReceiver;
import com.xiaomi.metoknlp.MetokConfig;
import com.xiaomi.metoknlp.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 设备发现
 *
 */
public class DeviceDiscover {
	private static String baseUrl;

	private static DeviceDiscover instance = null;
	private ConnectivityMonitor monitor;
	private Context context;
	private DiscoverCallback callback;
	RealIpFetchTask realIpTask;

	Object lock = new Object();
	/**
	 * Position in the sequence, 0 through 4. Only advanceState changes it, one step per call, and
	 * nothing shown resets it.
	 */
	int step = 0;
	DeviceInfoReporter reporter = new DeviceInfoReporter();
	Handler handler = new DiscoverHandler(this);

	public static DeviceDiscover getInstance() {
		if (instance == null) {
			instance = new DeviceDiscover();
		}
		return instance;
	}

	/**
	 * Advances only if an entry is left after the own-SSID entry is removed. A null map, or one
	 * holding only that entry, leaves step unchanged.
	 */
	private void handleIpMap(HashMap<String, String> ipMap) {
		if (ipMap == null) {
			return;
		}
		String bssid = WifiInfoUtil.getBssid(context);
		if (reporter != null && bssid != null) {
			reporter.setBssid(bssid);
			if (ipMap.containsKey(bssid)) {
				reporter.setBssidInfo(ipMap.get(bssid));
			}
		}

		// drop this device's own entry from the discovered map
		String ssid = WifiInfoUtil.getSsid(context);
		if (ssid != null) {
			if (ipMap.containsKey(ssid)) {
				ipMap.remove(ssid);
			}
		}

		if (reporter != null && ipMap.size() > 0) {
			reporter.setDevices(new ArrayList<String>(ipMap.values()));
			advanceState();
		}
	}

	private void scheduleDiscover() {
		DiscoverScheduler.schedule(context, handler, 0);
	}

	/**
	 * The reporter is filled only when the Wi-Fi info and both address lookups are non-null.
	 * callback is read here, so init must have run first.
	 */
	private void reportDeviceInfo() {
		String wifiInfo = WifiInfoUtil.getWifiInfo(context);
		String primaryAddress = WifiInfoUtil.getAddress(context, 2);
		String secondaryAddress = WifiInfoUtil.getAddress(context, 1);
		if (wifiInfo != null && primaryAddress != null && secondaryAddress != null) {
			if (reporter != null) {
				reporter.setModel(Build.MODEL)
						.setSystemInfo(DeviceUtil.getSystemInfo()).setWifiInfo(wifiInfo).setPrimaryAddress(primaryAddress)
						.setSecondaryAddress(secondaryAddress).setNetworkType(callback.getNetworkType())
						.setNetworkState(callback.getNetworkState());
			}
		}

	}

	private void advance() {
		advanceState();
	}

	/**
	 * The context given to init is cast to DiscoverResultReceiver, so it must implement that
	 * interface.
	 */
	private void reportResult() {
		if (step == 4) {
			if (reporter != null) {
				String result = reporter.build().toJson().toString();
				((DiscoverResultReceiver) context).onDiscoverResult(result);
			}
		}
	}

	private void requestRealIp() {
		realIpTask = new RealIpFetchTask(this);
		baseUrl = MetokConfig.getInstance().getServerUrl();
		StringBuffer sb = new StringBuffer(baseUrl);
		sb.append("/api/v2/realip");
		String url = sb.toString();
		realIpTask.execute(url);
	}

	public void init(Context context) {
		this.context = context;
		callback = new DiscoverCallback(this);
		monitor = new ConnectivityMonitor(context);
		monitor.register();
		monitor.setCallback(callback);
	}

	public void destroy() {
		if (monitor != null) {
			monitor.unregister();
			monitor.release();
			monitor = null;
		}
		callback = null;
	}

	void advanceState() {
		if (!MetokConfig.getInstance().isDiscoverEnabled()) {
			return;
		}
		switch (step) {
		case 0:
			//start the process
			step = 1;
			reportDeviceInfo();
			if (reporter != null) {
				scheduleDiscover();
			}
			break;
		// Step 1 moves straight on to step 2 through advance, so one call here ends with the
		// real-IP request already sent.
		case 1:
			step = 2;
			advance();
			break;
		case 2:
			step = 3;
			requestRealIp();
			break;
		// realIpTask was set by requestRealIp in step 2, the only path by which step reaches 3.
		case 3:
			step = 4;
			realIpTask.cancel(true);
			realIpTask = null;
			reportResult();
			break;
		}
	}

	public void stop() {
		if (monitor != null) {
			monitor.stop();
		}
	}
}
