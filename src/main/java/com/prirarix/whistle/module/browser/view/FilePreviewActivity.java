/*
 * Shows a document given either as a local path or as a server path that is first downloaded into
 * the app's downloads directory. loadFile picks between opening the file directly and starting a
 * DownloadUtils task. That task's FilePreviewDownloadListener writes back into the package-private
 * fields filePath, progressBar, fileSizeView, fileNameView and downloader. openPreview embeds a
 * TbsReaderView for extensions listed in previewableExtensions and otherwise hands the file to
 * another app and closes. onNewIntent and onDestroy stop the reader and cancel any download, so a
 * replaced or finished screen does not keep working.
 */
package com.prirarix.whistle.module.browser.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件预览界面
 */

public class FilePreviewActivity extends IphoneTitleBarActivity
		implements TbsReaderView.ReaderCallback {
	/**
	 * 支持的文件格式
	 */
	public static List previewableExtensions;
	private ImageView fileIconView;
	TextView fileSizeView;
	TextView fileNameView;
	ProgressBar progressBar;
	/**
	 * Also read by the download listener for the total size and cancelled by it when a complete
	 * local copy already exists.
	 */
	DownloadUtils.DownloadTask downloader;
	private FrameLayout rootView;
	private TbsReaderView readerView;
	private View rightView;
	/**
	 * Local path of the file to show. It is set from the intent and later replaced by the download
	 * listener with the downloaded or renamed file.
	 */
	String filePath;
	private String fileExtension;

	static {
		previewableExtensions = new ArrayList<>();
		previewableExtensions.add("");
		previewableExtensions.add("");
		previewableExtensions.add("");
		previewableExtensions.add("DOC");
		previewableExtensions.add("");
		previewableExtensions.add("");
		previewableExtensions.add("PDF");
		previewableExtensions.add("TXT");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIphoneTitle("");
		setContentView(R.layout.activity_preview_file);

		loadFile();
	}

	@Override
	protected View createRightView() {
		rightView = IphoneTitleBar.createIconButton(this, WhistleIconFont.Icon.ico_menu_more_big, 20, R.color.select_gray_to_theme);
		rightView.setPadding(UiUtils.dpToPx(this, 16.0F), 0,
							 UiUtils.dpToPx(this, 16.0F), 0);
		rightView.setOnClickListener(new ContinuousClickListener(500) {
			@Override
			public void onContinuousClick(View v) {
				if (!TextUtils.isEmpty(filePath)) {
					FileUtils.openFile(FilePreviewActivity.this, new File(filePath));
				}
			}
		});
		// Hidden until openPreview embeds a reader. After that, the button opens the same file in
		// another app.
		rightView.setVisibility(View.GONE);

		return rightView;
	}

	private void loadFile() {
		String fileServerPath = getIntent().getStringExtra("fileServerPath");
		filePath = getIntent().getStringExtra("filePath");
		// 检查参数
		if (TextUtils.isEmpty(fileServerPath) && TextUtils.isEmpty(filePath)) {
			showToast("");
			finish();
			return;
		}

		rootView = (FrameLayout) findViewById(R.id.root_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar_download);
		fileSizeView = (TextView) findViewById(R.id.iv_file_size);
		fileNameView = (TextView) findViewById(R.id.iv_file_name);
		fileIconView = (ImageView) findViewById(R.id.iv_file_icon);
		// The icon is chosen from the server path's extension, lower-cased.
		fileIconView
				.setImageResource(FileUtils.getFileIcon(FileUtils.getFileExtension(fileServerPath).toLowerCase()));

		// 已有本地文件，直接打开
		if (!TextUtils.isEmpty(filePath)) {
			openPreview();

		} else {
			// Downloads to a temporary name under the downloads directory. The listener later
			// renames files ending in ".temp".
			String tempFileName = WhistleUtils.getTempFileName(fileServerPath);
			String localPath = WhistleUtils.getDownloadsPath() + File.separator + tempFileName;

			File file = new File(localPath);
			downloader = DownloadUtils.download(fileServerPath, localPath,
					new FilePreviewDownloadListener(this, file, tempFileName, localPath), false);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The old reader and download are stopped before the intent is replaced, so their
		// callbacks do not act on the new file.
		stopReaderView();
		cancelDownload();
		setIntent(intent);
		loadFile();
	}

	@Override
	protected View createLeftView() {
		return generateDefaultLeftView();
	}

	/**
	 * 使用腾讯文档预览打开文件
	 */
	void openPreview() {
		fileExtension = FileUtils.getFileExtension(filePath);
		
		// Only non-empty extensions found in the list are shown in-app. For example, "report.pdf"
		// gives "pdf", which upper-cases to "PDF" and matches.
		if (!TextUtils.isEmpty(fileExtension) && previewableExtensions.contains(fileExtension.toUpperCase())) {
			removeReaderViews();
			
			readerView = new TbsReaderView(this, this);
			// -1 for both sizes is MATCH_PARENT, so the reader fills the root layout.
			rootView.addView(readerView, -1, -1);

			Bundle bundle = new Bundle();
			bundle.putString("filePath", filePath);
			bundle.putString("tempPath", Environment.getExternalStorageDirectory().getPath());

			// openFile runs only when preOpen accepts the extension. The menu button is shown
			// either way.
			if (readerView.preOpen(fileExtension, false)) {
				readerView.openFile(bundle);
			}
			rightView.setVisibility(View.VISIBLE);

		} else {
			// 使用第三方移动应用打开
			FileUtils.openFile(FilePreviewActivity.this, new File(filePath));
			// External opening ends this screen.
			finish();
		}
	}

	private void removeReaderViews() {
		// 移除已存在的view
		List<View> rtfReaderViews = new ArrayList<>();
		for (int i = 0; i < rootView.getChildCount(); i++) {
			View childAt = rootView.getChildAt(i);
			if (childAt instanceof TbsReaderView) {
				rtfReaderViews.add(childAt);
			}
		}

		for (View readerView : rtfReaderViews) {
			((TbsReaderView)readerView).onStop();
			rootView.removeView(readerView);
		}
	}

	@Override
	protected void onDestroy() {
		stopReaderView();
		cancelDownload();
		super.onDestroy();
	}

	private void cancelDownload() {
		if (downloader != null) {
			downloader.cancel();
		}
	}

	private void stopReaderView() {
		if (readerView != null) {
			readerView.onStop();
		}
	}

	@Override
	public void onCallBackAction(Integer integer, Object o, Object o1) {
		AppLogger.debug("", "int --> " + integer + o.toString() + o1.toString());
	}

}
