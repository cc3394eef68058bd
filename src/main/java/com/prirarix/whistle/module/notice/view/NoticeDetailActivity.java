/*
 * Shows a single notice and lets the reader answer it. loadNotice takes the message id from a deep
 * link or from a JSON extra and prefers the locally cached NoticeBean. Otherwise it fetches the
 * notice, URL-decodes the fields, caches it, and calls bindNotice, which fills the header, date
 * and location, plain or rich content, attachments, images and the receipt options. The receipt
 * RadioGroup holds one RadioButton per option, each optionally followed by a hidden note EditText;
 * buildReceiptOptions, the checked-change listener and restoreReceiptChoice all rely on that
 * alternating order. Scroll callbacks slide topPanel by 36dp, a layout listener reads keyboard
 * changes from the scroll view height, and a "more" popup offers collect, blurred share, copy link
 * and relay, which comes back through request 1001.
 */
package com.prirarix.whistle.module.notice.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.StatusBarUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.GetMessageInfoResult;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.entity.NoticeFileInfo;
import com.prirarix.whistle.common.entity.ReceiptBean;
import com.prirarix.whistle.common.entity.ReceiptOptBean;
import com.prirarix.whistle.common.entity.ReceiverBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.MessageAlertManager;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.whistle.common.utils.IntentHelper;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.MessageTextUtils;
import com.prirarix.whistle.common.utils.StackBlur;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.CopyEditText;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.CustomScrollView;
import com.prirarix.whistle.common.widget.SharePopupWindow;
import com.prirarix.whistle.module.contact.view.SelectUserActivity;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 通知详情页
 */
public class NoticeDetailActivity extends SwipeBackActivity implements View.OnClickListener,
        CustomScrollView.OnScrollListener  {

    /**
     * Holds this activity, so anonymous listeners can inflate views, convert dp and show toasts
     * without qualifying the outer class.
     */
    private Context context;
    /**公告信息*/
    private NoticeBean notice;

    private TextView titleTxt;
    private TextView timeTxt;
    private TextView dateTxt;
    private TextView contentTxt;
    private TextView receiptBtn;
    private TextView receiptTitleTxt;
    private TextView readTimesTxt;
    private CustomHeadView headView;
    private ViewGroup imgContainer;
    /**
     * The attachment action popup most recently opened in showFiles; both attachment option
     * listeners dismiss it through this field, so it is set before either of them can run.
     */
    PopupWindow morePopup;
    private View contentPanel;

    /**公告标题, 发布人和发布时间部分*/
    private View titlePanel;
    /**
     * Header bar that onScrollChanged slides between translation 0 (shown) and -36dp (hidden).
     */
    private View topPanel;

    /**
     * Raw JSON from the "message" extra; it stays unset for deep-link opens, and setImagePaths
     * rewrites it with the image list collected from the rich content.
     */
    private String messageJson;

    /**
     * Parsed msg_content of the current notice, set by bindNotice and later read by the keyboard
     * listener, the relay path and the JavaScript callbacks.
     */
    private NoticeContentBean c_bean;
    /**
     * Assigned only when the content carries img_path; bindNotice reads its size afterwards to
     * decide whether the image container is shown.
     */
    private ArrayList<String> imagePaths;

    /**
     * Attachments of the current notice; showFiles maps them by index onto the five fixed
     * attachment panels.
     */
    private List<NoticeFileInfo> fileList;

    /**
     * Message id of the notice on screen, used as the key for cache lookup, read marking, the read
     * counter and the notification-cancel broadcast.
     */
    private String c_id;

    /**
     * Minute-precision pattern used for the event time in the content; it formats with the default
     * locale and time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**发送者信息中用户名 */
    private TextView senderNameTxt;

    /**
     * Measured on every layout pass by the keyboard listener, which stores its content height in
     * joinHeight.
     */
    private View dateReceiptPanel;

    /**
     * Holds the receipt title, the option group and the submit button; it is hidden when the
     * notice has no usable options.
     */
    private View receiptPanel;
    /**
     * Shortcut shown only to non-senders of a receipt notice; tapping it scrolls the page to the
     * bottom, where the options are.
     */
    private View receiptGuide;
    /**
     * Location text; bindNotice and the keyboard listener both set it from c_bean through a short
     * delay.
     */
    private TextView locationTxt;
    /**
     * True when the content has a time or a location; only then does the keyboard listener hide
     * and restore the date/location panel.
     */
    private boolean hasDateLocation = false;

    /**日期地点容器*/
    private View dateLocPanel;

    /**可选的回执选项*/
    List<String> rOptionList = new ArrayList<String>();
    /**
     * Index of the chosen option as a string, the value sent on submit; it stays "0" until a radio
     * button is checked.
     */
    String receiptOpt = "0";
    /**
     * Children are either one RadioButton per option or pairs of RadioButton and note EditText, so
     * child 2k is option k when notes are enabled.
     */
    RadioGroup opionGroup;
    /**
     * Submit button for the receipt; it is disabled and relabelled once a choice has been stored.
     */
    TextView markBtn;

    /**转发*/
    Dialog relayDialog;
    /**
     * Selection JSON built by ReceiverSelectionManager in onActivityResult and passed as the relay
     * key to sendNotice.
     */
    private String relayKey;
    /**
     * Encoded filters read from ReceiverSelectionManager when relaying; they are sent as the last
     * relay parameter.
     */
    private String relayUserId;
    /**
     * Serialized receiver selection; it is parsed into receiver and also sent as-is with the
     * relayed notice.
     */
    private String receiverJson;
    /**
     * Parsed receiver selection; a relay is sent only when at least one of its custom, org or user
     * parts is non-null.
     */
    private ReceiverBean receiver;
    /**
     * Author of a non-authoritative notice, passed to openUserDetail on head clicks; bindNotice
     * does not set it for authoritative notices.
     */
    private UserBean authorUser;

    /**
     * Renders rich messages; bindNotice enables JavaScript on it and registers this activity as
     * its "imageListener" bridge.
     */
    WebView richContentView;

    /**是否是公告的发送者*/
    private boolean isSender = false;

    /**
     * Set when the page was opened through an ACTION_VIEW deep link; on status 60025 the fetch
     * failure then shows a dialog and closes instead of binding cached data.
     */
    boolean isLostScheme = false;

    /**
     * Mirrors app.canSendNotice at creation and after the authority-changed broadcast; the more
     * popup reads it each time it opens to decide whether relay is offered.
     */
    private boolean isRelayAllowed = false;
    private boolean isFromCollect = false;

    /**
     * Registered in onCreate for the two actions checked below and unregistered in onDestroy.
     */
    private BroadcastReceiver mNoticeInvalidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.prirarix.whistle.action_notice_is_canceled")){
                String invalidaId = intent.getStringExtra("msg_id");
                // A cancel broadcast carries the cancelled id in msg_id; the page closes only when
                // that id matches the notice on screen.
                if(notice.getMsg_id().equals(invalidaId)){
                    finish();
                    ToastUtils.show(NoticeDetailActivity.this,R.string.notice_is_canceled);
                }
            }

            if(intent.getAction().equals("com.prirarix.whistle.action_notice_authority_changed")){
                // Only later popups see the new permission, because an already open more popup has
                // its relay row fixed.
                isRelayAllowed = app.canSendNotice;
            }

        }
    };

    /**
     * Tracks whether the keyboard listener last detected the keyboard opening or closing.
     */
    boolean isKeyboardShow = false;

    /**底部回执选择高度**/
    private int joinHeight = 0;
    /**
     * Scroll view height at the last detected keyboard change; 0 means nothing has been sampled
     * yet.
     */
    private int lastScreenHeight = 0;

    /**键盘弹出和隐藏监听**/
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener(){
        // Treats a height change of more than 400 px as the keyboard opening or closing; smaller
        // changes are ignored. For example, a drop from 1800 to 1100 (700 px) counts as opening,
        // while a drop to 1500 does not.
        @Override
        public void onGlobalLayout() {
            int nowHeight = scrollview.getMeasuredHeight();
            // Passing 0 for both specs measures with UNSPECIFIED, giving the panel's content
            // height whatever its current layout bounds are.
            dateReceiptPanel.measure(0, 0);
            int joinHeight_temp  = dateReceiptPanel.getMeasuredHeight();
            joinHeight = joinHeight_temp;

            // The first layout only seeds the baseline, so no keyboard change is reported on
            // startup.
            if(lastScreenHeight == 0)
                lastScreenHeight = nowHeight;
            //输入框弹出
            if((lastScreenHeight - nowHeight) > 400){
                if(hasDateLocation){
                    dateLocPanel.setVisibility(View.GONE);
                }
                // The baseline moves only when a change is detected, so several small height
                // changes that add up to more than 400 px still count as one transition.
                lastScreenHeight = nowHeight;
                isKeyboardShow = true;
            }
            //输入框隐藏
            if((nowHeight - lastScreenHeight) > 400){
                if(hasDateLocation){
                    dateLocPanel.setVisibility(View.VISIBLE);
                    // The 50 ms delay lets the re-shown panel be laid out before the view scrolls
                    // by its 58dp and the location text is set again.
                    app.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollview.scrollBy(0, UiUtils.dpToPx(NoticeDetailActivity.this,58));
                            locationTxt.setText(c_bean.getLocation());
                        }
                    },50);
                }
                lastScreenHeight = nowHeight;
                isKeyboardShow = false;
            }
        }
    };

    private CustomScrollView scrollview;
    /**
     * -1 marks "no scroll seen yet"; onScrollChanged replaces it with the first scrollY it
     * receives.
     */
    private int lastScrollY = -1;


    /**
     * Finds the views, wires the listeners, and then starts the first load; any exception on the
     * way shows a format-error toast and closes the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notice_detail);

        // Sets a translucent status bar; setStatusBar below decides the colour behind it.
        StatusBarUtils.setStatusBarTranslucent(this, false);
        setIphoneTitle("");

        // The built-in title stays hidden while content loads; the failure and offline paths show
        // it again so the user can still leave.
        getIphoneTitleView().setVisibility(View.GONE);

        isRelayAllowed = app.canSendNotice;

        // Parsing a bad "message" extra inside loadNotice throws here as well, so a malformed
        // notice ends in this catch block.
        try {
            context = this;
            headView = (CustomHeadView) findViewById(R.id.head);

            //日期地点面版
            dateLocPanel = findViewById(R.id.item_date_location);
            dateTxt = (TextView) findViewById(R.id.tv_notice_detail_date);
            locationTxt = (TextView) findViewById(R.id.tv_notice_detail_location);

            titleTxt = (TextView) findViewById(R.id.tv_notice_title);
            timeTxt = (TextView) findViewById(R.id.notice_time);
            contentTxt = (TextView) findViewById(R.id.notice_content);
            richContentView = (WebView)findViewById(R.id.notice_rich_content);

            senderNameTxt = (TextView) findViewById(R.id.notice_sender);
            receiptBtn = (TextView) findViewById(R.id.btn_receipt);
            receiptTitleTxt = (TextView) findViewById(R.id.receipt_title);

            markBtn = (TextView)findViewById(R.id.btn_receipt_confirm);

            readTimesTxt = (TextView) findViewById(R.id.notice_read_times);
            imgContainer = (ViewGroup) findViewById(R.id.show_img_container);

            findViewById(R.id.tv_notice_detail_back).setOnClickListener(this);
            findViewById(R.id.btn_notice_detail_add_calendar).setOnClickListener(this);

            topPanel = findViewById(R.id.top_panel);
            opionGroup = ((RadioGroup)findViewById(R.id.rg_receipt_panel));
            receiptPanel = findViewById(R.id.receipt_panel);
            receiptGuide = findViewById(R.id.receipt_guide);
            contentPanel = findViewById(R.id.content_panel);
            contentPanel.setOnClickListener(this);
            titlePanel = findViewById(R.id.my_title_panel);
            dateReceiptPanel = findViewById(R.id.btn_date_receipt_panel);
            scrollview = (CustomScrollView) findViewById(R.id.scroll_view);
            // Routes scroll changes to onScrollChanged, which drives the sliding header.
            scrollview.onScrollListener = this;
            //键盘监听
            scrollview.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

            // Returning false consumes nothing, so the scroll view still handles every touch.
            scrollview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            // Opens the popup with collect, share, relay and copy-link entries through onClick.
            topPanel.findViewById(R.id.title_right_panel).setOnClickListener(this);
            //点击滚动到底部
            receiptGuide.setOnClickListener(this);
            setLoadingViewListener(new WhistleLoadingView.ActionListener() {
                @Override
                public void onEmptyClick(View view) {}

                // Retry passes true, so a retry while offline also shows a network toast.
                @Override
                public void onRetryClick() {
                    loadNotice(true);
                }
            });
            // The first load passes false: when offline it sets the loading view to the offline
            // state without a toast.
            loadNotice(false);

            // The click listener reads authorUser only when clicked, so binding it before the
            // asynchronous load finishes still opens the right author.
            bindHeadClick();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeText(this, R.string.notice_detail_format_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        StatisticsUtils.onCountEvent(this, "010" , StatisticsUtils.buildDomainParams());
        // Registered only after setup succeeds, because the catch block returns before this line.
        BroadcastUtils.registerReceiver(mNoticeInvalidReceiver,
                "com.prirarix.whistle.action_notice_is_canceled",
                "com.prirarix.whistle.action_notice_authority_changed");

    }

    /**
     * 透明状态栏
     */
    @Override
    protected void setStatusBar() {
        // From Android M on, the top-level view is painted in the theme colour behind the
        // translucent bar; older versions set the status bar colour directly with alpha 178.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getToppestView().setBackgroundColor(getResources().getColor(R.color.app_theme_color));
        }else{
            StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.app_theme_color),
                    178);
        }
    }

    @Override
    protected void beforeSetContentView() {
        // Runs before the layout is inflated, so the screen switch happens before the first frame
        // of this page.
        smoothSwitchScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops cancel and authority broadcasts from reaching a destroyed page.
        BroadcastUtils.unregisterReceiver(mNoticeInvalidReceiver);
    }

    /**
     * Reuses the instance for a new notice: setIntent makes loadNotice read the new extras, and
     * the image container is cleared because showImages only appends.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        try {
            imgContainer.removeAllViews();
            loadNotice(false);

            bindHeadClick();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeText(this, R.string.notice_detail_format_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        StatisticsUtils.onCountEvent(this, "010" , StatisticsUtils.buildDomainParams());

        // After a reload through a new intent the keyboard listener is detached, so keyboard
        // changes no longer toggle the date/location panel on this instance; API 16 renamed the
        // removal method.
        if(Build.VERSION.SDK_INT >= 16){
            scrollview.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }else{
            scrollview.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
        }
    }

    @Override
    protected View createLeftView() {
        // Uses the base class's default left (back) view in the title bar.
        return generateDefaultLeftView();
    }

    @Override
    public void setLoadingViewListener(WhistleLoadingView.ActionListener listener) {
        super.setLoadingViewListener(listener);
    }

    /**
     * Resolves which notice to show and whether cached data is fresh enough; useCache only
     * controls whether an offline reload shows a toast.
     */
    private void loadNotice(boolean useCache) {

        Intent intent = getIntent();
        // A deep link supplies only the id, so notice keeps its previous value (null on a first
        // open) until the cache or the server provides one.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            c_id = CommonUtils.getQueryParam(intent, "msg_id");
            isLostScheme = true;
        } else {
            messageJson = intent.getStringExtra("message");
            notice = WhistleUtils.gson.fromJson(messageJson, NoticeBean.class);
            c_id = notice.getMsg_id();
        }

        //取消通知栏的通知
        Intent exitIntent = new Intent();
        exitIntent.putExtra("msg_id", c_id);
        exitIntent.setAction("com.prirarix.whistle.cancel_notification");
        sendBroadcast(exitIntent);

        // Whether the current user sent the notice; senders get no receipt controls and no collect
        // entry.
        isSender = getIntent().getBooleanExtra("isMine",false);
        //优先读取缓存
        if(app.noticeManagerRef.findNotice(c_id) != null){
            notice = app.noticeManagerRef.findNotice(c_id);
        }
        //直接使用缓存
        if(notice != null && notice.getMsg_content() != null && (!notice.isReceipt() || notice.getIs_receipted_flag() == 2) && notice.getIs_receipt() != -1){
                bindNotice();
        }else if (WhistleUtils.isNetworkAvailable(this)) {
            // Passing actLoadingView lets the base listener drive the loading, error and retry
            // states of the page.
            DefaultResponseListener responseListener = new DefaultResponseListener(actLoadingView) {
                @Override
                public void onSuccess(HttpResponse2 response) {
                    // Only the first element of msg_info is used; an empty or null list leaves
                    // notice unchanged before binding.
                    List<NoticeBean> msg_info = ((GetMessageInfoResult) ((DataObject) response.data).getData()).getMsg_info();
                    if (msg_info != null && msg_info.size() > 0) {
                        NoticeBean bean = msg_info.get(0);
                        String msg_content = bean.getMsg_content();
                        String receipt_opt_json = bean.getReceipt_opt_json();
                        // Content, option JSON and title arrive URL-encoded and are decoded with
                        // the one-argument URLDecoder.decode before caching and display.
                        String decodedContent = URLDecoder.decode(msg_content);
                        String decodedOptJson = URLDecoder.decode(receipt_opt_json);
                        bean.setMsg_content(decodedContent);
                        bean.setReceipt_opt_json(decodedOptJson);
                        // The collected flag is not taken from the server; it is carried over from
                        // the notice held before the fetch.
                        bean.setIs_collected(notice != null && notice.isCollected());
                        if (bean.isReceipted()) {
                            // A failed decode of the receipt note is only logged, and the raw
                            // value stays on the bean.
                            try {
                                bean.setReceipt_opt_info(URLDecoder.decode(bean.getReceipt_opt_info()));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        bean.setTitle(URLDecoder.decode(bean.getTitle()));
                        // The notice is saved before the receipt updates below, so those updates
                        // act on a stored row.
                        app.noticeManagerRef.saveNotice(bean);
                        if (bean.isReceipt()) {
                            if (!bean.isReceipt()) {
                                NoticeDbManager manager = app.noticeManagerRef;
                                String msg_id = bean.getMsg_id();
                                String optJson = bean.getReceipt_opt_json();
                                ContentValues values = new ContentValues();
                                values.put("is_receipt", Integer.valueOf(2));
                                values.put("receipt_state", Integer.valueOf(0));
                                if (optJson != null) {
                                    values.put("receipt_opt", optJson);
                                }
                                manager.dbHelper.updateNotice(msg_id, values);
                            }
                            // For a receipt the user has already answered, the chosen option,
                            // option JSON and note are copied into the cache.
                            if (bean.isReceipted()) {
                                app.noticeManagerRef.updateReceiptState(bean.getMsg_id(), bean.getReceipt_opt(),
                                        bean.getReceipt_opt_json(), bean.getReceipt_opt_info());
                            }
                        } else if (bean.isMark()) {
                            if (!bean.isMark()) {
                                NoticeDbManager manager = app.noticeManagerRef;
                                String msg_id = bean.getMsg_id();
                                ContentValues values = new ContentValues();
                                values.put("is_receipt", Integer.valueOf(1));
                                values.put("receipt_state", Integer.valueOf(0));
                                manager.dbHelper.updateNotice(msg_id, values);
                            }
                            // A marked notice is stored with is_receipt 1 and receipt_state 1.
                            if (bean.isMarked()) {
                                NoticeDbManager manager = app.noticeManagerRef;
                                String msg_id = bean.getMsg_id();
                                ContentValues values = new ContentValues();
                                values.put("is_receipt", Integer.valueOf(1));
                                values.put("receipt_state", Integer.valueOf(1));
                                manager.dbHelper.updateNotice(msg_id, values);
                            }
                        }
                        // When is_receipt is 0 on the server, any cached receipt state for this id
                        // is reset.
                        if (bean.getIs_receipt() == 0) {
                            app.noticeManagerRef.resetReceiptState(bean.getMsg_id());
                        }
                        notice = bean;
                    }
                    // bindNotice is called even when the list is empty, and then binds the notice
                    // already held.
                    bindNotice();
                    // The base listener runs after binding, so it switches the loading view away
                    // only once the content is filled.
                    super.onSuccess(response);
                }

                @Override
                public void onFailure(HttpResponse2 response) {
                    // Status 60025 binds the cached notice for normal opens, while a deep link
                    // shows the "not belong to you" dialog; 60200 and 60201 show dialogs that
                    // close the page; anything else falls back to the base failure handling.
                    DataObject dataObject = (DataObject) response.data;
                    if(dataObject.getStatus() == 60025){
                        if(isLostScheme){
                            WhistleUtils.showSingleButtonDialog(NoticeDetailActivity.this, R.string.tips, R.string.tips_this_notice_not_belong_you,
                                    R.string.ok, false, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    });
                        }else{
                            // A cached notice with is_receipt -1 has its receipt state reset
                            // before being bound, which stops the cache-hit check from forcing
                            // another fetch on the next open.
                            if(notice != null && notice.getIs_receipt() == -1){
                                app.noticeManagerRef.resetReceiptState(notice.getMsg_id());
                            }
                            bindNotice();
                        }
                    }
                    else if(dataObject.getStatus() == 60200){
                        WhistleUtils.showSingleButtonDialog(NoticeDetailActivity.this, R.string.tips, R.string.notice_is_deleted,
                                R.string.ok, false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });
                    }
                    else if(dataObject.getStatus() == 60201){
                        WhistleUtils.showSingleButtonDialog(NoticeDetailActivity.this, R.string.tips, R.string.tips_this_notice_not_belong_you,
                                R.string.ok, false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });

                    }
                    else{
                        // Shows the title bar again so the error page still has a back button.
                        getIphoneTitleView().setVisibility(View.VISIBLE);
                        super.onFailure(response);
                    }
                }
            };
            // Error text the base listener shows for failures that reach super.onFailure.
            responseListener.errorMessage = "消息详情获取失败";
            WhistleHttpApi.getInstance().getMsgInfo(app.getSessionId(), c_id, responseListener);
        } else {
            // Offline without a usable cache: show the title, toast only when the user asked for a
            // retry, and set loading state 4.
            getIphoneTitleView().setVisibility(View.VISIBLE);
            if (useCache)
                showToast(R.string.network_Unavailable);
            setLoadingViewState(4);
        }
    }

    /**
     * 绑定通知信息在ui上
     */
    final void bindNotice() {
        // Builds the receipt section first and then the content, header, attachments and images;
        // it also marks the notice read locally and reports the read to the server. Mark-type
        // notices need no receipt button.
        if(notice.isMark()) {
            app.databaseHelperRef.isSecureChannel();
            receiptBtn.setVisibility(View.GONE);
        }else {
            if(notice.isReceipt()){
                // The current user is captured here so the submit listener can send the user id
                // later.
                final UserBean user = WhistleApplication.getInstance2().getCurrentUser();
                FeedbackConfig.isLegacyMode();
                if(!notice.isReceipt()){
                    receiptPanel.setVisibility(View.GONE);
                }else{
                    // The receipt section is built only when the option JSON parses and lists at
                    // least one option.
                    final ReceiptOptBean receiptBean = WhistleUtils.gson.fromJson(notice.getReceipt_opt_json(), ReceiptOptBean.class);
                    if(receiptBean != null && !ListUtils.isEmpty(receiptBean.getReceipt_opt_ary())){
                        // contentPaddingDp is 76 when the guide is shown and 48 otherwise; the
                        // title layout listener later adds it under the title panel.
                        if(notice.isReceipt() && !isSender){
                            receiptGuide.setVisibility(View.VISIBLE);
                            contentPaddingDp = 76;
                        }else{
                            receiptGuide.setVisibility(View.GONE);
                            contentPaddingDp = 48;
                        }
                        receiptPanel.setVisibility(View.VISIBLE);
                        if(!TextUtils.isEmpty(receiptBean.getReceipt_title())){
                            receiptTitleTxt.setVisibility(View.VISIBLE);
                            receiptTitleTxt.setText(receiptBean.getReceipt_title());
                        }else{
                            receiptTitleTxt.setVisibility(View.GONE);
                        }

                        // Kept in the field so the submit success handler can rebuild the same
                        // options.
                        rOptionList = receiptBean.getReceipt_opt_ary();

                        if( !ListUtils.isEmpty(rOptionList)){
                            // wInfoOpened decides whether each option gets a note field, which
                            // changes the child layout of the group.
                            buildReceiptOptions(rOptionList,receiptBean.wInfoOpened());
                        }

                        // Already answered: senders see no button, receivers see a disabled "已提交",
                        // and the stored choice is restored and locked.
                        if(notice.isReceipted()){
                            if(isSender){
                                markBtn.setVisibility(View.GONE);
                            }else{
                                markBtn.setText("已提交");
                                markBtn.setEnabled(false);
                            }

                            String userChooseStr = notice.getReceipt_opt();
                            String winfo = notice.getReceipt_opt_info();
                            // When the stored option is not a number, option 0 is restored.
                            int choosePosition = 0;
                            try{
                                choosePosition = Integer.parseInt(userChooseStr);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            restoreReceiptChoice(choosePosition,winfo,receiptBean.wInfoOpened());
                        }else{
                            // A sender viewing an unanswered receipt sees the options but cannot
                            // tick them.
                            if(isSender){
                                markBtn.setVisibility(View.GONE);
                                receiptGuide.setVisibility(View.GONE);
                                contentPaddingDp = 48;
                                for(int i = 0; i < opionGroup.getChildCount(); i++){
                                    opionGroup.getChildAt(i).setEnabled(false);
                                }
                            }else{
                                // The loop steps by 1, or by 2 when notes exist, so it visits only
                                // RadioButtons, and i / istart is the option index. For example,
                                // with notes, checking child 4 sets receiptOpt "2" and shows note
                                // child 5; every other note is hidden and cleared.
                                opionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(RadioGroup group, int checkedId){
                                        int istart = 1;
                                        if(receiptBean.wInfoOpened()){
                                            istart = 2;
                                        }
                                        for(int i = 0; i < group.getChildCount();i += istart){
                                            RadioButton radio = (RadioButton)group.getChildAt(i);
                                            if(radio.getId() == checkedId){
                                                radio.setChecked(true);
                                                receiptOpt = String.valueOf(i / istart);
                                                if(receiptBean.wInfoOpened()){
                                                    EditText winfo = (EditText)group.getChildAt(i + 1);
                                                    winfo.setVisibility(View.VISIBLE);
                                                    winfo.requestFocus();
                                                }
                                            }else {
                                                radio.setChecked(false);
                                                if(receiptBean.wInfoOpened()){
                                                    ((EditText)group.getChildAt(i + 1)).setVisibility(View.GONE);
                                                    ((EditText)group.getChildAt(i + 1)).setText("");
                                                }
                                            }
                                        }
                                    }
                                });
                                markBtn.setOnClickListener(new ContinuousClickListener(500){
                                    @Override
                                    public void onContinuousClick(View v) {
                                        // The note is trimmed and URL-encoded in place before
                                        // sending, and the success path decodes it again before
                                        // caching.
                                        receiptInfo = URLEncoder.encode(receiptInfo.trim());

                                        DefaultResponseListener e = new DefaultResponseListener() {

                                            @Override
                                            public void onSuccess(HttpResponse2 response) {
                                                DataObject dataObject = (DataObject) response.data;
                                                // An empty data list means this answer was accepted:
                                                // the options are locked and the choice is cached as
                                                // sent.
                                                if(ListUtils.isEmpty((List)dataObject.getData())){
                                                    for(int i = 0; i < opionGroup.getChildCount(); i++){
                                                        opionGroup.getChildAt(i).setEnabled(false);
                                                    }
                                                    app.noticeManagerRef.setReceiptChecked(notice.getMsg_id(),receiptOpt,
                                                            URLDecoder.decode(receiptInfo));

                                                }else{
                                                    // A non-empty list returns a receipt the server
                                                    // already holds; that choice replaces the local one
                                                    // on screen and in the cache.
                                                    ReceiptBean bean = (ReceiptBean)((List)dataObject.getData()).get(0);
                                                    String optstr = bean.getReceipt_opt();
                                                    String winfo = bean.getReceipt_opt_info();
                                                    winfo = URLDecoder.decode(winfo);
                                                    int choosePosition = 0;
                                                    try{
                                                        choosePosition = Integer.parseInt(optstr);
                                                    }catch (Exception ex){
                                                        ex.printStackTrace();
                                                    }

                                                    buildReceiptOptions(rOptionList,receiptBean.wInfoOpened());
                                                    restoreReceiptChoice(choosePosition,winfo,receiptBean.wInfoOpened());
                                                    showToast("已提交,请勿重复操作");
                                                    app.noticeManagerRef.setReceiptChecked(notice.getMsg_id(),optstr,winfo);
                                                }

                                                // Both success branches end by disabling the button,
                                                // toasting and closing the page.
                                                markBtn.setEnabled(false);
                                                markBtn.setText("已提交");

                                                showToast("提交成功");
                                                finish();
                                            }
                                        };
                                        // Sends state "2" with the option index and the encoded
                                        // note for the current user and message.
                                        WhistleHttpApi.getInstance().setMsgReceiptState(user.getUser_id(),notice.getMsg_id(),
                                                "2", receiptOpt, receiptInfo , e);
                                    }
                                });
                            }
                        }

                    }else{
                        // A receipt notice without usable options hides the whole receipt section
                        // and uses the smaller content padding.
                        receiptGuide.setVisibility(View.GONE);
                        contentPaddingDp = 48;
                        receiptPanel.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Content is about to be bound, so the fallback title bar is hidden again.
        getIphoneTitleView().setVisibility(View.GONE);
        // msg_content is itself JSON; it holds the text or rich body, images, files, time,
        // location and signature.
        c_bean = WhistleUtils.gson.fromJson(notice.getMsg_content(), NoticeContentBean.class);

        /* 标记为已读 */
        app.noticeManagerRef.markNoticeRead(c_id);

        // Left unassigned when the content has no image list.
        if (c_bean.getImg_path() != null) {
            imagePaths = (ArrayList<String>) c_bean.getImg_path();
        }

        // Stores the content's et_link list when present.
        if(c_bean.getEt_link() != null){
            etLinks = c_bean.getEt_link();
        }

        if (notice.isAuthoritative()) {
            headView.setEnabled(false);
            String icon_url = app.cloudConfig.getIcon_url();
            if (!TextUtils.isEmpty(icon_url)) {
                headView.verifiedIcon.setVisibility(View.GONE);
                headView.nameText.setText("");
                ImageLoaderUtils.displayImage(headView.headImage, !TextUtils.isEmpty(icon_url) && !icon_url.contains("://")
                        ? ImageDownloader.Scheme.FILE.wrap(icon_url) : icon_url,
                        headView.headOptions);
            } else {
                headView.setDefaultAvatar(R.drawable.app_def);
            }
            int v_resource_id = R.drawable.icon_school_v;
            headView.verifiedIcon.setVisibility(View.VISIBLE);
            headView.verifiedIcon.setImageResource(v_resource_id);
        } else {
            headView.setEnabled(true);
            // authorUser is set only here, so head clicks for a notice without user_info pass null
            // to openUserDetail.
            if (notice.getUser_info() != null) {
                authorUser = notice.getUser_info();
                headView.setUser(authorUser);
            }
        }

        // A time of 0 means no event time; any other value is epoch milliseconds formatted by
        // dateFormat.
        long time = c_bean.getTime();
        String location = c_bean.getLocation();
        if (time == 0) {
            dateTxt.setVisibility(View.GONE);
        } else {
            String dt = dateFormat.format(new Date(time));
            dateTxt.setText(dt);
        }

        if(TextUtils.isEmpty(location)){
            locationTxt.setVisibility(View.GONE);
        }else{

            // The location text is set after a 300 ms delay instead of immediately.
            app.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationTxt.setText(c_bean.getLocation());
                }
            },300);
        }

        // The panel is hidden only when both the time and the location are missing;
        // hasDateLocation tells the keyboard listener whether the panel is in play.
        if(time == 0 && TextUtils.isEmpty(location)){
            dateLocPanel.setVisibility(View.GONE);
            hasDateLocation = false;
        }else{
            dateLocPanel.setVisibility(View.VISIBLE);
            hasDateLocation = true;
        }

        String title = notice.getTitle();
        // An empty title shows "通知".
        titleTxt.setText(TextUtils.isEmpty(title) ? "通知" : title);
        // On the first layout the title's line count is known: more than two lines gets wrapped
        // height and extra padding, otherwise a fixed 84dp centred row. A second one-shot listener
        // then pads the content below the title panel. For example, a 300 px panel plus 48dp at
        // density 3 gives a top padding of 444 px.
        titlePanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams headParam = (LinearLayout.LayoutParams) headView.getLayoutParams();
                LinearLayout.LayoutParams titleParam = (LinearLayout.LayoutParams) titleTxt.getLayoutParams();
                if (titleTxt.getLineCount() > 2) {
                    headParam.setMargins(UiUtils.dpToPx(context, 16),
                            UiUtils.dpToPx(context, 18),
                            UiUtils.dpToPx(context, 16), 0);
                    titleParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    titleTxt.setPadding(0, UiUtils.dpToPx(context, 16), 0, UiUtils.dpToPx(context, 20));
                } else {
                    headParam.setMargins(UiUtils.dpToPx(context, 16), 0,
                            UiUtils.dpToPx(context, 16), 0);
                    headParam.gravity = Gravity.CENTER_VERTICAL;
                    titleParam.height = UiUtils.dpToPx(context, 84);
                    titleTxt.setGravity(Gravity.CENTER_VERTICAL);
                }
                titleTxt.setLayoutParams(titleParam);
                headView.setLayoutParams(headParam);
                titlePanel.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int padding = titlePanel.getMeasuredHeight() + UiUtils.dpToPx(NoticeDetailActivity.this,contentPaddingDp);

                                contentPanel.setPadding(UiUtils.dpToPx(context, 16), padding,
                                        UiUtils.dpToPx(context, 16), UiUtils.dpToPx(context, 8));
                                // Both listeners remove themselves after one run, so later layouts
                                // do not change the padding again.
                                titlePanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });

                titlePanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // A rich message renders the first rich_message entry with rich_style prepended in the
        // WebView; the plain TextView is hidden.
        if (c_bean.isRichMessage()) {
            contentTxt.setVisibility(View.GONE);
            richContentView.setVisibility(View.VISIBLE);
            String content = (String) c_bean.getRich_message().get(0);

            String styleContent = c_bean.getRich_style();

            richContentView.setHorizontalScrollBarEnabled(false);
            richContentView.setVerticalScrollBarEnabled(false);
            richContentView.getSettings().setSupportZoom(false);
            richContentView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            richContentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            richContentView.getSettings().setLoadWithOverviewMode(false);
            richContentView.getSettings().setJavaScriptEnabled(true);
            // Exposes setImagePaths and openImage to page script under the name imageListener.
            richContentView.addJavascriptInterface(this,"imageListener");
            richContentView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    AppLogger.error("NoticeDetailActivity","onPageStarted is called and the url is :" + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Once loaded, injected script joins every img src with a trailing '#', passes
                    // the string to setImagePaths, and makes each image call openImage with its
                    // own src when clicked.
                    richContentView.loadUrl("javascript:(function insertClick(){"
                            + "var objs = document.getElementsByTagName('img');"
                            + "var imageUrls = '';"
                            +"for(var i = 0; i < objs.length; i++){"
                            +    "imageUrls = imageUrls + objs[i].src + '#';"
                            +    "objs[i].onclick=function(){"
                            +"window.imageListener.openImage(this.src);"
                            +    "}"
                            +"}"
                            + "window.imageListener.setImagePaths(imageUrls);"
                            +"})()");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view,String url){
                    AppLogger.error("NoticeDetailActivity","should overriceUrlLoading is called and the url is :" + url);
                    WhistleUtils.openUrl(NoticeDetailActivity.this,url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    AppLogger.error("NoticeDetailActivity","onReceivedError is called and the error is :" + error.toString());
                }
            });

            richContentView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceId) {
                    super.onConsoleMessage(message, lineNumber, sourceId);
                    AppLogger.error("NoticeDetailActivity","ConsoleMessage  sourceId:"+sourceId+"  lineNumber:"+lineNumber+"===>"+message);
                }
            });
            // The fixed base URL lets relative references in the body resolve against a host; the
            // data is decoded as UTF-8 with a null mime type.
            richContentView.loadDataWithBaseURL("http://www.campus-notice.example",
                    styleContent + content,
                    null,"UTF-8",null);
        } else {
            contentTxt.setVisibility(View.VISIBLE);
            richContentView.setVisibility(View.GONE);

            // Plain messages use the first entry; text over 1000 characters is formatted after a
            // 300 ms delay rather than at once.
            final String messageText = (String) c_bean.getMessage().get(0);
            if (messageText.length() > 1000) {
                app.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentTxt.setText(MessageTextUtils.formatText(messageText));
                    }
                },300);
            } else {
                contentTxt.setText(MessageTextUtils.formatText(messageText));
            }

            // Touching the text closes the keyboard; returning false still lets the TextView
            // handle the touch.
            contentTxt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    WhistleUtils.hideSoftInput(NoticeDetailActivity.this);
                    return false;
                }
            });
        }


        // The signature time and signature name are hidden when null or empty.
        if (c_bean.getSignatureTime() == null || c_bean.getSignatureTime().isEmpty()) {
            timeTxt.setVisibility(View.GONE);
        } else {
            timeTxt.setText(c_bean.getSignatureTime());
        }

        if (c_bean.getSignature() == null || c_bean.getSignature().isEmpty()) {
            senderNameTxt.setVisibility(View.GONE);
        } else {
            senderNameTxt.setText(c_bean.getSignature());
        }

        // The attachment area is shown only when the content lists files.
        fileList = c_bean.getFile();
        if (fileList.size() > 0) {
            findViewById(R.id.notice_file).setVisibility(View.VISIBLE);
            showFiles();
        } else {
            findViewById(R.id.notice_file).setVisibility(View.GONE);
        }

        if (imagePaths.size() > 0) {
            imgContainer.setVisibility(View.VISIBLE);
            showImages();
        } else {
            imgContainer.setVisibility(View.GONE);
        }

        // Shows the locally stored read count first; the server's count replaces it when
        // setMsgReadState succeeds.
        readTimesTxt.setText(app.getString(R.string.read_count,app.noticeManagerRef.getReadCount(c_id)));

        isFromCollect = getIntent().getBooleanExtra("from_collect_list",false);
        // Reports the read to the server on every bind, including binds from the cache.
        WhistleHttpApi.getInstance(this).setMsgReadState(notice.getMsg_id(), new DefaultResponseListener() {
            @Override
            public void onSuccess(HttpResponse2 response) {
                super.onSuccess(response);
                DataObject dataObject = (DataObject) response.data;
                readTimesTxt.setText(app.getString(R.string.read_count, dataObject.getData()));
            }
        });

    }

    /**
     * Maps attachment indexes 0 to 4 onto the five fixed panels, then fills each panel's icon,
     * name and formatted size. A tap opens a bottom popup whose two rows open or share the file.
     */
    private void showFiles() {
        for (int i = 0; i < fileList.size(); i++) {
            View filePanel = null;
            switch (i) {
                case 0:
                    filePanel = findViewById(R.id.notice_detail_file1);
                    break;
                case 1:
                    filePanel = findViewById(R.id.notice_detail_file2);
                    break;
                case 2:
                    filePanel = findViewById(R.id.notice_detail_file3);
                    break;
                case 3:
                    filePanel = findViewById(R.id.notice_detail_file4);
                    break;
                case 4:
                    filePanel = findViewById(R.id.notice_detail_file5);
                    break;
            }

            filePanel.setVisibility(View.VISIBLE);
            ImageView icon = (ImageView) filePanel.findViewById(R.id.file_image);
            final NoticeFileInfo file = fileList.get(i);
            icon.setImageResource(FileUtils.getFileIcon(file.getType()));
            ((TextView) filePanel.findViewById(R.id.file_name)).setText(file.getName());
            String fileSize = FileUtils.formatFileSize(file.getSize());
            ((TextView) filePanel.findViewById(R.id.file_size)).setText(fileSize);

            filePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Downloaded copies are stored under the downloads directory with the message
                    // id appended to the name, so the first row reads "查看" once the file exists
                    // and "下载并查看" before that.
                    File localFile = new File(WhistleUtils.getDownloadsPath() + File.separator
                            + WhistleUtils.appendPostfix(file.getName(), notice.getMsg_id()));
                    List<String> itemList = new ArrayList<String>();
                    itemList.add(localFile.exists() ? "查看" : "下载并查看");
                    itemList.add("分享附件至");
                    List<View.OnClickListener> listenerList = new ArrayList<View.OnClickListener>();
                    listenerList.add(new OpenFileClickListener(file));
                    listenerList.add(new DownloadFileClickListener(file));

                    View view = View.inflate(NoticeDetailActivity.this, R.layout.popup_layout_common, null);

                    TextView first = (TextView) view.findViewById(R.id.popup_first_line);
                    first.setText(itemList.get(0));
                    first.setOnClickListener(listenerList.get(0));

                    TextView second = (TextView) view.findViewById(R.id.popup_second_line);
                    second.setText(itemList.get(1));
                    second.setOnClickListener(listenerList.get(1));

                    // A full-screen focusable popup with a translucent black background; it is
                    // kept in morePopup so the row listeners can dismiss it.
                    final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    popup.setBackgroundDrawable(new ColorDrawable(0x8C000000));
                    popup.setAnimationStyle(R.style.popwin_anim_style);
                    popup.setOutsideTouchable(true);
                    popup.setFocusable(true);
                    popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                    popup.update();
                    view.findViewById(R.id.popup_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View cancelView) {
                            popup.dismiss();
                        }
                    });

                    morePopup = popup;
                }
            });

        }

    }

    /** 点击头像跳转*/
    private void bindHeadClick() {
        // Opens the author's profile; the listener is created with an interval of 500.
        headView.setOnClickListener(new ContinuousClickListener(500){
            @Override
            public void onContinuousClick(View v) {
                WhistleUtils.openUserDetail(context, authorUser);
            }
        });
    }

    /**
     * Handles only request 1001 from the relay picker. It takes the selection out of
     * ReceiverSelectionManager, clears it for the next use, and sends the notice again when
     * anything was selected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001){
            if (resultCode == RESULT_OK) {
                ReceiverSelectionManager manager = app.getPersonalManager();
                relayKey = manager.buildSelectionJson();
                relayUserId = ReceiverSelectionManager.getEncodedFilters();
                receiverJson = manager.toSerializedJson();
                manager.clearAll();
                receiver = WhistleUtils.gson.fromJson(receiverJson, ReceiverBean.class);
                // The loading dialog is closed by the listener's onFinish after a send, or at the
                // end of this method when nothing was sent.
                relayDialog = WhistleUtils.showLoadingDialog(NoticeDetailActivity.this, getString(R.string.msg_is_relaying), false);
                if (receiver.getCustom() != null || receiver.getOrg() != null || receiver.getUser() != null) {
                    try{
                        String user_id = WhistleApplication.getInstance2().getCurrentUser().getUser_id();
                        String message = notice.getMsg_content();
                        String title = notice.getTitle();
                        // When the title equals the default notice string, the list's toString is
                        // used instead. For example, a message list holding "Meeting" gives
                        // "[Meeting]".
                        if (title.equals(context.getString(R.string.notice))) {
                            title = c_bean.getMessage().toString().trim();
                        }
                        // The relay title gets the notice_specific prefix and is cut to 90
                        // characters plus "...", at most 93 in total.
                        title = context.getString(R.string.notice_specific) + title;
                        if(title.length() > 90){
                            title = title.substring(0,90) + "...";
                        }
                        // The timestamp is sent in whole seconds since the epoch.
                        long current_time = System.currentTimeMillis() / 1000;
                        String timestamp = Long.toString(current_time);
                        String is_receipt = "1";
                        String file = "0";

                        // a notice without receipt options has none stored
                        String receipt_opt_info = notice.getReceipt_opt_json() == null ? "" : notice.getReceipt_opt_json();

                        // onFinish runs on both success and failure, so the dialog closes either
                        // way.
                        DefaultResponseListener relayListener = new DefaultResponseListener() {
                            @Override
                            public void onFinish(HttpResponse2 response) {
                                super.onFinish(response);
                                if (relayDialog != null) relayDialog.dismiss();
                            }

                            @Override
                            public void onSuccess(HttpResponse2 response) {
                                MessageAlertManager.playSuccessSound();
                                Toast toast = ToastUtils.makeText(getString(R.string.notice_relay_sucess), Toast.LENGTH_SHORT);
                                toast.show();
                            }

                            @Override
                            public void onFailure(HttpResponse2 response) {
                                super.onFailure(response);
                                MessageAlertManager.playErrorSound();
                            }
                        };
                        relayListener.setErrorMessageRes(R.string.notice_relay_failed);

                        // Content, original title and option JSON are URL-encoded; the built relay
                        // title is passed as is, and the notice's own is_receipt value is
                        // forwarded.
                        WhistleHttpApi.getInstance(getApplication()).sendNotice(user_id, title,
                                URLEncoder.encode(message), URLEncoder.encode(notice.getTitle()), timestamp, is_receipt, relayKey, receiverJson,
                                file, String.valueOf(notice.getIs_receipt()), URLEncoder.encode(receipt_opt_info), relayUserId, relayListener);
                        // Returning here skips the dismiss below, because the dialog now belongs
                        // to the request listener.
                        return;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Reached when no receiver part was selected or building the request threw.
                relayDialog.dismiss();
            }
        }
    }

    /**
     * 分享弹窗, 背景为当前页面的模糊截图
     */
    private void showSharePopup() {
        // Builds the share popup full screen over a blurred copy of the current window. A popup
        // that already carries a blurBitmap reuses it.
        final SharePopupWindow sharePopup = new SharePopupWindow(this, notice);
        Rect rect = new Rect();
        sharePopup.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        sharePopup.statusBarHeight = rect.top;
        DisplayMetrics metrics = new DisplayMetrics();
        sharePopup.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sharePopup.screenWidth = metrics.widthPixels;
        sharePopup.screenHeight = metrics.heightPixels;
        sharePopup.setWidth(sharePopup.screenWidth);
        sharePopup.setHeight(sharePopup.screenHeight);
        RelativeLayout anchor = mainPanel;
        sharePopup.contentLayout = (RelativeLayout) LayoutInflater.from(sharePopup.activity).inflate(R.layout.center_music_more_window, null);
        sharePopup.setContentView(sharePopup.contentLayout);
        ImageView closeView = (ImageView) sharePopup.contentLayout.findViewById(R.id.center_music_window_close);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp; the close button sits below tv_qq, centred
        // horizontally.
        params.bottomMargin = 200;
        params.addRule(RelativeLayout.BELOW, R.id.tv_qq);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.topMargin = 200;
        closeView.setLayoutParams(params);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePopup.dismiss();
            }
        });
        // The popup itself is the click listener for the rl_dismiss area.
        sharePopup.contentLayout.findViewById(R.id.rl_dismiss).setOnClickListener(sharePopup);
        sharePopup.bindViews(sharePopup.contentLayout);
        Resources resources = sharePopup.activity.getResources();
        Bitmap background;
        if (sharePopup.blurBitmap != null) {
            background = sharePopup.blurBitmap;
        } else {
            long startTime = System.currentTimeMillis();
            View decorView = sharePopup.activity.getWindow().getDecorView();
            decorView.setDrawingCacheEnabled(true);
            decorView.buildDrawingCache(true);
            // The decor view's drawing cache is the screenshot that gets blurred.
            sharePopup.screenCache = decorView.getDrawingCache();
            // The bitmap is one eighth of the screenshot in each dimension. For example, 1080x1920
            // becomes 135x240, so the blur works on 1/64 of the pixels.
            sharePopup.blurBitmap = Bitmap.createBitmap((int) (sharePopup.screenCache.getWidth() / 8.0F),
                    (int) (sharePopup.screenCache.getHeight() / 8.0F), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sharePopup.blurBitmap);
            // 先缩小到 1/8 再模糊, 减少计算量
            canvas.scale(0.125F, 0.125F);
            Paint paint = new Paint();
            // Bitmap filtering smooths the downscale before the stack blur runs.
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(sharePopup.screenCache, 0.0F, 0.0F, paint);
            sharePopup.blurBitmap = StackBlur.blur(sharePopup.blurBitmap);
            AppLogger.info(sharePopup.tag, "blur time is:" + (System.currentTimeMillis() - startTime));
            background = sharePopup.blurBitmap;
        }
        sharePopup.setBackgroundDrawable(new BitmapDrawable(resources, background));
        sharePopup.setOutsideTouchable(true);
        sharePopup.setFocusable(true);
        // Anchored on the base class's mainPanel and shown from the bottom.
        sharePopup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Dispatches clicks for the add-calendar, back, more-menu and receipt-guide views registered
     * in onCreate.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_notice_detail_add_calendar) {
            // The agenda page gets the whole notice as JSON plus its id.
            Intent intent = new Intent(this, AddAgendaActivity.class);
            intent.putExtra("INTENT_MSG_CONTENT", WhistleUtils.gson.toJson(notice));
            intent.putExtra("msg_id", notice.getMsg_id());
            startActivity(intent);
        } else if (i == R.id.tv_notice_detail_back) {
            finish();
        } else if (i == R.id.title_right_panel) {
            // The popup is anchored to title_panel, a different view from the titlePanel field.
            final View titlePanel = findViewById(R.id.title_panel);
            View view = LayoutInflater.from(context).inflate(R.layout.popup_notice_detail_more, null, false);
            final PopupWindow more = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

            TextView relay = (TextView) view.findViewById(R.id.relay);
            final View panel2 = view.findViewById(R.id.ppanel2);
            final View collect_panel = view.findViewById(R.id.collect_panel);
            View share_panel = view.findViewById(R.id.share_panel);
            View relay_panel = view.findViewById(R.id.relay_panel);
            View copy_url_panel = view.findViewById(R.id.copy_url_panel);
            final CheckBox collect = (CheckBox) view.findViewById(R.id.collect);
            // Senders cannot collect their own notice, so both the checkbox and its row are
            // hidden.
            if(isSender){
                collect.setVisibility(View.GONE);
                collect_panel.setVisibility(View.GONE);
            }else {
                collect.setVisibility(View.VISIBLE);
                collect_panel.setVisibility(View.VISIBLE);

                collect.setChecked(notice.isCollected());
                if(notice.isCollected()){
                    collect.setText(R.string.cancel_collect_notice);
                }else{
                    collect.setText(R.string.collect_notice);
                }
                // The action depends on the checkbox state at tap time. Checked removes the notice
                // from the collection. Unchecked stores it with the current millisecond time,
                // broadcasts the id and counts the event.
                collect_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(collect.isChecked()){
                            app.noticeManagerRef.uncollectNotice(notice.getMsg_id());
                            notice.setIs_collected(false);
                            collect.setText(R.string.cancel_collect_notice);
                            ToastUtils.show(context, R.string.collect_notice_failed);
                        }else{
                            NoticeDbManager manager = app.noticeManagerRef;
                            String msgId = notice.getMsg_id();
                            manager.dbHelper.setCollected(msgId, true, "" + System.currentTimeMillis());
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_collect", msgId);
                            notice.setIs_collected(true);
                            collect.setText(R.string.collect_notice);
                            ToastUtils.show(context, R.string.collect_notice_succed);
                            StatisticsUtils.onCountEvent(NoticeDetailActivity.this,"043",StatisticsUtils.buildDomainParams());
                        }
                        more.dismiss();
                    }
                });
            }

            share_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSharePopup();
                    more.dismiss();
                }
            });

            // Relay appears only with permission and requires the network; the picker returns
            // through onActivityResult with request 1001.
            if(isRelayAllowed){
                relay.setVisibility(View.VISIBLE);
                relay_panel.setVisibility(View.VISIBLE);

                relay_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!WhistleUtils.isNetworkAvailable(context)) {
                            ToastUtils.makeText(context.getString(R.string.network_Unavailable), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setClass(NoticeDetailActivity.this, SelectUserActivity.class);
                        intent.putExtra("JUMP_TO_SELECT_USER", 1);
                        intent.putExtra("msg_id", notice.getMsg_id());
                        startActivityForResult(intent, 1001);
                        more.dismiss();
                        StatisticsUtils.onCountEvent(NoticeDetailActivity.this,"044",StatisticsUtils.buildDomainParams());
                    }
                });
            }else{
                relay.setVisibility(View.GONE);
                relay_panel.setVisibility(View.GONE);
            }

            copy_url_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the notice's share URL for its id to the clipboard.
                    WhistleUtils.copyToClipboard(NoticeDetailActivity.this,WhistleUtils.getNoticeShareUrl(notice.getMsg_id()));
                    more.dismiss();
                }
            });

            // Style 0 turns off the window animation, so only the slide below plays.
            more.setAnimationStyle(0);

            // panel2 is measured with unspecified specs and pulled up by its own height through a
            // negative top margin.
            panel2.measure(0, 0);
            int h = panel2.getMeasuredHeight();
            LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) panel2.getLayoutParams();
            p1.topMargin = -h;

            final View panel3 = view.findViewById(R.id.ppanel3);
            final int h2 = panel3.getMeasuredHeight();

            // Over 200 ms the top margin of panel3 moves from -h2 to 0 with deceleration. For
            // example, with h2 = 300 the margin is -150 at value 0.5.
            ValueAnimator vAnimator = ValueAnimator.ofFloat(0, 1);      //值从0到1

            vAnimator.setDuration(200);  //时长

            vAnimator.setInterpolator(new DecelerateInterpolator());     //设置插值器

            vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();

                    LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) panel3.getLayoutParams();
                    p2.topMargin = -(int) (h2 * (1 - value));
                }
            });
            vAnimator.start();

            // Tapping panel2 closes the popup.
            panel2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    more.dismiss();
                }
            });

            view.measure(0, 0);

            // Above API 23 the popup is placed at a fixed offset of the status bar height plus
            // 54dp; older versions drop it below the title with an offset of its height minus the
            // status bar and 14dp.
            if (android.os.Build.VERSION.SDK_INT > 23) {
                more.showAtLocation(titlePanel, Gravity.NO_GRAVITY,
                        0, DisplayUtils.getStatusBarHeight(this)
                                + UiUtils.dpToPx(context, 54));
            } else {
                more.showAsDropDown(titlePanel, 0, titlePanel.getHeight()
                        - DisplayUtils.getStatusBarHeight(this)
                        - UiUtils.dpToPx(context, 14));
            }

        } else if (i == R.id.receipt_guide) {
            // Posting the scroll lets pending layout finish before fullScroll moves to the bottom,
            // where the receipt options are.
            final Handler handler = app.getMainHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //异步滚动
                    scrollview.fullScroll(View.FOCUS_DOWN);

                }
            });
        }

    }

    /**
     * Extra dp added below the title panel when padding the content: 48 by default, 76 when the
     * receipt guide is visible.
     */
    private int contentPaddingDp = 48;

    /**
     * dif is measured from the last position where the header changed state, so small scrolls add
     * up. A positive dif means scrolling back up. For example, at density 3 (36dp = 108 px), going
     * from 500 to 350 gives dif 150 and shows a hidden header; going from 350 to 500 hides it.
     */
    @Override
    public final void onScrollChanged(int scrollY) {
        if(lastScrollY == -1){
            lastScrollY = scrollY;
        }
        int dif = lastScrollY - scrollY;
        // At the very top the header is brought back if it is hidden or still moving while the
        // user scrolls up.
        if(scrollview.getScrollY() == 0) {
            if(isHeaderMoving()){
                if(dif > 0 && dif >= UiUtils.dpToPx(NoticeDetailActivity.this, -36)) {
                    showHeader();
                }
            }else{
                if(topPanel.getTranslationY() <= UiUtils.dpToPx(NoticeDetailActivity.this, -36)) {
                    showHeader();
                }
            }
        }

        if(Math.abs(dif) > UiUtils.dpToPx(NoticeDetailActivity.this,36)){
            // The reference point moves only after a move larger than 36dp, and no new animation
            // starts while one is running.
            lastScrollY = scrollY;
            if(isHeaderMoving()) return;
            if(dif > 0) {
                if(!isHeaderUp())
                    return;
                showHeader();
            }else {
                if(isHeaderUp())
                    return;
                animateHeader(true).start();
            }
        }

        AppLogger.debug("NoticeDetailActivity","dif  : " + dif);
    }

    /**
     * Any negative translation counts as up, including a header partway through its animation.
     */
    private boolean isHeaderUp() {
        return topPanel.getTranslationY() < 0;
    }

    /**
     * Compares the float translation with the two pixel rest positions; any other value means an
     * animation is in progress.
     */
    private boolean isHeaderMoving() {
        return topPanel.getTranslationY() != 0
                && topPanel.getTranslationY() != UiUtils.dpToPx(NoticeDetailActivity.this, -36);
    }

    private void showHeader() {
        animateHeader(false).start();
    }

    /**
     * true animates from 0 to -36dp (hide), false from -36dp to 0 (show), over 300 ms; the caller
     * must start the animator.
     */
    private ObjectAnimator animateHeader(boolean hideOrShow) {
        int hiddenOffset = UiUtils.dpToPx(NoticeDetailActivity.this, -36);

        int from = hideOrShow ? 0 : hiddenOffset;
        int to = !hideOrShow ? 0 : hiddenOffset;

        return ObjectAnimator.ofFloat(topPanel, "translationY", from, to)
                .setDuration(300);

    }

    /**
     * Appends one ImageView per path, sized to the screen width minus 32dp with the aspect ratio
     * kept. For example, a 1080 px screen at density 3 gives width 984, so a 2000x1000 image gets
     * height 492. Missing files are downloaded first.
     */
    private void showImages() {

        for (int i = 0; i < imagePaths.size(); i++) {

            final ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            final int topMargin = 12;
            params.topMargin = topMargin;
            iv.setLayoutParams(params);
            String fileName = imagePaths.get(i);
            final String filePath = WhistleUtils
                    .getImageFilePath(fileName);

            //文件存在
            if (new File(filePath).exists()) {

                iv.setImageResource(R.drawable.notice_img_default);
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the pixel dimensions, without loading the bitmap.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, opts);
                int horizontalPadding = UiUtils.dpToPx(NoticeDetailActivity.this, 32);
                int screenWidth = DisplayUtils.getScreenSize(this).x;
                int imgWidth = screenWidth - horizontalPadding;
                float scale = (float)imgWidth / (float)opts.outWidth;
                int imgHeight = (int)((float)opts.outHeight * scale);
                iv.getLayoutParams().width = imgWidth;
                iv.getLayoutParams().height = imgHeight;

                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                String url = filePath;
                if (!url.startsWith("file://")) {
                    url = ImageDownloader.Scheme.FILE.wrap(filePath);
                }
                ImageLoader.getInstance().displayImage(url, iv, ImageLoaderUtils.noticeImageOptions);

            } else {
                // A failed download shows the default image; a successful one goes through the
                // same sizing as a local file.
                DownloadUtils.download(fileName, filePath, new DownloadUtils.DownloadListener2() {
                    @Override
                    public void onStart(String url, String path) {
                    }

                    @Override
                    public void onFailed(String reason) {
                        iv.setImageResource(R.drawable.notice_img_default);
                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSuccess(String path) {

                        final BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, opts);
                        int horizontalPadding = UiUtils.dpToPx(NoticeDetailActivity.this, 32);
                        int screenWidth = DisplayUtils.getScreenSize(NoticeDetailActivity.this).x;
                        int imgWidth = screenWidth - horizontalPadding;
                        float scale = (float)imgWidth / (float)opts.outWidth;
                        int imgHeight = (int)((float)opts.outHeight * scale);
                        iv.getLayoutParams().width = imgWidth;
                        iv.getLayoutParams().height = imgHeight;
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        String url = path;
                        if (!url.startsWith("file://")) {
                            url = ImageDownloader.Scheme.FILE
                                    .wrap(path);
                        }
                        ImageLoader.getInstance().displayImage(url, iv, ImageLoaderUtils.noticeImageOptions);
                    }
                }, true);
            }

            // Keeps this image's index for the preview, which opens the full path list at that
            // position.
            final int i1 = i;
            iv.setOnClickListener(new ContinuousClickListener(){
                @Override
                public void onContinuousClick(View v) {
                    IntentHelper.openImagePreview(NoticeDetailActivity.this, imagePaths, v, i1);
                }
            });
            imgContainer.addView(iv);
        }
    }

    /**
     * Latest note text from whichever note field changed last; the submit listener trims and
     * encodes it.
     */
    private String receiptInfo = "";

    /**
     * Rebuilds the option group: one 38dp RadioButton per option with a custom left icon in place
     * of the button drawable. When notes are enabled, each button is followed by a hidden 34dp
     * note field limited to 16 characters plus the name filter. All note fields share the id
     * et_receipt_winfo.
     */
    final void buildReceiptOptions(List<String> optionList,final boolean needReceiptInfo){

        opionGroup.removeAllViews();

        for (String option : optionList) {

            RadioButton rBtn = new RadioButton(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(context, 38));
            rBtn.setLayoutParams(lp);

            Drawable icon = context.getResources().getDrawable(R.drawable.selector_notice_receipt_rb_check_icon);
            icon.setBounds(0,0,icon.getMinimumWidth(), icon.getMinimumHeight());
            rBtn.setCompoundDrawables(icon,null,null,null);
            rBtn.setTextColor(context.getResources().getColorStateList(R.color.text_color_50));
            rBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            rBtn.setPadding(2, 0, 0, 0);
            rBtn.setButtonDrawable(new BitmapDrawable((Bitmap)null));
            rBtn.setCompoundDrawablePadding(UiUtils.dpToPx(context, 8));
            rBtn.setIncludeFontPadding(false);
            rBtn.setText(option);

            opionGroup.addView(rBtn);

            if(needReceiptInfo){
                LinearLayout.LayoutParams reasonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(context, 34));
                final EditText reasonEditText = new CopyEditText(context);
                reasonEditText.setLayoutParams(reasonParams);
                reasonEditText.setBackgroundResource(R.drawable.bg_edit_text_with_one_line);
                reasonEditText.setHint("请输入备注");
                reasonEditText.setId(R.id.et_receipt_winfo);
                reasonEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                reasonEditText.setTextColor(context.getResources().getColorStateList(R.color.text_color_66));
                reasonEditText.setHintTextColor(context.getResources().getColorStateList(R.color.text_color_b2));
                reasonEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16), CommonUtils.getNameFilter() });
                reasonEditText.setText("");
                reasonEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                reasonEditText.setInputType(InputType.TYPE_CLASS_TEXT);

                reasonEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        // Every note field writes the same field, so the submitted note is the
                        // text of the field edited last.
                        receiptInfo = s.toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                reasonEditText.setVisibility(View.GONE);
                opionGroup.addView(reasonEditText);
            }
        }
    }

    /**
     * Checks the stored choice without firing the selection listener, shows its note when one
     * exists, then locks the group. With notes only even children are buttons: choosePosition 1
     * checks child 2 and fills note child 3.
     */
    final void restoreReceiptChoice(int choosePosition,String winfo,final boolean hasReceiptInfo){

        int istart;
        // Removing the listener first keeps setChecked from showing and clearing notes as if the
        // user had tapped.
        opionGroup.setOnCheckedChangeListener(null);
        final int childCount = opionGroup.getChildCount();
        for(int i = 0;i < childCount;i++){

            istart = 1;
            if(hasReceiptInfo){

                if(i % 2 != 0){
                    continue;
                }
                istart = 2;
                RadioButton radio = (RadioButton)opionGroup.getChildAt(i);
                if(choosePosition == i / istart){
                    radio.setChecked(true);
                    if(!TextUtils.isEmpty(winfo)){
                        EditText winfoTxt = (EditText)opionGroup.getChildAt(i + 1);
                        winfoTxt.setVisibility(View.VISIBLE);

                        winfoTxt.setText(winfo);
                    }
                }
            }else{
                RadioButton radio = (RadioButton)opionGroup.getChildAt(i);
                if(choosePosition == i){
                    radio.setChecked(true);
                }
            }
        }
        // Disabling the group alone does not disable its children, so each child is disabled as
        // well.
        opionGroup.setEnabled(false);

        for(int i = 0; i < opionGroup.getChildCount(); i++){
            opionGroup.getChildAt(i).setEnabled(false);
        }


    }

    private List<String> etLinks;


    /**
     * Called by the injected page script with image URLs joined by '#'. String.split drops
     * trailing empty strings, so "a.png#b.png#" gives two entries. The list replaces c_bean's
     * images and, when messageJson parses, is written back into it.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setImagePaths(String imgPathStr){
        if(!TextUtils.isEmpty(imgPathStr)){
            List<String> paths =  Arrays.asList(imgPathStr.split("#"));
            NoticeBean bean = WhistleUtils.gson.fromJson(messageJson,NoticeBean.class);
            c_bean.setImg_path(paths);
            if (bean != null) {
                bean.setMsg_content(WhistleUtils.gson.toJson(c_bean));
                messageJson = WhistleUtils.gson.toJson(bean);
            }
        }
    }

    /**
     * Called with a clicked image's src; the preview opens a copy of the path list at that src's
     * index.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openImage(String position){
        AppLogger.debug("NoticeDetailActivity","open image is called and position is " + position);
        IntentHelper.openImagePreview(this,new ArrayList<String>(c_bean.getImg_path()),null,c_bean.getImg_path().indexOf(position));
    }

    /**
     * Opens the downloaded copy when present, otherwise starts DownloadFileActivity in mode 0;
     * either way it closes the attachment popup and counts the event.
     */
    private final class OpenFileClickListener implements View.OnClickListener {
        private NoticeFileInfo info;

        public OpenFileClickListener(NoticeFileInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View view) {
            File file = new File(WhistleUtils.getDownloadsPath() + File.separator
                    + WhistleUtils.appendPostfix(info.getName(), notice.getMsg_id()));
            if (file.exists()) {
                FileUtils.openFile(NoticeDetailActivity.this, file);
            } else {
                Intent intent = new Intent(NoticeDetailActivity.this, DownloadFileActivity.class);
                intent.putExtra("file", WhistleUtils.gson.toJson(info));
                intent.putExtra("MSG_ID", notice.getMsg_id());
                intent.putExtra("JUMP_TO_DOWNLOAD_FILE", 0);
                startActivity(intent);
            }
            morePopup.dismiss();
            StatisticsUtils.onCountEvent(NoticeDetailActivity.this, "045", StatisticsUtils.buildDomainParams());
        }
    }

    /**
     * Shares the downloaded copy when present, otherwise starts DownloadFileActivity in mode 1;
     * either way it closes the attachment popup and counts the event.
     */
    private final class DownloadFileClickListener implements View.OnClickListener {
        private NoticeFileInfo info;

        public DownloadFileClickListener(NoticeFileInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View view) {
            File file = new File(WhistleUtils.getDownloadsPath() + File.separator
                    + WhistleUtils.appendPostfix(info.getName(), notice.getMsg_id()));
            if (file.exists()) {
                FileUtils.shareFile(NoticeDetailActivity.this, file);
            } else {
                Intent intent = new Intent(NoticeDetailActivity.this, DownloadFileActivity.class);
                intent.putExtra("file", WhistleUtils.gson.toJson(info));
                intent.putExtra("MSG_ID", notice.getMsg_id());
                intent.putExtra("JUMP_TO_DOWNLOAD_FILE", 1);
                startActivity(intent);
            }
            morePopup.dismiss();
            StatisticsUtils.onCountEvent(NoticeDetailActivity.this, "046", StatisticsUtils.buildDomainParams());

        }
    }

}
