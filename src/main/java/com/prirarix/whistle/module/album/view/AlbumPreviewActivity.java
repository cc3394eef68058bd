/*
 * Full-screen image pager with three modes picked by the previewType extra: local images copied
 * from the shared selectedImages list, with a toggle that adds or removes the current image from
 * it, and notice or gift image path lists, with an optional save button that copies the current
 * file into a whistle_Images folder. onCreate reads the mode, builds a PreviewPagerAdapter over
 * localImages or imagePaths, and sets the start page and the "n/count" label. The adapter creates
 * one ImagePreviewFragment per page and caches it by position, so a page change can mark the shown
 * fragment active and its neighbours inactive. In local mode, finishing returns RESULT_OK.
 */
package com.prirarix.whistle.module.album.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.ImagePreviewFragment;
import com.prirarix.whistle.module.browser.view.BrowserImagePopup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumPreviewActivity extends IphoneTitleBarActivity {

	private static final String logTag = AlbumPreviewActivity.class
			.getSimpleName();
	private ImageView selectView;
	private ViewPager pager;
	private TextView saveButton;
	private TextView positionText;
	private ArrayList<LocalImageInfo> localImages = new ArrayList<LocalImageInfo>();
	private PreviewPagerAdapter pagerAdapter;
	/**
	 * Index of the first page shown; each mode reads it from its own extra ("position", "item" or
	 * "SHOW_ITEM").
	 */
	private int position;
	/**
	 * Number of pages; when it is 1 the position label is emptied and hidden.
	 */
	private int count;

	/**
	 * 通知详情用到的变量
	 */
	private String message; // 通知的JSON数据
	private ArrayList<String> imagePaths;// 通过传下来的图片链接列表
	private PreviewType previewType;// 当前使用的预览类型
	/**
	 * From CAN_LONG_PRESSED; when true every page gets a long-press callback that opens a
	 * BrowserImagePopup on the shown bitmap.
	 */
	private boolean longPressEnabled;
	private boolean canSave = false;// 控制保存图片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or unknown previewType falls back to LOCALALBUM in createByValue.
		previewType = PreviewType.createByValue(getIntent().getStringExtra(
				"previewType"));
		canSave = getIntent().getBooleanExtra("canSave", false);
		longPressEnabled = getIntent().getBooleanExtra("CAN_LONG_PRESSED",
				false);
		setContentView(R.layout.activity_album_preview);
		setIphoneTitle(R.string.image_preview);
		pager = (ViewPager) findViewById(R.id.album_preview_pager);
		saveButton = (TextView) findViewById(R.id.img_save_btn);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the page currently shown; its path is turned into a local file path by
				// WhistleUtils.getImageFilePath.
				String path = imagePaths.get(pager.getCurrentItem());
				// 源文件
				File source = new File(WhistleUtils.getImageFilePath(path));
				// 保存文件名
				String filename = "";
				// Keeps the base name and replaces everything from the last dot with the suffix
				// from FileUtils.getFileSuffix; a name with no dot gets that suffix appended to
				// the whole name.
				if (source.getName().lastIndexOf(".") != -1) {
					filename = source.getName().substring(0,
							source.getName().lastIndexOf("."))
							+ FileUtils.getFileSuffix(source);
				} else {
					filename = source.getName() + FileUtils.getFileSuffix(source);
				}
				// 目标文件夹
				File appDir = new File(WhistleUtils.getAppRootPath()
						+ "/whistle_Images");
				// mkdirs returns false when the folder already exists; its result is not checked,
				// and a folder that cannot be made shows up as an IOException when the output
				// stream opens, giving the failure toast.
				appDir.mkdirs();
				// 目标文件
				File myfile = new File(appDir, filename);
				try {
					InputStream in = new FileInputStream(source);
					OutputStream out = new FileOutputStream(myfile);

					// Copies in 1 KB chunks until read returns -1 at end of file.
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
					ToastUtils.makeText(
							getString(R.string.image_copy, appDir),
							Toast.LENGTH_SHORT).show();
					// Asks the media scanner to pick up the copy; if the folder-wide
					// ACTION_MEDIA_MOUNTED broadcast throws, a single-file scan broadcast is sent
					// instead.
					try {
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_MOUNTED, Uri
										.fromFile(appDir)));
					} catch (Exception e) {
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
										.fromFile(myfile)));
					}
				} catch (IOException e) {
					ToastUtils.makeText(getApplicationContext(),
							R.string.image_copy_failure, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// Shown only when the caller passed canSave as true; otherwise the button keeps its layout
		// visibility.
		if (canSave) {
			saveButton.setVisibility(View.VISIBLE);
		}
		positionText = (TextView) findViewById(R.id.album_preview_text_position);
		// Hidden by default and made visible again only in local mode.
		getIphoneTitleView().setVisibility(View.GONE);
		position = getIntent().getIntExtra("position", 0);
		switch (previewType) {
		case LOCALALBUM:
			/* 本地图片预览 */
			localImages.addAll(application.appStateManagerRef.selectedImages);
			pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(),
					localImages);
			getIphoneTitleView().setVisibility(View.VISIBLE);
			pagerAdapter.notifyDataSetChanged();
			count = localImages.size();
			positionText.setVisibility(View.VISIBLE);
			if (count == 1) {
				positionText.setVisibility(View.GONE);
			}
			// The label is 1-based, e.g. position 2 of 5 images shows "3/5".
			positionText.setText(count == 1 ? "" : (position + 1) + "/" + count);
			break;
		case NOTICEIMAGE:
			/* 通知详情 */
			message = getIntent().getStringExtra("message");
			// The message extra is JSON whose msg_content field is itself JSON holding the image
			// path list, hence two parses.
			NoticeBean noticeBean = WhistleUtils.gson.fromJson(message,
					NoticeBean.class);
			NoticeContentBean bean = WhistleUtils.gson.fromJson(
					noticeBean.getMsg_content(), NoticeContentBean.class);
			imagePaths = (ArrayList<String>) bean.getImg_path();
			pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(),
					imagePaths, (byte) 0);
			pagerAdapter.notifyDataSetChanged();
			count = imagePaths.size();
			positionText.setVisibility(View.VISIBLE);
			if (count == 1) {
				positionText.setVisibility(View.GONE);
			}
			// Notice mode takes its start page from "item", replacing the "position" value read
			// above.
			position = getIntent().getIntExtra("item", 0);
			positionText.setText(count == 1 ? "" : (position + 1) + "/" + count);
			break;

		case GIFT_IMAGE:
			/* 根据礼品详情而显示的大图 */
			imagePaths = (ArrayList<String>) getIntent().getSerializableExtra(
					"imageList");
			pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(),
					imagePaths, (byte) 0);
			count = imagePaths.size();
			positionText.setVisibility(View.VISIBLE);
			if (count == 1) {
				positionText.setVisibility(View.GONE);
			}
			position = getIntent().getIntExtra("SHOW_ITEM", 0); // 默认显示的条目
			positionText.setText(count == 1 ? "" : (position + 1) + "/" + count);
			break;
		default:
			break;
		}

		pager.setAdapter(pagerAdapter);
		// smoothScroll false jumps straight to the start page without animating through earlier
		// pages.
		pager.setCurrentItem(position, false);
		// With one page kept on each side, the fragment cache holds about three entries at a time.
		pager.setOffscreenPageLimit(1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int scrolledPosition, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				AppLogger.verbose(logTag, "onPageSelected " + position);
				positionText.setText(count == 1 ? "" : (position + 1) + "/"
						+ count);
				// The select icon is updated to the current image's state only in local mode.
				if (previewType == PreviewType.LOCALALBUM) {
					selectView
							.setImageResource(localImages.get(position).isSelected ? R.drawable.icon_select_checked
									: R.drawable.icon_select_unchecked);
				}
				// A neighbour index past either end, such as -1 on the first page, is not in the
				// cache and is skipped by the null check.
				if (pagerAdapter.getFragment(position) != null) {
					pagerAdapter.getFragment(position).setActive(true);
				}
				if (pagerAdapter.getFragment(position - 1) != null) {
					pagerAdapter.getFragment(position - 1).setActive(false);
				}
				if (pagerAdapter.getFragment(position + 1) != null) {
					pagerAdapter.getFragment(position + 1).setActive(false);
				}

			}
		});
	}

	@Override
	protected void setStatusBar() {

	}

	@Override
	protected void showEnterAnimation() {
		// Notice and gift previews scale in; local previews skip this override.
		if (PreviewType.createByValue(getIntent().getStringExtra("previewType")) != PreviewType.LOCALALBUM) {
			overridePendingTransition(R.anim.scale_in, R.anim.alpha);
		}
	}

	@Override
	protected void showExitAnimation() {
		// Notice and gift previews close with no transition animation; local previews skip this
		// override.
		if (PreviewType.createByValue(getIntent().getStringExtra("previewType")) != PreviewType.LOCALALBUM) {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected boolean isFullScreenEnable() {
		return true;
	}

	@Override
	public void finish() {
		// Local mode reports RESULT_OK on every exit, back included; selection changes are already
		// written to selectedImages by the toggle.
		if (previewType == PreviewType.LOCALALBUM) {
			setResult(RESULT_OK);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected View createLeftView() {
		return generateDefaultLeftView();
	}

	@Override
	protected View createRightView() {
		// The toggle flips isSelected on the current image and mirrors it in selectedImages: added
		// when turned on, removed when turned off. It starts checked because every local page
		// comes from selectedImages.
		selectView = new ImageView(this);
		selectView.setScaleType(ImageView.ScaleType.CENTER);
		selectView.setPadding(0, 0, DisplayUtils.dpToPx(16.0F, this), 0);
		selectView.setImageResource(R.drawable.icon_select_checked);
		selectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = pager.getCurrentItem();
				localImages.get(position).isSelected = !localImages
						.get(position).isSelected;
				((ImageView) v)
						.setImageResource(localImages.get(position).isSelected ? R.drawable.icon_select_checked
								: R.drawable.icon_select_unchecked);
				if (localImages.get(position).isSelected) {
					application.appStateManagerRef.selectedImages.add(localImages.get(position));
				} else {
					application.appStateManagerRef.selectedImages
							.remove(localImages.get(position));
				}
			}
		});
		return selectView;
	}

	private final class PreviewPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Fragments by page position, filled in getItem and cleared in destroyItem, so it holds
		 * only the pages the pager currently keeps.
		 */
		private HashMap<Integer, ImagePreviewFragment> fragmentCache = new HashMap<Integer, ImagePreviewFragment>();
		private ArrayList<LocalImageInfo> localImages;
		private ArrayList<String> imagePaths;

		/** 本地图片预览 */
		public PreviewPagerAdapter(FragmentManager fm,
				ArrayList<LocalImageInfo> localImages) {
			super(fm);
			this.localImages = localImages;
		}

		/** 通知图片预览或礼品图片预览，marker 仅用于区分构造方法 */
		public PreviewPagerAdapter(FragmentManager fm,
				ArrayList<String> imagePaths, byte marker) {
			super(fm);
			this.imagePaths = imagePaths;
		}

		@Override
		public Fragment getItem(int position) {
			// Each call makes a new fragment; key_url carries the local path or the notice or gift
			// path depending on the mode, and key_single_tap_finish is true only for notice and
			// gift pages.
			ImagePreviewFragment fragment = new ImagePreviewFragment();

			Bundle bundle = new Bundle();
			if (previewType == PreviewType.LOCALALBUM) {// 本地图片预览
				bundle.putString("key_url",
						localImages.get(position).imagePath);
				bundle.putBoolean("key_single_tap_finish", false);
				bundle.putBoolean("key_long_click", false);

			}
			if (previewType == PreviewType.NOTICEIMAGE
					|| previewType == PreviewType.GIFT_IMAGE) {// 通知或礼品图片预览

				bundle.putString("key_url",
						imagePaths.get(position));
				bundle.putBoolean("key_single_tap_finish", true);
			}
			fragment.setArguments(bundle);

			// Long press sets key_long_click to true and attaches a callback that casts the
			// pressed view to ImageView and shows its BitmapDrawable's bitmap in a
			// BrowserImagePopup.
			if (longPressEnabled) {
				bundle.putBoolean("key_long_click", true);
				final ImagePreviewFragment.LongClickCallback longClickCallback = new ImagePreviewFragment.LongClickCallback() {

					@Override
					public void onLongClick(View view) {
						BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view)
								.getDrawable();
						BrowserImagePopup popup = new BrowserImagePopup(
								AlbumPreviewActivity.this, drawable.getBitmap());
						popup.showPopup();
					}

				};
				fragment.longClickCallback = longClickCallback;
			}
			// Cached so onPageSelected can reach this page's fragment by position.
			fragmentCache.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			fragmentCache.remove(position);
		}

		public ImagePreviewFragment getFragment(int position) {
			return fragmentCache.get(position);
		}

		@Override
		public int getCount() {
			// The page count comes from the list that matches the mode.
			if (previewType == PreviewType.LOCALALBUM) {
				return localImages.size();
			}
			if (previewType == PreviewType.NOTICEIMAGE
					|| previewType == PreviewType.GIFT_IMAGE) {
				return AlbumPreviewActivity.this.imagePaths.size();
			}
			return 0;
		}

	}

	/**
	 * 预览显示类型
	 */
	public enum PreviewType {
		/** 本地预览 */
		LOCALALBUM("local"),
		/** 通知中带的图片预览 */
		NOTICEIMAGE("noticeimage"),

		GIFT_IMAGE("giftImage");

		private String value;

		PreviewType(String value) {
			this.value = value;
		}

		public final String getValue() {
			return value;
		}

		/**
		 * Matches the stored string exactly, case included; null or unknown values fall back to
		 * LOCALALBUM.
		 */
		public static PreviewType createByValue(String value) {
			PreviewType[] types = values();
			for (PreviewType type : types) {
				if (type.value.equals(value)) {
					return type;
				}
			}

			return LOCALALBUM;
		}
	}
}
