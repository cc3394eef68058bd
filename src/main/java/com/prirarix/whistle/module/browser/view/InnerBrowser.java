package com.prirarix.whistle.module.browser.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.mikepenz.iconics.view.IconicsImageView;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.view.IPresenter;
import com.prirarix.baselib.view.IView;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.StatusBarUtils;
import com.prirarix.baselib.widget.StatusBarView;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.manager.IMSettingManager;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.appcenter.view.AppCommentActivity;
import com.prirarix.whistle.module.browser.sdk.BrowserProxy;
import com.prirarix.whistle.module.browser.utils.DownloadService;
import com.prirarix.whistle.module.browser.utils.FileChooser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one WebView per activity. The title bar has a back button that shows only when the page
 * history allows going back, a close button, and a menu button that opens showMenuPopup.
 */
@Route(path = "/core/browser")
public class InnerBrowser extends IphoneTitleBarActivity<IView, IPresenter<IView>> implements View.OnClickListener {
    private static final String TAG = InnerBrowser.class.getSimpleName();
    public static final String ACTION_VISIT_WEB = "com.beak.visitweb";
    /**
     * Appended to the WebView's default user agent in initViews and followed by the version name
     * in parentheses. The leading space separates it from the default string.
     */
    private static final String USER_AGENT_WHISTLE = " fenvolix";
    protected WebView mWebView;
    private WebSettings mSettings = null;
    private WebChromeClient mChromeClient = null;
    private WebViewClient mClient = null;
    /**
     * Holds the last URL reported by onPageStarted, or the URL chosen in onCreate.
     * onSaveInstanceState saves it under the key "url", and onCreate loads it as the first page.
     */
    private String mCurrentUrl = null;
    /**
     * Holds the page's fullscreen custom view while mCustomView is non-null, and is GONE
     * otherwise.
     */
    private FrameLayout mFullscreenContainer;
    /**
     * Non-null exactly while a fullscreen custom view is shown. onBackPressed checks it first, and
     * a second onShowCustomView is refused while it is set.
     */
    private View mCustomView = null;
    private FrameLayout mContentView;
    private ProgressBar progressBar;
    private View failedPanel;
    private View btnFailed;
    private TextView btnBack;
    private IconicsImageView rightView;
    private TextView btnClose;

    /**
     * Overwritten in onCreate by the "url" intent extra, then normalised through URI.create.
     */
    @Autowired
    String url;

    private boolean backEnable = false;
    /**
     * Set just before the first load. onDestroy reports the milliseconds since then as the visit
     * duration when appName is set.
     */
    private long startTS = 0;
    /**
     * Set when URI.create rejects the url extra. A missing extra counts too, because URI.create
     * throws on null. Afterwards refreshView only clears the view and leaves the failure panel up.
     */
    private boolean illegalUrl = false;
    private BrowserProxy browserProxy;
    private DownloadPopup downLoadPopup;

    private IMSettingManager themeSettingManager;//主题颜色
    /**
     * 设置超时阈值为90s
     */
    public static final int THRESHOLD_TIMEOUT = 90000;
    /**
     * key是url，value是标题
     */
    private HashMap<String, String> titleMap = new HashMap<>();

    /**
     * Extra request headers sent with the first load and with each refresh. A Referer is added
     * only when the map has none, so a value already present is kept.
     */
    public Map<String, String> wxExtraHeaders = new HashMap<>();

    private String appId;
    private String appName;
    private PopupWindow popupWindow;
    private View maskView;

    /**
     * Holds the ids of downloads that DownloadPopup reported as started, in start order. An id of
     * -1 is never added.
     */
    private List<Long> downLoadList = new ArrayList<>();

    /**
     * Posted 90000 ms after each page start. If the page has not reached progress 100 by then, it
     * shows the failure panel and a timeout toast. onPageFinished, onReceivedError and onDestroy
     * drop every queued copy at once, because removeCallbacks removes all pending posts of the
     * same Runnable.
     */
    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            AppLogger.debug("testTimeout", "runnable run, progress : " + mWebView.getProgress());
            if (mWebView != null && mWebView.getProgress() < 100) {
                AppLogger.debug("testTimeout", "runnable run method, show failed panel!");
                failedPanel.setVisibility(View.VISIBLE);
                ToastUtils.makeText(application, R.string.url_load_timeout, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. It is
     * used only for the load timeout.
     */
    private Handler wvHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads url, app_id and app_name straight from the intent. app_id drives the comment menu
        // item, BrowserProxy and the broadcast filters; app_name drives the statistics events.
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        appId = intent.getStringExtra("app_id");
        appName = intent.getStringExtra("app_name");
        themeSettingManager = application.imSettingManager;

        // The layout must be set before findViews and initViews, which look up views in it and
        // tune the WebView.
        setContentView(R.layout.inner_brower_layout);
        findViews();
        initViews();

        // The hide_right_view extra makes the menu button INVISIBLE, so it keeps its space in the
        // bar. Without the extra the button is shown.
        if (null != rightView) {
            if (intent.getBooleanExtra("hide_right_view", false)) {
                rightView.setVisibility(View.INVISIBLE);
            } else {
                rightView.setVisibility(View.VISIBLE);
            }
        }

        setProgressBarVisibility(true);
        progressBar.setMax(100);
        // Normalises the url through java.net.URI. A null or malformed value throws, which shows
        // the failure panel at once and sets illegalUrl. The unchanged value still goes through
        // the url choice further down.
        try {
            url = URI.create(url).toString();
        } catch (Exception e) {
            e.printStackTrace();
            failedPanel.setVisibility(View.VISIBLE);
            illegalUrl = true;
        }

        // Removes three interface names that older platform WebViews register on their own, so
        // scripts see only the two bridges added further down.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        mSettings = mWebView.getSettings();
        // JavaScript, automatic window opening and multiple-window support together let
        // window.open reach onCreateWindow in the chrome client below.
        mSettings.setJavaScriptEnabled(true);
        mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mSettings.setPluginState(WebSettings.PluginState.ON);
        mSettings.setAllowFileAccess(true);//设置可以访问文件
        mSettings.setGeolocationEnabled(true);//启用地理定位
        mSettings.setSupportMultipleWindows(true);// 支持多窗口
        // Hides the on-screen zoom buttons while pinch zoom stays on through the built-in
        // controls. The API 11 check gates setDisplayZoomControls.
        if (Build.VERSION.SDK_INT >= 11) {
            mSettings.setDisplayZoomControls(false);
        }
        mSettings.setBuiltInZoomControls(true);
        mSettings.setSupportZoom(true);
        // A wide viewport with overview mode lays pages out at their declared width and zooms out
        // to fit the screen.
        mSettings.setUseWideViewPort(true);
        mSettings.setLoadWithOverviewMode(true);
        mSettings.setDomStorageEnabled(true);
        // The database path and the app cache path both point at the shared cache path from
        // WhistleUtils.
        mSettings.setDatabasePath(WhistleUtils.getCachePath());
        mSettings.setAppCacheEnabled(true);
        mSettings.setAppCachePath(WhistleUtils.getCachePath());
        // Compatibility mode lets an HTTPS page load some HTTP content instead of blocking all of
        // it. The setting exists from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Downloads that a page starts go to DownloadStartListener instead of the WebView.
        mWebView.setDownloadListener(new DownloadStartListener());
        // BrowserProxy receives this activity, the WebView and appId and is exposed as
        // __nativeWhistleProxy, while JsBridge appears as WhistleBrowser. Both are added before
        // the first loadUrl, so the first page already sees them.
        browserProxy = new BrowserProxy(this, mWebView, appId);
        mWebView.addJavascriptInterface(browserProxy, "__nativeWhistleProxy");
        mWebView.addJavascriptInterface(new JsBridge(), "WhistleBrowser");

        mChromeClient = new WebChromeClient() {

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                AppLogger.debug(TAG, "openFileChooser   choose file for api level < 21");
                if (acceptType != null && acceptType.contains("image")) {
                    // mediaMode limits the shared picker to images. resetState in the callback
                    // clears the picker state after every answer, whether or not an image was
                    // picked.
                    application.appStateManagerRef.mediaMode = "mode_only_image";
                    application.appStateManagerRef.showSourceDialog(InnerBrowser.this, 1, new MediaPickerManager.AlbumSelectCallback() {
                        @Override
                        public void onAlbumSelected(String filePath, ArrayList<LocalImageInfo> dirPhotos) {
                            if (ListUtils.isEmpty(dirPhotos)) {
                                uploadMsg.onReceiveValue(null);
                            } else {
                                uploadMsg.onReceiveValue(Uri.parse("file://" + dirPhotos.get(0).getImagePath()));
                                AppLogger.debug(TAG, "img selected --> " + dirPhotos.get(0).getImagePath());
                            }
                            application.appStateManagerRef.resetState();
                        }
                    });
                } else {
                    FileChooser.show(InnerBrowser.this, uploadMsg, true);

                }
            }

            //For Android 5.0+ (api level = 21)
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                AppLogger.debug(TAG, "onShowFileChooser   choose file for api level >= 21");
                if (Arrays.toString(fileChooserParams.getAcceptTypes()).contains("image")) {
                    application.appStateManagerRef.mediaMode = "mode_only_image";
                    application.appStateManagerRef.showSourceDialog(InnerBrowser.this, 1, new MediaPickerManager.AlbumSelectCallback() {
                        @Override
                        public void onAlbumSelected(String filePath, ArrayList<LocalImageInfo> dirPhotos) {
                            if (ListUtils.isEmpty(dirPhotos)) {
                                filePathCallback.onReceiveValue(null);
                            } else {
                                filePathCallback.onReceiveValue(new Uri[]{Uri.parse("file://" + dirPhotos.get(0).getImagePath())});
                                AppLogger.debug(TAG, "img selected --> " + dirPhotos.get(0).getImagePath());
                            }
                            application.appStateManagerRef.resetState();
                        }
                    });
                } else {
                    FileChooser.show(InnerBrowser.this, filePathCallback, false);
                }

                // Returning true tells the WebView the callback will be answered. The image path
                // answers it exactly once, with null when the picked list is empty.
                return true;
            }

            // Forces landscape for the fullscreen view by passing SCREEN_ORIENTATION_LANDSCAPE to
            // the orientation overload below, then calls the base implementation as well.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                onShowCustomView(view, mOriginalOrientation, callback);
                super.onShowCustomView(view, callback);
            }

            // Hides the title bar first in every case. If a custom view is already up, the new one
            // is refused by calling its callback as hidden at once. On API 14 and later it
            // otherwise sets the window fullscreen and removes the tagged status bar view from the
            // decor view. It then puts the view in mFullscreenContainer and keeps the callback for
            // onHideCustomView before switching orientation. Below API 14 only the title bar
            // changes.
            @Override
            public void onShowCustomView(View view, int requestOrientation, CustomViewCallback callback) {
                AppLogger.debug(TAG, "onShowCustomView   view : " + view + "     parent:" + view.getParent());
                InnerBrowser.this.setFullScreen(true);
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                } else if (getPhoneAndroidSDK() >= 14) {
                    setFullScreen();
                    ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
                    View statusBarView = rootView.findViewWithTag(StatusBarView.STATUS_BAR_TAG);
                    if (statusBarView != null) {
                        rootView.removeView(statusBarView);
                    }
                    mFullscreenContainer.addView(view);
                    mCustomView = view;
                    mCallback = callback;
                    // Records the requested orientation in force before the switch on the next
                    // lines.
                    mOriginalOrientation = getRequestedOrientation();
                    mFullscreenContainer.setVisibility(View.VISIBLE);
                    setRequestedOrientation(requestOrientation);
                    // Redraws the custom view 1500 ms later, after the window and orientation
                    // changes have settled. The null check skips the redraw if the view was hidden
                    // in the meantime.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCustomView != null) {
                                mCustomView.invalidate();
                            }
                        }
                    },1500);
                }
            }

            // Undoes onShowCustomView: the title bar and status bar come back, the custom view
            // leaves the container, the stored callback is told the view is hidden, and an
            // orientation is requested again. When no custom view is up, only the title bar is
            // re-shown, so a second call from onBackPressed or the WebView changes nothing else.
            @Override
            public void onHideCustomView() {
                AppLogger.debug(TAG, "onHideCustomView  enter");
                InnerBrowser.this.setFullScreen(false);
                if (mCustomView != null) {
                    // Replaces the orientation saved when the view was shown, so leaving
                    // fullscreen always requests portrait at the end.
                    mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    quitFullScreen();
                    // Reapplies the status bar through this class's override, using the colour
                    // from setStatusBarBg when one was set, because showing the custom view
                    // removed the tagged status bar view.
                    setStatusBar();
                    mCustomView.setVisibility(View.GONE);
                    mFullscreenContainer.removeView(mCustomView);
                    mCustomView = null;
                    mFullscreenContainer.setVisibility(View.GONE);
                    // The callback call is guarded so that an exception from it is logged, and the
                    // content redraw and orientation restore below still run.
                    try {
                        mCallback.onCustomViewHidden();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.error(TAG, "crash -- " + e.getMessage());
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mContentView != null) {
                                mContentView.invalidate();
                            }
                        }
                    },1500);

                    setRequestedOrientation(mOriginalOrientation);
                }
            }

            // Shared by both show overloads and onHideCustomView. Both fields belong to this
            // anonymous client, not to the activity.
            private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            private CustomViewCallback mCallback;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                AppLogger.info(TAG, "onProgressChanged newProgress = " + newProgress);
                // Feeds the bar whose maximum onCreate set to 100, so newProgress maps to it
                // directly.
                progressBar.setProgress(newProgress);
            }

            // A page closing its window with window.close() finishes the whole activity.
            @Override
            public void onCloseWindow(WebView window) {
                AppLogger.info(TAG, "onCloseWindow");
                super.onCloseWindow(window);
                InnerBrowser.this.finish();
            }

            // Loads the first URL of a new window in the parent view instead of a separate window
            @Override
            public boolean onCreateWindow(final WebView parentView, boolean dialog, boolean userGesture, Message resultMsg) {
                // The child WebView is never attached to the layout; it only receives the new
                // window's navigation through the transport. The redirected flag lets only the
                // first onPageStarted forward its URL to the parent, so later loads in the child
                // are not passed on.
                final WebView childView = new WebView(InnerBrowser.this);
                childView.setWebViewClient(new WebViewClient() {
                    boolean redirected = false;

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        if (!redirected) {
                            final String murl = url;
                            parentView.loadUrl(murl);
                            redirected = true;
                            AppLogger.debug(TAG, "child view onPageStarted!!" + murl);
                            super.onPageStarted(view, url, favicon);
                        }
                    }
                });
                // Putting the child into the WebViewTransport and sending resultMsg tells the
                // WebView which view backs the new window. Returning true confirms that a window
                // was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AppLogger.debug(TAG, "onJsAlert    message:" + message + "     url:" + url);
                // Shows the alert with the page URL as its title. Confirm or cancel answers the
                // JsResult, and returning true keeps the WebView from showing its own dialog. The
                // button text is a fixed literal, not a string resource.
                new AlertDialog.Builder(InnerBrowser.this).setTitle(url).setMessage(message).setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).create().show();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                AppLogger.debug(TAG, "onReceivedTitle --> " + title);
                // Stores the title under the view's current URL, so onPageFinished can put it back
                // when that page is shown again, for example after going back.
                titleMap.put(view.getUrl(), title);
                setIphoneTitle(title);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Asks for coarse location at runtime and grants or denies the origin according to
                // the answer. retain is false, so the answer is not kept beyond the current page.
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                final String coarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION;
                requestPermission(new String[]{coarseLocation}, new PermissionActivity.PermissionHandler() {
                    @Override
                    public void onGranted() {
                        callback.invoke(origin, true, false);
                    }

                    @Override
                    public void onDenied(Context context, List<String> deniedPermission) {
                        callback.invoke(origin, false, false);
                    }

                    @Override
                    public boolean onNeverAsk(List<String> neverAskPermission) {
                        return true;
                    }
                });
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
                // Page console output goes to the error log together with its source and line.
                AppLogger.error(TAG, "ConsoleMessage  sourceId:" + sourceID + "  lineNumber:" + lineNumber + "===>" + message);
            }
        };
        mClient = new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppLogger.debug(TAG, "onReceivedError   errorCode: " + errorCode + "    description: " + description + "   failingUrl: " + failingUrl);
                // A load error shows the failure panel and drops the pending timeout, so no
                // timeout toast follows the error.
                failedPanel.setVisibility(View.VISIBLE);
                wvHandler.removeCallbacks(timeoutRunnable);
                AppLogger.debug("testTimeout", "onReceivedError    description : " + description);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppLogger.info(TAG, "onPageStarted " + url);
                // Network images stay blocked until onPageFinished unblocks them, so text and
                // layout load first.
                mSettings.setBlockNetworkImage(true);
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                mCurrentUrl = url;
                // Each start posts another timeout without removing earlier ones. A finish or an
                // error clears all of them together.
                wvHandler.postDelayed(timeoutRunnable, THRESHOLD_TIMEOUT);
                AppLogger.debug("testTimeout", "onPageStarted");
            }

            // Decides each navigation in a fixed order: the PayTask interceptor, then the weixin
            // pay scheme, then platformapi startApp intent URLs, then mailto, geo, tel and other
            // non-web schemes. Any URL left over gets the login cookie and stays in the WebView.
            // Returning true means the WebView does not load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                AppLogger.info(TAG, "shouldOverrideUrlLoading " + url + " ---- Host:" + Uri.parse(url).getHost());
                // payInterceptorWithUrl lets the payment SDK claim the URL. When it does, the
                // result's return URL is loaded through runOnUiThread, because WebView calls
                // belong on the UI thread. An empty return URL leaves the page as it is.
                final PayTask task = new PayTask(InnerBrowser.this);
                boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        final String url = result.getReturnUrl();
                        if (!TextUtils.isEmpty(url)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.loadUrl(url);
                                }
                            });
                        }
                    }
                });
                if (isIntercepted) {
                    return true;
                } else if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.error(TAG, "是不是没安装微信？ " + e.getMessage());
                    }
                    return true;
                } else {
                    boolean isProcessed = false;
                    // From API 24 (above M) the two substrings may appear anywhere in the URL, for
                    // example platformapi in the path and startApp in a query. Below API 24 only
                    // the exact segment platformapi/startApp matches.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && url.contains("platformapi") && url.contains("startApp"))
                        isProcessed = true;
                    else if (url.contains("platformapi/startApp"))
                        isProcessed = true;
                    if (isProcessed) {
                        try {
                            // parseUri with URI_INTENT_SCHEME builds an intent from the URL.
                            // Adding the BROWSABLE category and clearing the component limit it to
                            // activities that accept browsable links, whatever component the URL
                            // names. A parse or start failure falls through to the checks below.
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // These schemes open in another app in a new task. If no app can take the URL,
                    // it falls through to the cookie step and the WebView.
                    if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") || isExternalScheme(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The login cookie is set for every URL the WebView will load itself, before
                    // false is returned.
                    synCookies(url);
                }
                return false;
            }

            private boolean isExternalScheme(String url) {
                try {
                    if (TextUtils.isEmpty(url)) {
                        return false;
                    }
                    if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp") || !url.contains("://")) {
                        return false;
                    }
                    return true;
                } catch (Exception e) {

                }
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                AppLogger.info(TAG, "onLoadResource view " + view + "url :" + url);
                super.onLoadResource(view, url);

                AppLogger.info(TAG, "onLoadResource end");

                // Runs for every resource, so the back button follows the history as soon as a
                // navigation adds to it, not only when the page finishes.
                if (btnBack != null) {
                    btnBack.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AppLogger.info(TAG, "mSetting.support = " + mSettings.supportMultipleWindows());
                // Lifts the image block set in onPageStarted, and turns automatic image loading
                // back on if it was off.
                mSettings.setBlockNetworkImage(false);

                if (!mSettings.getLoadsImagesAutomatically())
                    mSettings.setLoadsImagesAutomatically(true);
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Calls Whistle.__onReady() in the page as a javascript: URL after every finished
                // load. This needs a Whistle object to exist in the page's scripts.
                invokeJS(mWebView, "Whistle.__onReady();");
                wvHandler.removeCallbacks(timeoutRunnable);
                // Puts back the title stored for this URL, so a page reached again by going back
                // shows the title it had before.
                String title = titleMap.get(view.getUrl());
                if (title != null) {
                    setIphoneTitle(title);
                }
                // checkShowBackView does nothing here and runs last, after the title is settled.
                checkShowBackView();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                AppLogger.info(TAG, "WebResourceResponse " + url);
                if (url.startsWith("wslocal://")) {
                    String localPath = url.replace("wslocal://", "");
                    localPath = localPath.replace("&mediaType=image", "");
                    localPath = localPath.replace("&mediaType=video", "");
                    String localP绝对Folder = null;
                    // The stripped text is first tried as a key into the app state manager's
                    // cache. On a hit, the returned path is served if the file exists, without the
                    // folder check.
                    localP绝对Folder = application.appStateManagerRef.getCachedPath(localPath);
                    File imgFile = null;
                    if (localP绝对Folder == null)
                        imgFile = new File(localPath);
                    else
                        imgFile = new File(localP绝对Folder);
                    // Both sides of the check use canonical paths, and the folder gets a trailing
                    // separator. With a folder /x/dcim, /x/dcim/a.jpg passes, while /x/dcim2/a.jpg
                    // and /x/dcim/../a.jpg fail. A missing file falls back to the default handler,
                    // and an IOException from the paths or the stream also ends there.
                    try {
                        // A path that is no cache key must lie in the folder downloadImage saves to.
                        if (!imgFile.exists() || localP绝对Folder == null && !imgFile.getCanonicalPath()
                                .startsWith(new File(WhistleUtils.getDcimPath()).getCanonicalPath() + File.separator))
                            imgFile = null;
                        if (imgFile != null) {
                            FileInputStream is = new FileInputStream(imgFile);
                            // The WebView reads the response body from this stream. The encoding
                            // argument is fixed at UTF-8 whatever the image is.
                            return new WebResourceResponse("image/*", "UTF-8", is);
                        } else
                            return super.shouldInterceptRequest(view, url);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

        };
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setWebViewClient(mClient);
        // Starts the visit timer just before the first load.
        startTS = System.currentTimeMillis();
        String restoreUrl = null;
        if (savedInstanceState != null) {
            restoreUrl = savedInstanceState.getString("url");
        }
        // The intent url wins. The url saved in the bundle is used only when the intent's url is
        // empty.
        if (!TextUtils.isEmpty(url)) {
            mCurrentUrl = url;
        } else if (!TextUtils.isEmpty(restoreUrl)) {
            mCurrentUrl = restoreUrl;
        }
        // Sets the login cookie for the first URL before loading it.
        synCookies(mCurrentUrl);

        AppLogger.info(TAG, "onCreate   browser:" + toString() + "      url:" + mCurrentUrl);
        if (!wxExtraHeaders.containsKey("Referer")) {
            wxExtraHeaders.put("Referer", "https://lightapp.campusapp.example");
        }
        // The extra headers go only with this request. Navigations that the page itself starts
        // later are sent without them.
        mWebView.loadUrl(mCurrentUrl, wxExtraHeaders);
        // A long press on an image or an image link opens BrowserImagePopup for that image's URL.
        // Returning false leaves the WebView's own long-press handling in place.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                AppLogger.error(TAG, "getExtra = " + result.getExtra() + "\t\t Type = " + result.getType());
                if (null != result) {
                    if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        String imgUrl = result.getExtra();
                        if (!TextUtils.isEmpty(imgUrl)) {
                            BrowserImagePopup imgPop = new BrowserImagePopup(InnerBrowser.this, imgUrl);
                            imgPop.showPopup();
                        }
                    }
                }
                return false;
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Listens for three app actions, which mReceiver tells apart. The receiver is unregistered
        // in onDestroy.
        BroadcastUtils.registerReceiver(
                mReceiver,
                "com.prirarix.whistle.action_show_ip_reject_alert",
                "com.prirarix.whistle.action_receive_app_disable",
                "com.prirarix.whistle.action_refresh_browser");

    }

    /**
     * Builds the left side of the title bar. The back button stays hidden until onLoadResource
     * finds history to go back to, and it goes through onBackPressed. The close button finishes
     * the activity at once, skipping the history.
     */
    @Override
    protected View createLeftView() {
        LinearLayout ll = IphoneTitleBar.createHorizontalLayout(this);
        btnBack = (TextView) IphoneTitleBar.createBackButton(this);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The back button gets 12dp padding at top and bottom and 16dp on the left. The close
        // button gets 12dp on every side.
        int padding10dp = UiUtils.dpToPx(this, 12);
        int padding15dp = UiUtils.dpToPx(this, 16);
        btnBack.setPadding(padding15dp, padding10dp, 0, padding10dp);
        btnBack.setVisibility(View.GONE);

        btnClose = (TextView) IphoneTitleBar.createTextButton(this, R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnClose.setTextColor(getResources().getColorStateList(R.color.title_bar_left_text_color_sel));
        btnClose.setPadding(padding10dp, padding10dp, padding10dp, padding10dp);
        ll.addView(btnBack);
        ll.addView(btnClose);
        return ll;
    }

    /**
     * The menu icon opens showMenuPopup. Its 16dp side padding widens the touch area.
     */
    @Override
    protected View createRightView() {
        rightView = IphoneTitleBar.createIconButton(this, WhistleIconFont.Icon.ico_menu_more_big, 20, R.color.select_gray_to_theme);
        rightView.setPadding(UiUtils.dpToPx(this, 16), 0, UiUtils.dpToPx(this, 16), 0);
        rightView.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                showMenuPopup();
            }
        });
        return rightView;
    }

    public void setTitleBg(int color) {
        titleContainer.setBackgroundColor(color);
    }

    /**
     * Only the exact string black gives dark title text 0xFF333333, gray icons and, on API 23 and
     * later, light status bar mode. Any other value, null included, gives white text and icons and
     * turns light mode off.
     */
    public void setTitleTheme(String theme) {

        if ("black".equals(theme)) {
            titleView.setTextColor(0xFF333333);
            rightView.getIcon().colorListRes(R.color.select_gray_to_theme);
            btnClose.setTextColor(getResources().getColorStateList(R.color.select_gray_to_theme));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarUtils.setLightMode(this, true);
            }
        } else {
            titleView.setTextColor(0xFFFFFFFF);
            rightView.getIcon().colorListRes(R.color.select_white_to_theme);
            btnClose.setTextColor(getResources().getColorStateList(R.color.select_white_to_theme));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarUtils.setLightMode(this, false);
            }
        }
    }

    /**
     * 0 means unset, so a fully transparent black passed to setStatusBarBg behaves like no colour
     * and falls back to the base status bar.
     */
    private int statusBarColor = 0;

    public void setStatusBarBg(int color) {
        statusBarColor = color;
        setStatusBar();
    }

    /**
     * Uses the colour's own alpha byte, so 0x80FF0000 gives alpha 128 and 0xFF336699 gives 255.
     */
    @Override
    protected void setStatusBar(){
        if (statusBarColor != 0) {
            int alpha = Color.alpha(statusBarColor);
            StatusBarUtils.setStatusBarColor(this, statusBarColor, alpha);
        } else {
            super.setStatusBar();
        }
    }

    /**
     * Writes one cookie, named by FeedbackConfig.getKeyName(), stored against the given url with
     * path / and a fixed parent domain. It holds the user's skey, or an empty value for the
     * default user. The default user is compared by identity, so only that exact shared instance
     * gets the empty value.
     */
    public void synCookies(String url) {
        String cookieValue = "";

        UserBean userBean = application.getCurrentUser();
        if (userBean == UserBean.getDefaultUser()) {
            cookieValue = "";
        } else {
            cookieValue = userBean.getSkey();
        }

        AppLogger.debug(TAG, "cookie is " + (TextUtils.isEmpty(cookieValue) ? "empty" : "set"));
        // CookieSyncManager.createInstance has to run before getInstance, which throws otherwise.
        // sync then flushes the new cookie to storage on platforms that still need it.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookieDomainName = ".campusapp.example";

        String cookieKeyName = FeedbackConfig.getKeyName();
        cookieManager.setCookie(url, cookieKeyName + "=" + cookieValue + ";path=/;domain=" + cookieDomainName);

        CookieSyncManager.getInstance().sync();
        AppLogger.debug(TAG, "cookie get from cookieManager is " + (cookieManager.getCookie(url) != null ? "present" : "absent"));
    }

    /**
     * Without network it only shows a toast. Otherwise, after 100 ms on the main handler, it
     * clears the view. Unless the start URL was illegal, it then hides the failure panel, clears
     * the cache including disk files, and reloads the current URL with the extra headers.
     */
    private void refreshView() {
        if (!WhistleUtils.isNetworkAvailable(application)) {
            ToastUtils.makeText(application, R.string.network_Unavailable, Toast.LENGTH_SHORT).show();
        } else {
            application.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.clearView();
                    if (!illegalUrl) {
                        failedPanel.setVisibility(View.GONE);
                        mWebView.clearCache(true);
                        if (!wxExtraHeaders.containsKey("Referer")) {
                            wxExtraHeaders.put("Referer", "https://lightapp.campusapp.example");
                        }
                        // Reloads mWebView.getUrl(), not mCurrentUrl, and does not set the cookie
                        // again before the reload.
                        mWebView.loadUrl(mWebView.getUrl(), wxExtraHeaders);
                    }
                }
            }, 100);

        }
    }

    /**
     * Looks up views in the inflated layout and adds the menu mask on top of the content. It must
     * run after setContentView.
     */
    private void findViews() {
        mFullscreenContainer = (FrameLayout) $(R.id.fullscreen_custom_content);
        mContentView = (FrameLayout) $(R.id.main_content);
        mWebView = (WebView) $(R.id.webview_player);
        btnFailed = $(R.id.failed_btn);
        progressBar = (ProgressBar) $(R.id.progress_bar);
        failedPanel = $(R.id.failed_panel);

        createMaskView();
    }

    private void initViews() {
        // Remote WebView debugging is enabled when an "adb-log" directory exists
        File debugDir = new File(WhistleUtils.getAppRootPath() + File.separator + "adb-log");
        // Remote debugging also needs KitKat, where setWebContentsDebuggingEnabled first exists.
        // The switch is static and applies to every WebView in the process.
        if (debugDir.exists() && debugDir.isDirectory() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);

        }

        // The user agent becomes the default string plus the fixed token and the app version name
        // in parentheses, as in default + " fenvolix(" + versionName + ")".
        String cachedDefaultUserAgent = mWebView.getSettings().getUserAgentString();
        String UA = cachedDefaultUserAgent + USER_AGENT_WHISTLE + "(" + WhistleUtils.getVersionName(this) + ")";
        mWebView.getSettings().setUserAgentString(UA);
        // failed_btn is the only click onClick handles, and it retries through refreshView.
        btnFailed.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.failed_btn:
                refreshView();
                break;
            default:
                break;
        }
    }

    /**
     * Passes a download that a page starts to DownloadPopup, with the URL's cookies as a Cookie
     * header so the request carries the same cookies as the page. The raw Content-Disposition
     * value is passed as the file name. When the popup reports a started download with an id other
     * than -1, the id is recorded and DownloadService is started with it.
     */
    final class DownloadStartListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            AppLogger.error("onDownloadStart", "onDownloadStart: url - " + url + " -- userAgent --" + userAgent
                    + "  -- cd --> " + contentDisposition + "  --- mime  --> " + mimetype + "  -- length --> " + contentLength);
            String cookies = CookieManager.getInstance().getCookie(url);
            Map<String, String> headers = new HashMap<>();
            if (! TextUtils.isEmpty(cookies)) {
                headers.put("Cookie", cookies);
            }
            DownloadPopup.DownloadInfo info = new DownloadPopup.DownloadInfo();
            info.url = url;
            info.fileName = contentDisposition;
            info.mimeType = mimetype;
            info.headers = headers;
            downLoadPopup = DownloadPopup.build(InnerBrowser.this, info, new DownloadPopup.OnDownloadStartedListener() {
                @Override
                public void onDownloadStarted(long id) {
                    if (id != -1) {
                        downLoadList.add(id);
                        Intent downloadIntent = new Intent(InnerBrowser.this, DownloadService.class);
                        downloadIntent.putExtra("downloadId", id);
                        startService(downloadIntent);
                    }
                }
            });
            downLoadPopup.showPopup();
        }
    }

    /**
     * Runs after onCreate, so the saved url replaces the one chosen there without changing the
     * page that is already loading.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLogger.info(TAG, "onRestoreInstanceState " + mCurrentUrl);
        mCurrentUrl = savedInstanceState.getString("url");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the last started URL under the key "url", which onCreate and onRestoreInstanceState
     * read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("url", mCurrentUrl);
        AppLogger.info(TAG, "onSaveInstanceState " + mCurrentUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Back goes through four steps in order: it leaves fullscreen video, then dismisses the menu
     * popup, then goes back in page history while hiding the failure panel, and only then
     * finishes. Each step that applies ends the handling.
     */
    @Override
    public void onBackPressed() {
        AppLogger.info(TAG, "back key pressed");
        if (mCustomView != null) {
            mChromeClient.onHideCustomView();
            return;
        }

        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }

        if (mWebView.canGoBack()) {
            mWebView.goBack();
            failedPanel.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Stops any load after finishing. The WebView is taken down later in onPause and onDestroy.
     */
    @Override
    public void finish() {
        super.finish();
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    /**
     * Opens the WebView's current URL with ACTION_VIEW in a new task. A null URL and a missing app
     * both show the same failure toast.
     */
    private void startDefaultBrowser() {
        String currentUrl = mWebView.getUrl();
        if (currentUrl == null) {
            AppLogger.error("mq", "url data error, url is null");
            ToastUtils.makeText(this, R.string.open_browser_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent browser = new Intent();
        browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browser.setAction(Intent.ACTION_VIEW);
        Uri data = Uri.parse(currentUrl);
        browser.setData(data);
        try {
            startActivity(browser);
        } catch (Exception e) {
            ToastUtils.makeText(this, R.string.open_browser_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears FLAG_FULLSCREEN through the window attributes and also clears FLAG_LAYOUT_NO_LIMITS,
     * restoring the normal window layout after a custom view.
     */
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    // Hides or shows the title bar on the UI thread
    public void setFullScreen(final boolean more) {
        // more set to true hides the title bar and false shows it. The content view is invalidated
        // either way so the layout is redrawn with the new height.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (more) {
                    titleContainer.setVisibility(View.GONE);
                    getContentView().invalidate();
                } else {
                    titleContainer.setVisibility(View.VISIBLE);
                    getContentView().invalidate();
                }
            }
        });
    }

    /**
     * Detaches the WebView from its parent before destroying it, stops the proxy and the timeout,
     * reports the visit duration when appName is set, and unregisters the receiver. The duration
     * is cast to int, which holds up to 2147483647 ms, about 24.8 days.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        if (browserProxy != null) {
            browserProxy.onDestroy();
        }
        wvHandler.removeCallbacks(timeoutRunnable);
        AppLogger.debug(TAG, "activity onDestroy");
        if (!TextUtils.isEmpty(appName)) {
            StatisticsUtils.onDurationEvent(this, "011", StatisticsUtils.buildAppParams(appName),(int) (System.currentTimeMillis() - startTS));
        }
        BroadcastUtils.unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * When finishing, blanks the page and swaps in an empty content view, so the WebView stops its
     * page and leaves the window before onDestroy destroys it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            if (isFinishing()) {
                mWebView.loadUrl("about:blank");
                setContentView(new FrameLayout(this));
            }
        }

        AppLogger.debug(TAG, "activity onPause");

    }

    /**
     * Returns Build.VERSION.SDK_INT. onShowCustomView uses it for its API 14 check.
     */
    public static int getPhoneAndroidSDK() {
        int version = 0;
        try {
            version = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Runs script in the current page by loading it as a javascript: URL. The caller must be on
     * the UI thread, and no result comes back.
     */
    public static void invokeJS(WebView webView, String javascript) {
        webView.loadUrl("javascript:" + javascript);
    }

    // Hook for subclasses, called after each page has finished loading
    protected void checkShowBackView() {
    }

    /**
     * Only logs the change. Whether this method is called at all depends on the configChanges the
     * activity declares in the manifest.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLogger.debug(TAG, "onConfigurationChanged   " + newConfig);
        super.onConfigurationChanged(newConfig);
    }

    private final class JsBridge {
        /**
         * Suppose a user without a bound phone has celphone A and celphone_two B, and bind_phone
         * is C. The result is celphone C, celphone_two A and celphone_three B. Cornet numbers
         * shift the same way while phone_cornet itself is kept, and the verify flag becomes 1. All
         * old values are read before any setter runs, and an empty old value leaves its target
         * untouched. A user who already has a bound phone only gets the new celphone and the flag.
         */
        @JavascriptInterface
        public void close(final String jsonParam) {
            application.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(jsonParam);
                        String bindPhone = JsonHelper.getString(object, "bind_phone");
                        UserBean userBean = application.getCurrentUser();

                        String celphone = userBean.getCelphone();
                        String celphone_two = userBean.getCelphone_two();
                        String phoneCornet = userBean.getPhone_cornet();
                        String phoneCornetTwo = userBean.getPhone_cornet_two();
                        if (!TextUtils.isEmpty(bindPhone)) {
                            if (!userBean.hasBindPhone()) {
                                if (!TextUtils.isEmpty(celphone)) {
                                    userBean.setCelphone_two(celphone);
                                }
                                if (!TextUtils.isEmpty(phoneCornet)) {
                                    userBean.setPhone_cornet_two(phoneCornet);
                                }
                                if (!TextUtils.isEmpty(celphone_two)) {
                                    userBean.setCelphone_three(celphone_two);
                                }
                                if (!TextUtils.isEmpty(phoneCornetTwo)) {
                                    userBean.setPhone_cornet_three(phoneCornetTwo);
                                }
                            }
                            userBean.setCelphone(bindPhone);
                            userBean.setVerify_phone_flag(1);
                        }
                        // The user is saved even when bind_phone is empty or absent. A JSON error
                        // skips the save, but the finally block still closes the activity.
                        application.updateUserInfo(userBean);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        finish();
                    }
                }
            });
        }

        /**
         * Finishes at once from the bridge thread, without posting to the main handler.
         */
        @JavascriptInterface
        public void close() {
            finish();
        }
    }

    public void showMenuPopup() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_inner_browser_menu, null);
        View btnRefresh = contentView.findViewById(R.id.btn_refresh);
        View btnDefaultBrowser = contentView.findViewById(R.id.btn_default_browser);
        View btnComment = contentView.findViewById(R.id.btn_comment);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popup_bottom_anim_style);
        // The popup is built focusable and then switched off before it is shown, so keys such as
        // back still reach the activity, where onBackPressed dismisses the popup.
        popupWindow.setFocusable(false);

        btnRefresh.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                refreshView();
                if (null != popupWindow) {
                    popupWindow.dismiss();
                }
            }
        });

        btnDefaultBrowser.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                startDefaultBrowser();
                if (null != popupWindow) {
                    popupWindow.dismiss();
                }
            }
        });

        // The comment entry appears only when the browser was opened with an app id.
        btnComment.setVisibility(TextUtils.isEmpty(appId)? View.GONE : View.VISIBLE);

        btnComment.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                Intent intent = new Intent(InnerBrowser.this, AppCommentActivity.class);
                intent.putExtra("app_id", appId);
                startActivity(intent);
                StatisticsUtils.onCountEvent(InnerBrowser.this, "115", StatisticsUtils.buildAppParams(appName));
                if (null != popupWindow) {
                    popupWindow.dismiss();
                }
            }
        });

        // The mask dims the page behind the popup. Touching it dismisses the popup and consumes
        // the touch, and the dismiss listener hides the mask again.
        maskView.setVisibility(View.VISIBLE);
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null != popupWindow) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
        // Each call creates a new PopupWindow and stores it. onBackPressed and the three buttons
        // dismiss the stored one.
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                maskView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 0x7f000000 is black at alpha 127 of 255, about half opacity. The mask starts GONE, fills the
     * content view, and is added last so it draws above the page.
     */
    private void createMaskView() {
        maskView = new View(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskView.setBackgroundColor(0x7f000000);
        maskView.setVisibility(View.GONE);
        maskView.setLayoutParams(params);
        ViewGroup decorView = (ViewGroup) getContentView();
        decorView.addView(maskView);
    }

    /**
     * Handles the three actions registered in onCreate. Each branch compares the action string
     * exactly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.prirarix.whistle.action_show_ip_reject_alert")) {
                // The notice dialog appears only when the broadcast's appId equals this browser's.
                // A browser opened without an app id ignores both app-specific actions.
                String appId = intent.getStringExtra("appId");
                if (!TextUtils.isEmpty(InnerBrowser.this.appId)
                        && InnerBrowser.this.appId.equals(appId)) {
                    String notice = intent.getStringExtra("notice");
                    try {
                        // A notice that cannot be URL-decoded is shown as it was received.
                        notice = URLDecoder.decode(notice);
                    } catch (Exception e) {
                    }
                    WhistleUtils.showSingleButtonDialogText(
                            InnerBrowser.this, getString(R.string.tips), notice, getString(R.string.close),
                            false, new ContinuousClickListener() {
                                @Override
                                public void onContinuousClick(View v) {
                                    InnerBrowser.this.finish();
                                }
                            });
                }

            } else if (intent.getAction().equals("com.prirarix.whistle.action_receive_app_disable")) {
                // This action carries the app id in the data extra rather than in appId.
                String appId = intent.getStringExtra("data");
                if (!TextUtils.isEmpty(InnerBrowser.this.appId)
                        && InnerBrowser.this.appId.equals(appId)) {
                    DisplayUtils.confirmAppDelete(InnerBrowser.this, InnerBrowser.this.appId,
                            new ContinuousClickListener() {
                                @Override
                                public void onContinuousClick(View v) {
                                    InnerBrowser.this.finish();
                                }
                            });
                }
            } else if (intent.getAction().equals("com.prirarix.whistle.action_refresh_browser")) {
                // The refresh action reloads the page the same way as the menu entry and the
                // failure button, including the network check.
                refreshView();
            }
        }
    };

    /**
     * Lets other code reach the progress bar. onProgressChanged and the page start and finish
     * callbacks also set it.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
