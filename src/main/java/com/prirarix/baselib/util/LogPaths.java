/*
 * Builds the log directory path as storage root, then an app-specific folder, then adb-log. The
 * folder comes from the CONFIG_DOMAIN manifest meta-data: a value abc gives abc_Whistle, and an
 * empty or absent value gives new_Whistle. The root is the external storage directory while
 * externalStorageMounted is true, otherwise StorageInfo's rootPath; updateStorageState refreshes
 * that flag.
 */
package com.prirarix.baselib.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.prirarix.baselib.BaseApplication;

import java.io.File;

/**
 * 日志存放路径
 */
public final class LogPaths {
	private static boolean externalStorageMounted = true;

	/**
	 * 获取文件路径
	 * @return
	 */
	public static String getLogPath() {
		return getConfigDirectory() + File.separator + "adb-log";
	}

	/* 获取存放目录 */
	private static String getConfigDirectory() {
		String diretory = "new_Whistle";
		try {
			BaseApplication app = BaseApplication.getInstance();
			ApplicationInfo appInfo = app
					.getPackageManager().getApplicationInfo(
							app.getPackageName(),
							PackageManager.GET_META_DATA);
			String configDir = appInfo.metaData
					.getString("CONFIG_DOMAIN");
			if (TextUtils.isEmpty(configDir)) {
				diretory = "new_Whistle";
			} else {
				diretory = configDir + "_Whistle";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return getStorageRoot()+File.separator+diretory;
	}

	/* 更新存储状态 */
	public static void updateStorageState() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			externalStorageMounted = true;
		} else {
			externalStorageMounted = false;
		}
	}
	
	/* 存储是否可用 */
	public static boolean isStorageAvailable() {
		boolean storageAvailable = false;
		// When the flag says mounted, the state is rechecked live; otherwise any primary or
		// secondary path from StorageInfo counts as available.
		if (externalStorageMounted) {
			storageAvailable = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} else {
			StorageInfo storageInfo = StorageInfo.getInstance();
			if (!storageInfo.secondaryPaths.isEmpty()||!storageInfo.primaryPaths.isEmpty() ) {
				storageAvailable = true;
			}
		}
		return storageAvailable;
	}
	
	/* 获取存储根目录 */
	public static String getStorageRoot() {
		if (externalStorageMounted) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			return StorageInfo.getInstance().rootPath;
		}
	}
}
