package com.prirarix.whistle.module.browser.view;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.prirarix.whistle.common.utils.FileNameUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Holds the download info and popup state used by the confirm listener DownloadPopup$1 and the
 * dismiss listener.
 */
public final class DownloadPopup
{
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

	DownloadPopup() {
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
			// With redirects off, a redirect response's headers are the ones used here.
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.connect();

			//分析文件名
			String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
			String mimeType = urlConnection.getHeaderField("Content-Type");
			name = FileNameUtils.buildFileName(url, contentDisposition, mimeType);
			urlConnection.disconnect();
		} catch (IOException e) {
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

		String fileName;
		Map<String, String> headers;
		String mimeType;
		String url;
	}

	/**
	 * 取消按钮点击事件
	 */
	View.OnClickListener dismissListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Resets the current download id to invalidId (-1) when the popup is cancelled.
			downloadId = invalidId;
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}

	};
}
