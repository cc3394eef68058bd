/*
 * Shows a full-screen confirm popup that names the file a page wants to download. On confirm, the
 * app's work handler resolves a file name, builds a DownloadManager request into the public
 * Downloads directory with the page's headers, and reports the queued id; cancel resets
 * downloadId. The name comes from the supplied fileName through FileNameUtils, or else from the
 * headers of a GET request to the URL. build is the only way to fill the fields and must run
 * before showPopup.
 */
package com.prirarix.whistle.module.browser.view;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.FileNameUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Asks before a page's download starts; the confirm enqueues it with the system DownloadManager,
 * with the page's headers, and tells the listener its id.
 */
public final class DownloadPopup
{
	/**
	 * Each build call overwrites this with the popup it just built.
	 */
	static DownloadPopup sInstance;

	/**
	 * 无效id
	 */
	private final int invalidId = -1;
	/**
	 * 上下文
	 */
	Activity activity;
	/**
	 * 下载信息
	 */
	DownloadInfo downloadInfo;
	/**
	 * 弹窗依赖的View
	 */
	View anchorView;
	/**
	 * 当前弹窗
	 */
	PopupWindow popupWindow;
	/**
	 * 下载监听器
	 */
	OnDownloadStartedListener listener;
	/**
	 * 当前下载id
	 */
	long downloadId;

	/**
	 * Package-private, so build is the way to get an instance with its fields filled.
	 */
	DownloadPopup() {
	}

	/**
	 * 创建下载确认弹窗
	 */
	public static DownloadPopup build(Activity activity, DownloadInfo info, OnDownloadStartedListener listener) {
		DownloadPopup popup = new DownloadPopup();
		popup.activity = activity;
		popup.downloadInfo = info;
		popup.listener = listener;
		popup.downloadId = popup.invalidId;
		// The decor view covers the whole window and serves as the popup's anchor.
		popup.anchorView = activity.getWindow().getDecorView();
		sInstance = popup;
		return popup;
	}

	/**
	 * 显示下载确认弹窗
	 */
	public void showPopup() {
		View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_download_confirm, null);
		((TextView) contentView.findViewById(R.id.tv_download_file_name)).setText(
				FileNameUtils.buildFileName(downloadInfo.url, downloadInfo.fileName, downloadInfo.mimeType));
		contentView.findViewById(R.id.btn_download_confirm).setOnClickListener(confirmListener);
		contentView.findViewById(R.id.btn_download_cancel).setOnClickListener(dismissListener);
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// Full screen and anchored to the bottom of the window.
		popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 获取File名称
	 */
	static String fetchFileName(String url, String cookie) {
		String name;
		try {
			//测试解析文件名
			HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
			urlConnection.setRequestProperty("Cookie", cookie);

			urlConnection.setRequestMethod("GET");
			// With redirects not followed, the headers read are those of the URL's own first
			// response.
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.connect();

			//分析文件名
			String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
			String mimeType = urlConnection.getHeaderField("Content-Type");
			name = FileNameUtils.buildFileName(url, contentDisposition, mimeType);
			urlConnection.disconnect();
		} catch (IOException e) {
			// Any IOException falls back to a name built from the URL alone.
			name = FileNameUtils.buildFileName(url, null, null);
		}
		return name;
	}

	/**
	 * 开始下载监听器
	 */
	public interface OnDownloadStartedListener
	{
		void onDownloadStarted(long downloadId);
	}

	/**
	 * 下载信息
	 */
	static final class DownloadInfo
	{

		/**
		 * Passed to buildFileName in the slot that fetchFileName fills with the
		 * Content-Disposition header.
		 */
		String fileName;
		/**
		 * Copied onto the download request; the "Cookie" entry is also sent by fetchFileName.
		 */
		Map<String, String> headers;
		String mimeType;
		String url;
	}

	/**
	 * 确认下载点击事件. The download request is built on the work handler thread because
	 * fetchFileName may do a network call.
	 */
	View.OnClickListener confirmListener = new View.OnClickListener() {
		public void onClick(View v) {
			WhistleApplication.getInstance2().getWorkHandler().post(new Runnable() {
				public final void run() {
					// An empty name here sends the code to the network lookup below.
					String fileName = "";
					if (!TextUtils.isEmpty(downloadInfo.fileName)) {
						fileName = FileNameUtils.normalizeFileName(FileNameUtils.buildFileName(downloadInfo.url, downloadInfo.fileName, downloadInfo.mimeType));
					}

					if (TextUtils.isEmpty(fileName)) {
						// A network round trip, which is why this runs on the work handler and not
						// the UI thread.
						fileName = fetchFileName(downloadInfo.url, downloadInfo.headers.get("Cookie"));
					}

					AppLogger.error("FILE_NAME", "url --> " + downloadInfo.url + " | File name -----> " + fileName);
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadInfo.url));
					// Mobile data or Wi-Fi, no roaming, and a notification only when the download
					// completes.
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
					request.setAllowedOverRoaming(false);
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
					// The resolved name is both the file name in public Downloads and the
					// notification title.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
					request.setTitle(fileName);
					if (downloadInfo.headers != null && downloadInfo.headers.size() > 0) {
						for (Map.Entry<String, String> entry : downloadInfo.headers.entrySet()) {
							request.addRequestHeader(entry.getKey(), entry.getValue());
						}
					}

					DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
					// enqueue returns the system's id for the download; the listener is called on
					// the work handler thread.
					downloadId = downloadManager.enqueue(request);
					if (listener != null) {
						listener.onDownloadStarted(downloadId);
					}
				}
			});
			// Dismisses at once, while the posted Runnable finishes the enqueue later.
			popupWindow.dismiss();
		}
	};

	/**
	 * 取消按钮点击事件
	 */
	View.OnClickListener dismissListener = new View.OnClickListener() {
		public void onClick(View v) {
			downloadId = invalidId;
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}

	};
}
