/*
 * Scans QR codes from the camera preview or from a picked photo, and writes a result intent for
 * callers that launch it with the from_js_sdk extra. onCreate requests camera permission. The
 * camera opens in initCamera2 only when both the permission is granted and the preview surface
 * exists, with whichever of the two arrives last triggering it; startPreview and releaseCamera
 * repeat this around onResume and onPause. initCamera2 maps the on-screen crop box into
 * camera-resolution coordinates as framingRect and builds a DecodeActivityHandler. Without camera
 * access, a handler is built from decodeSize alone, which the photo path hands to its
 * DecodeThread. A scan-finish broadcast closes the page.
 */
package com.prirarix.whistle.module.qrcode.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.permission.PermissionUtils;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.manager.MediaPickerManager.PhotoTakenCallback;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.browser.sdk.BrowserProxy;
import com.prirarix.whistle.module.qrcode.camera.CameraManager;
import com.prirarix.whistle.module.qrcode.decode.DecodeThread;
import com.prirarix.whistle.module.qrcode.utils.DecodeActivityHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

public class QRDecodeActivity extends IphoneTitleBarActivity implements SurfaceHolder.Callback {

    private static final String LOG_TAG = QRDecodeActivity.class.getSimpleName();

    private SurfaceView           previewView = null;
    public CameraManager       cameraManager;
    public Rect                framingRect = null;
    public DecodeActivityHandler decodeHandler;
    private RelativeLayout     captureContainer;
    private View               cropView;
    private View               scanLineView;
    private TextView           hintView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. Together with cameraPermitted it
     * gates initCamera2, and it decides whether startPreview must install the surface callback.
     */
    private boolean            surfaceReady           = false;
    /**
     * True only after onGranted. It is cleared on denial or when opening the camera fails, after
     * which onPause and the photo path skip releaseCamera.
     */
    private boolean            cameraPermitted = false;
    /**
     * Set when the launching intent has the from_js_sdk extra, whatever its value; only then do
     * setScanResult and setResultFlag write a result intent.
     */
    public boolean             fromJsSdk    = false;
    /**
     * Hides the album button and, like fromJsSdk, lets the hint text come from the "param" JSON.
     */
    public boolean             fromScanGun = false;
    // 解码者尺寸
    private int                decodeSize  = 768;

    /**
     * Closes the page when the scan-finish action is broadcast, for instance by the QR login page
     * after a successful login. For JS SDK callers it first records authed as true.
     */
    private BroadcastReceiver scanFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prirarix.whistle.action_activity_qrcode_scan_finish".equals(intent.getAction())) {
                if(fromJsSdk) {
                    setResultFlag(true);
                }
                finish();
            }
        }
    };

    /**
     * Created by the first photo decode and reused by later ones; onDestroy dismisses it if it is
     * showing.
     */
    public Dialog              loadingDialog = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setResult(Activity.RESULT_CANCELED);
        fromJsSdk = getIntent().hasExtra("from_js_sdk");
        fromScanGun = getIntent().hasExtra("key_from_scan_gun");
        if(fromScanGun) {
            rightView.setVisibility(View.GONE);
        } else {
            rightView.setVisibility(View.VISIBLE);
        }

        // Keeps the screen awake while the preview is running and waiting for a code.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 加载布局
        setContentView(R.layout.activity_decode_layout);

        setTitleNameColor(R.color.WhiteColor);
        // 加载自定义titlebar
        setIphoneTitle(R.string.read_qrcode);
        getTitleBarDivider().setVisibility(View.GONE);
        setTitleBgColor(getResources().getColor(android.R.color.transparent));
        fullScreenContent();

        previewView = (SurfaceView) findViewById(R.id.capture_preview);
        captureContainer = (RelativeLayout) findViewById(R.id.capture_container);

        cropView = findViewById(R.id.capture_crop_view);
        hintView = (TextView) findViewById(R.id.qrcode_image_hint);
        cameraManager = new CameraManager(this);
        scanLineView = findViewById(R.id.capture_anim_view);
        // 初始化动画
        TranslateAnimation animation = new TranslateAnimation(0, 0, -UiUtils.dpToPx(this, 244), 0);
        // The scan line slides from 244dp above its place down to it every 1200 ms, restarting
        // without end because a repeat count of -1 means infinite.
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1200);
        scanLineView.startAnimation(animation);


        requestPermission(new String[] {
                Manifest.permission.CAMERA
        }, new PermissionActivity.PermissionHandler() {
            @Override
            public void onGranted() {
                cameraPermitted = true;
                // If the surface already exists, surfaceCreated has already passed without opening
                // the camera, so the camera is opened here instead.
                if (surfaceReady) {
                    initCamera2(previewView.getHolder());
                }
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_open_scan_has_result",
                        BrowserProxy.OpenScanState.SUCCESS.getType());
            }

            @Override
            public void onDenied(Context context, List<String> deniedPermissionList) {
                super.onDenied(context, deniedPermissionList);
                cameraPermitted = false;
                // Builds a handler without the camera manager, so the photo path still has a
                // non-null decodeHandler to give its DecodeThread.
                decodeHandler = new DecodeActivityHandler(QRDecodeActivity.this, decodeSize);
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_open_scan_has_result",
                        BrowserProxy.OpenScanState.FAILED.getType());
            }

            @Override
            public boolean onNeverAsk(List<String> neverAskPermissionList) {
                cameraPermitted = false;
                decodeHandler = new DecodeActivityHandler(QRDecodeActivity.this, decodeSize);
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_open_scan_has_result",
                        BrowserProxy.OpenScanState.FAILED.getType());
                // Denial is handled as in onDenied, and the base class decides the returned value.
                return super.onNeverAsk(neverAskPermissionList);
            }
        });
        // The param extra is parsed as JSON; a missing or malformed value is swallowed and the
        // layout's default hint stays.
        if (fromJsSdk || fromScanGun) {
            String param = getIntent().getStringExtra("param");
            try {
                JSONObject obj = new JSONObject(param);
                String hint = JsonHelper.getString(obj, "hint");
                if (!TextUtils.isEmpty(hint)) {
                    hintView.setText(hint);
                }
            } catch (Exception e) {
            }
        }
        // Paired with the unregister call in onDestroy.
        BroadcastUtils.registerReceiver(scanFinishReceiver, "com.prirarix.whistle.action_activity_qrcode_scan_finish");
    }

    @Override
    protected View createRightView() {
        TextView right = generateTextRightView(R.string.add_activity_albumSelect);
        right.setTextColor(getResources().getColorStateList(R.color.select_white_menu_btn));
        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                application.appStateManagerRef.startPhotoSelect(QRDecodeActivity.this, false,
                        new PhotoTakenCallback() {

                            @Override
                            public void onPhotoTaken(boolean canceled, final String fileName) {
                                // A canceled pick or an empty file name does nothing.
                                if (!canceled && !TextUtils.isEmpty(fileName)) {

                                    String loadingText = getString(R.string.qrcode_decoding);
                                    // An existing dialog is reshown if hidden and has its text
                                    // reset rather than a second dialog being created.
                                    if (loadingDialog != null) {
                                        if (!loadingDialog.isShowing()) {
                                            loadingDialog.show();
                                        }
                                        ((TextView) loadingDialog.findViewById(R.id.loading_tv)).setText(loadingText);
                                    } else {
                                        loadingDialog = WhistleUtils.showLoadingDialog(QRDecodeActivity.this, loadingText, false);
                                    }

                                    // After 200 ms the camera is released if it was opened, and
                                    // the image is decoded on a new DecodeThread that reports to
                                    // the current decodeHandler.
                                    application.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (cameraPermitted) {
                                                releaseCamera();
                                            }
                                            DecodeThread thread = new DecodeThread(fileName);
                                            thread.handler = decodeHandler;
                                            thread.start();
                                        }
                                    }, 200);
                                }
                            }
                        });
            }
        });

        return right;
    }

    @Override
    protected View createLeftView() {
        TextView leftView = (TextView) generateDefaultLeftView();
        leftView.setTextColor(getResources().getColorStateList(R.color.select_white_menu_btn));
        IconicsDrawable drawable  = new IconicsDrawable(this, WhistleIconFont.Icon.ico_front_back)
                                .sizeDp(14).color(getResources().getColorStateList(R.color.select_white_menu_btn));
        // setCompoundDrawables draws nothing without bounds, so the bounds are set from the
        // drawable's minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        leftView.setCompoundDrawables(drawable, null, null, null);

        return leftView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a camera released in onPause is reopened here.
        startPreview();
    }

    public final void startPreview(){
        if (surfaceReady) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            if (cameraPermitted) {
                initCamera2(previewView.getHolder());
            }
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            previewView.getHolder().addCallback(this);
        }

    }

    /**
     * Shuts camera decoding down in order: the handler is marked DONE, the preview is stopped, the
     * decode thread is told to quit and given up to 500 ms to end, and pending success and failure
     * messages are dropped so no late result reaches the page. Then the driver is closed. If the
     * surface never appeared, the callback installed by startPreview is removed so that it cannot
     * open the camera later.
     */
    public final void releaseCamera() {

            if (null != this.decodeHandler) {
                DecodeActivityHandler handler = this.decodeHandler;
                handler.state = DecodeActivityHandler.State.DONE;
                if (handler.cameraManager != null) {
                    handler.cameraManager.stopPreview();
                }
                // 通知解码线程退出并等待其结束
                Message.obtain(handler.decodeThread.getHandler(), R.id.quit).sendToTarget();
                try {
                    // An interrupt while waiting is ignored and shutdown continues.
                    handler.decodeThread.join(500L);
                } catch (InterruptedException e) {
                }
                handler.removeMessages(R.id.decode_succeeded);
                handler.removeMessages(R.id.decode_failed);
            }
            this.cameraManager.closeDriver();
            if (!surfaceReady) {
                previewView.getHolder().removeCallback(this);
            }

    }

    @Override
    protected void onPause() {
        // The camera is only opened after permission, so release is skipped otherwise.
        if (cameraPermitted) {
            releaseCamera();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending message and callback, including any delayed restart_preview.
        if (null != decodeHandler) {
            decodeHandler.removeCallbacksAndMessages(null);
        }

        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (scanLineView.getAnimation() != null) {
            scanLineView.getAnimation().cancel();
            scanLineView.clearAnimation();
        }

        // Each destroy broadcasts CANCEL, even after a SUCCESS or FAILED broadcast was sent by the
        // permission handling.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_open_scan_has_result",
                BrowserProxy.OpenScanState.CANCEL.getType());
        // 解绑广播
        BroadcastUtils.unregisterReceiver(scanFinishReceiver);
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // A null holder is only logged; the ready flag below is still set.
        if (holder == null) {
            AppLogger.error(LOG_TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        surfaceReady = true;
        if (cameraPermitted) {
            // Opening is posted to the main handler rather than run inside this callback.
            application.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    initCamera2(holder);
                }
            });
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Makes the next startPreview install the callback again instead of opening the camera
        // directly.
        surfaceReady = false;
    }
    /**
     * For JS SDK callers, returns the raw scan text as RESULT_OK with the succeed flag and the raw
     * type; other callers keep the RESULT_CANCELED set in onCreate.
     */
    public final void setScanResult(String scanResult) {
        if (fromJsSdk) {
            Intent intent = new Intent();
            intent.putExtra(Constants.succeedKey, true);
            intent.putExtra(Constants.typeKey, Constants.rawKey);
            intent.putExtra(Constants.resultKey, scanResult);
            this.setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Like setScanResult, but reports the sso type with the given authed flag; it is called by the
     * finish receiver with true and by onActivityResult.
     */
    public final void setResultFlag(boolean authed) {
        if (fromJsSdk) {
            Intent intent = new Intent();
            intent.putExtra(Constants.succeedKey, true);
            intent.putExtra(Constants.typeKey, Constants.ssoKey);
            intent.putExtra(Constants.authedKey, authed);
            this.setResult(Activity.RESULT_OK, intent);
        }
    }

    private void initCamera2(SurfaceHolder holder) {
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A second call while the camera is open only logs and returns, so the handler and
        // framingRect are not rebuilt.
        if (cameraManager.isOpen()) {
            AppLogger.warn(LOG_TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {

            cameraManager.openDriver(holder);
            decodeHandler = new DecodeActivityHandler(QRDecodeActivity.this, cameraManager,
                    decodeSize);

            // The camera resolution's y becomes the width and its x the height.
            int width = cameraManager.configManager.cameraResolution.y;
            int height = cameraManager.configManager.cameraResolution.x;

            int[] location = new int[2];
            cropView.getLocationInWindow(location);
            int cropLeft = location[0];
            // The status bar height is subtracted from the window-relative top.
            int cropTop = location[1] - getStatusBarHeight();

            int cropWidth = cropView.getWidth();
            int cropHeight = cropView.getHeight();

            int containerWidth = captureContainer.getWidth();
            int containerHeight = captureContainer.getHeight();

            // Each crop value is scaled from container pixels to camera pixels, multiplying before
            // dividing. For example, a container 1080 wide with width 720 and cropLeft 270 gives x
            // = 270*720/1080 = 180, and a cropWidth of 540 gives 360. A container of width or
            // height 0 makes the division throw ArithmeticException, which the RuntimeException
            // handler below turns into the dialog.
            int x = cropLeft * width / containerWidth;
            int y = cropTop * height / containerHeight;

            int croppedWidth = cropWidth * width / containerWidth;
            int croppedHeight = cropHeight * height / containerHeight;

            framingRect = new Rect(x, y, x + croppedWidth, y + croppedHeight);

        } catch (IOException ioe) {
            AppLogger.warn(LOG_TAG, ioe);
            showCameraDeniedDialog();
        } catch (RuntimeException e) {
            AppLogger.warn(LOG_TAG, "Unexpected error initializing camera", e);
            showCameraDeniedDialog();
        }
    }

    /**
     * Clears the permission flag so that onPause and the photo path no longer release the camera.
     * Pressing OK builds a handler without a camera.
     */
    private void showCameraDeniedDialog() {
        cameraPermitted = false;
        WhistleUtils.showSingleButtonDialogText(this, getString(R.string.tips),
                getString(R.string.permission_not_get_msg, PermissionUtils.getPermissionName(this, Manifest.permission.CAMERA)),
                getString(R.string.ok_ok), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decodeHandler = new DecodeActivityHandler(QRDecodeActivity.this, decodeSize);
                    }
                });
    }

    /**
     * Does nothing while no handler exists.
     */
    public final void restartPreviewDelayed(long delayMS) {
        if (decodeHandler != null) {
            decodeHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    @SuppressWarnings("rawtypes")
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //绑定界面跳转到二维码页面的回调
        if(requestCode == 10101) {
            // RESULT_OK reports authed as true and any other result reports false; both are
            // ignored unless fromJsSdk is set.
            if(resultCode == RESULT_OK) {
                setResultFlag(true);
            } else {
                setResultFlag(false);
            }
        }
    }
}
