/*
 * Shows a full-screen popup for a browser image with buttons to save it to the album, act on a
 * decoded QR code, or cancel. The image comes from a Bitmap handed in, or from a URL that is
 * looked up in CachedImage first and otherwise loaded through ImageLoader. Each load path starts a
 * background QR decode and broadcasts "BC_LOAD_FINISH" once bitmap or loadFailed is set. If the
 * image is still loading when save is pressed, a loading dialog is shown and loadFinishReceiver
 * waits for that broadcast to save or report failure. The decode callback stores decodeResult and
 * reveals the QR button row only if the popup is showing at that moment.
 */
package com.prirarix.whistle.module.browser.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.zxing.Result;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CachedImage;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.qrcode.decode.DecodeThread;
import com.prirarix.whistle.module.qrcode.decode.QrCodeDecoder;

public class BrowserImagePopup
{
	/**
	 * 日志标记
	 */
	final static String logTag = BrowserImagePopup.class.getSimpleName();
	/**
	 * 上下文
	 */
	private Activity activity;
	/**
	 * 弹窗
	 */
	private PopupWindow popupWindow;
	/**
	 * Bitmap
	 */
	Bitmap bitmap;
	/**
	 * 图像URL
	 */
	String imageUrl;
	/**
	 * 图像加载是否失败
	 */
	boolean loadFailed;
	/**
	 * QrCode解析结果
	 */
	public Result decodeResult;
	/**
	 * 二维码
	 */
	private View qrCodeView;

	private Dialog loadingDialog;

	/**
	 * Reacts to "BC_LOAD_FINISH" after the save button found the image still loading; by then
	 * bitmap or loadFailed normally holds the outcome.
	 */
	private BroadcastReceiver loadFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (bitmap != null) {
				Bitmap obj = bitmap;

				// Writes the bitmap into the device media store with an empty title and
				// description.
				MediaStore.Images.Media.insertImage(activity.getContentResolver(), obj, "", "");
				AppLogger.error(logTag, "save to album finish --> " + imageUrl);
				ToastUtils.show(activity.getString(R.string.image_copy, "系统相册"));
				// Unregistered after a save, and likewise after a failure.
				BroadcastUtils.unregisterReceiver(loadFinishReceiver);
			} else if (loadFailed) {
				ToastUtils.show(activity, R.string.image_copy_failure);
				BroadcastUtils.unregisterReceiver(loadFinishReceiver);
			} else {
				// Neither a bitmap nor a failure is known yet, so a loading dialog is shown and
				// the receiver is registered for the next broadcast.
				loadingDialog = WhistleUtils.showLoadingDialog(activity, "", true);
				BroadcastUtils.registerReceiver(loadFinishReceiver, "BC_LOAD_FINISH");
			}
			if (null != loadingDialog) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		}
	};


	/**
	 * 根据URL创建弹窗
	 */
	public BrowserImagePopup(Activity activity, String imageUrl) {
		this.activity = activity;
		this.imageUrl = imageUrl;
		// URL mode: bitmap starts null so that showPopup takes the load path and the save button
		// waits until a result arrives.
		loadFailed = false;
		bitmap = null;
	}

	/**
	 * 根据Bitmap创建弹窗
	 */
	public BrowserImagePopup(Activity activity, Bitmap bitmap) {
		// Bitmap mode: imageUrl stays null, so showPopup decodes this bitmap directly and save can
		// use it at once.
		this.activity = activity;
		this.bitmap = bitmap;
		loadFailed = false;
	}

	/**
	 * The load and its decode start before the popup is built, so a result that arrives while no
	 * popup is showing is stored but leaves the QR row hidden.
	 */
	public final void showPopup() {
		//处理图片加载
		if (TextUtils.isEmpty(imageUrl)) {
			// An empty or null imageUrl means the Bitmap constructor was used.
			decodeQrCode(bitmap);
		} else {
			//查询缓存
			CachedImage cachedImage = CachedImage.get(imageUrl);
			if (cachedImage == null) {
				// Cache miss: the load is asynchronous, and each callback sets its state before
				// broadcasting so that a waiting receiver sees the outcome.
				ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
					public void onLoadingStarted(String imageUri, View view) {
					}

					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						//图片加载失败
						AppLogger.error(logTag, "image loader failed --> " + imageUrl);
						// Must be set before the broadcast, or the receiver would take its
						// still-loading branch again.
						loadFailed = true;
						//通知图片加载完成
						BroadcastUtils.sendBroadcast("BC_LOAD_FINISH");
					}

					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						AppLogger.error(logTag, "image loader complete --> " + imageUrl);
						// Stored before the broadcast for the same reason, and read later by the
						// save button.
						bitmap = loadedImage;
						//解析二维码
						decodeQrCode(loadedImage);
						//通知图片加载完成
						BroadcastUtils.sendBroadcast("BC_LOAD_FINISH");
					}

					public void onLoadingCancelled(String imageUri, View view) {
					}


				});


			} else {
				//从缓存获取图片并解析二维码
				byte[] bytes = cachedImage.data;
				// decodeByteArray returns null when the cached bytes are not a decodable image,
				// and that counts as a load failure.
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap == null) {
					loadFailed = true;
				} else {
					decodeQrCode(bitmap);
				}
				//通知图片加载完成
				BroadcastUtils.sendBroadcast("BC_LOAD_FINISH");
			}
		}
		//创建弹窗
		View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_inner_browser_image, null);
		qrCodeView = contentView.findViewById(R.id.ll_popup_image_qr_code);
		View btnSavePhotos = contentView.findViewById(R.id.btn_popup_save_img);
		View btnDecodeQrCode = contentView.findViewById(R.id.btn_decode_qr_code);
		View btnCancelPhoto = contentView.findViewById(R.id.btn_popup_img_cancel);
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(false);
		//保存图片
		btnSavePhotos.setOnClickListener(new ContinuousClickListener(500) {
			public void onContinuousClick(View v) {
				// Same three-way choice as the receiver: save now, report the failure, or wait for
				// "BC_LOAD_FINISH" behind a loading dialog; the popup closes in every case.
				if (bitmap != null) {
					Bitmap obj = bitmap;

					MediaStore.Images.Media.insertImage(activity.getContentResolver(), obj, "", "");
					AppLogger.error(logTag, "save to album finish --> " + imageUrl);
					ToastUtils.show(activity.getString(R.string.image_copy, "系统相册"));
					BroadcastUtils.unregisterReceiver(loadFinishReceiver);
				} else if (loadFailed) {
					ToastUtils.show(activity, R.string.image_copy_failure);
				} else {
					loadingDialog = WhistleUtils.showLoadingDialog(activity, "", true);
					BroadcastUtils.registerReceiver(loadFinishReceiver, "BC_LOAD_FINISH");
				}
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}

		});

		//解析二维码
		btnDecodeQrCode.setOnClickListener(new ContinuousClickListener(500) {
			public void onContinuousClick(View v) {
				(new QrCodeDecoder(activity)).decode(decodeResult);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}

		});

		//取消
		btnCancelPhoto.setOnClickListener(new ContinuousClickListener(500) {
			public void onContinuousClick(View v) {
				// Stops ImageLoader's running and queued tasks and drops the receiver, so nothing
				// is saved after the popup is cancelled.
				ImageLoader.getInstance().stop();
				BroadcastUtils.unregisterReceiver(loadFinishReceiver);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}

		});

		// 80 is the value of Gravity.BOTTOM.
		popupWindow.showAtLocation(contentView, 80, 0, 0);
	}

	/**
	 * 解析二维码
	 */
	final void decodeQrCode(Bitmap bitmap) {
		// Each call starts its own thread, which keeps the bitmap decode off the calling thread;
		// the overridden decoder in the holder receives the result.
		DecodeThread thread = new DecodeThread(bitmap);
		DecodeCallbackHolder holder = new DecodeCallbackHolder();
		holder.decoder = new QrCodeDecoder(activity) {
			@Override
			public void decode(Result result) {
				// Kept even when the popup is not showing, so the decode button still has a result
				// to pass on.
				decodeResult = result;
				if (popupWindow != null && popupWindow.isShowing()) {
					if (qrCodeView != null) {
						qrCodeView.setVisibility(View.VISIBLE);
					}
				}
			}

		};

		thread.callbackHolder = holder;
		thread.start();
	}
}
