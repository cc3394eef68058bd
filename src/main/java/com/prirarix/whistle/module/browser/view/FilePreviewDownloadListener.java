/*
 * Reacts to a DownloadUtils task started by FilePreviewActivity: it shows progress and sizes,
 * short-circuits when a complete copy already exists, renames a finished ".temp" download to its
 * real suffix and opens it, and cleans up on failure. It writes directly to the activity's
 * package-private views and filePath.
 */
package com.prirarix.whistle.module.browser.view;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.FileUtils;

import java.io.File;
import java.math.BigDecimal;

final class FilePreviewDownloadListener implements DownloadUtils.DownloadListener2 {

	final FilePreviewActivity activity;
	final File file;
	final String fileName;
	final String localPath;

	FilePreviewDownloadListener(FilePreviewActivity activity, File file, String tempFileName,
								String localPath) {
		this.activity = activity;
		this.file = file;
		this.fileName = tempFileName;
		this.localPath = localPath;
	}

	@Override
	public void onProgress(int downloadedProgress) {
		activity.progressBar.setProgress(downloadedProgress);
		double ratio = 0.01;

		float fileSize = FileUtils.getFileSizeMb(activity.downloader.totalSize);
		// downloadedProgress is treated as a percent. For example, 40 with a 12.5 MB file gives
		// 0.01 × 40 × 12.5 = 5.00 MB, rounded half-up to two decimals.
		BigDecimal percent = new BigDecimal(ratio * downloadedProgress * fileSize).setScale(2, BigDecimal.ROUND_HALF_UP);

		activity.fileSizeView.setText(percent + "" + fileSize + "");
	}

	@Override
	public void onStart(String uri, String path) {
		// A file that already exists with exactly the expected total size is reused. The preview
		// opens on it and the download is cancelled.
		if (file.exists() && file.length() == activity.downloader.totalSize) {
			activity.filePath = uri;
			activity.openPreview();
			activity.downloader.cancel();

		} else {
			AppLogger.debug("FilePreviewActivity",
							"download start uri: " + path + "       path: " + uri);

			activity.fileNameView.setText(fileName);
			activity.fileSizeView.setText("" + FileUtils.getFileSizeMb(activity.downloader.totalSize) + "");
		}

	}

	@Override
	public void onSuccess(String filePath) {
		activity.filePath = filePath;
		AppLogger.debug("FilePreviewActivity",
						"download finished uri: " + filePath);
		// For example, "/dl/abc.temp" is cut at the last dot to "/dl/abc", and the suffix
		// FileUtils derives from the file is appended.
		if (filePath.endsWith(".temp")) {
			String newPath = filePath.substring(0, filePath.lastIndexOf("."));
			File oldFile = new File(filePath);
			File destFile = new File(newPath + FileUtils
					.getFileSuffix(oldFile));
			if (oldFile.renameTo(destFile)) {
				activity.filePath = destFile.getAbsolutePath();
				// 用腾讯doc的方式打开
				if (FilePreviewActivity.previewableExtensions.contains(FileUtils.getFileExtension(activity.filePath).toUpperCase())) {
					activity.openPreview();
				} else {
					FileUtils.openFile(activity, new File(activity.filePath));
				}

			} else {
				// A failed rename closes the screen instead of opening a file under the temporary
				// name.
				activity.showToast("");
				activity.finish();
			}

		} else {
			activity.openPreview();
		}
	}

	@Override
	public void onFailed(String result) {
		AppLogger.debug("FilePreviewActivity","download failed the reason is " + result);
		activity.showToast(R.string.download_file_error);
		// Removes any partial file at the target path before closing.
		DownloadUtils.DownloadTask.delete(localPath);
		activity.finish();
	}

}
