/*
 * Static helpers used across the app: storage paths, bitmap scaling and rounding, network checks,
 * chat launching with unread-position extras, contact cards and dialogs, file copying and
 * deletion, sharing, and message resync. Many helpers reach shared state through
 * WhistleApplication.getInstance2(), and the static block reads the display density from it when
 * the class loads. Message resync runs as chains: resendMsgInfo collects ids, requestNoticeMsgInfo
 * and requestConverMsgInfo each fetch the head id of a mutable list, and ResendChainCallback or
 * ConverMsgCallback remove that id and request the next until the list is empty. The conversation
 * chain also answers each fetched message with a low-version tip through sendLowVersionTips.
 */
package com.prirarix.whistle.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.listener.ActivityListener;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.util.LogPaths;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.MessageInfoCallback;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.GuidePrefs;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.entity.GetMessageInfoResult;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.ResendMsgInfoResultBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.MsgInfoTypeToken;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.MsgInfoCallback;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.CallClickListener;
import com.prirarix.whistle.common.manager.sync.OnCloudConfigLoadedListener;
import com.prirarix.whistle.common.manager.sync.SyncState;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.LoadingDialog;
import com.prirarix.whistle.common.widget.MarqueeView;
import com.prirarix.whistle.module.appcenter.view.AppDetailActivity;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.browser.view.LoginBindBrowser;
import com.prirarix.whistle.module.chat.view.ChatActivity;
import com.prirarix.whistle.module.contact.view.UserDetailInfoActivity;
import com.prirarix.whistle.module.myinfo.view.UserInfoEditActivity;
import com.prirarix.whistle.module.setting.view.BindPhoneActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class WhistleUtils {


    /**
     * Single Gson instance shared by callers; no configuration is applied, so it uses Gson's
     * defaults.
     */
    public static final Gson gson = new Gson();

    /**
     * Display density of the application, read once when the class loads; the sizes below are
     * multiples of it and do not follow later configuration changes.
     */
    private static double density;
    private static double dialogWidth180;
    private static double dialogWidth135;

    private static double iconSize34;
    private static double buttonSize34;
    private static SimpleDateFormat dateFormat;

    static {
        // Class initialisation calls WhistleApplication.getInstance2(), so the first use of any
        // member of this class must come after the application instance exists.
        density = getDensity(WhistleApplication.getInstance2());

        // At density 2.0 the 34-unit icon and button sizes come out as 68 pixels, and the dialog
        // widths below as 360 and 270.
        iconSize34 = 34 * density;

        buttonSize34 = 34 * density;

        dialogWidth180 = 180 * density;
        dialogWidth135 = 135 * density;

        dateFormat = new SimpleDateFormat("");
    }

    /**
     * 向会话消息的发送方回复版本过低的提示
     */
    static void sendLowVersionTips(HttpResponse2 response) {
        // response.data must be a DataObject whose data is a GetMessageInfoResult; when isOk() is
        // false nothing is sent.
        DataObject dataObject = (DataObject) response.data;
        if (dataObject.isOk()) {
            // Each fetched message gets its own tip, addressed back to that message's sender.
            for (NoticeBean msg : ((GetMessageInfoResult) dataObject.getData()).getMsg_info()) {
                String msgContent = msg.getMsg_content();
                try {
                    // A message that already carries ease_flag ends the whole method, not just
                    // this iteration; since every tip built below carries ease_flag itself, a tip
                    // that comes back never triggers another tip.
                    if (new JSONObject(msgContent).has("ease_flag")) {
                        return;
                    }
                } catch (JSONException e) {
                    // Content that is not JSON is logged and still answered with a tip.
                    e.printStackTrace();
                }
                String senderId = msg.getSend_uid();
                JSONObject reply = new JSONObject();
                try {
                    // The tip text is URL-encoded before going into the JSON body, with ease_flag
                    // set beside it.
                    reply.put("message",
                            URLEncoder.encode("\u3010\u6e29\u99a8\u63d0\u793a\u3011\u60a8\u6240\u4f7f\u7528\u7684\u7248\u672c\u8fc7\u4f4e\uff0c\u65e0\u6cd5\u4e0e\u5bf9\u65b9\u804a\u5929\uff0c\u8bf7\u524d\u5f80\u5e94\u7528\u5e02\u573a\u66f4\u65b0\u3002"));
                    reply.put("ease_flag", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String content = reply.toString();
                // The send time is the local clock in milliseconds, as a decimal string.
                String sendTime = String.valueOf(System.currentTimeMillis());
                WhistleHttpApi api = WhistleHttpApi.getInstance();
                // Every tip also counts statistics event 012 against the API's app context.
                StatisticsUtils.onCountEvent(api.app, "012", StatisticsUtils.buildDomainParams());
                HashMap<String, String> params = new HashMap<>();
                params.put("", WhistleApplication.getInstance2().getSessionId());
                params.put("msg_content", content);
                params.put("title", "");
                params.put("msgTitle", "");
                params.put("send_time", sendTime);
                params.put("isSendFlag", "1");
                params.put("type", "conversation");
                // Receivers are given as a JSON object whose user array holds only the original
                // sender's id.
                JSONObject receivers = new JSONObject();
                JSONArray users = new JSONArray();
                users.put(senderId);
                try {
                    receivers.put("user", users);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("recv_user_list", receivers.toString());
                Type type = new MsgInfoTypeToken().getType();
                // Dispatched as a POST with a null callback, so the result of sending the tip is
                // not observed here.
                HttpDispatcher.dispatch(new HttpResponse2(300000,
                        "m=authority&a=sendAuthMsgInfo", params, null, type, HttpRequest.HttpMethod.POST));
            }
        }
    }

    /**
     * 依次获取列表中第一条会话消息的信息
     */
    static void requestConverMsgInfo(List list) {
        WhistleHttpApi api = WhistleHttpApi.getInstance();
        // The list must be non-empty and mutable: the head id is read here and removed later by
        // ConverMsgCallback, so the caller's list is consumed step by step, one GET request at a
        // time.
        String msgId = (String) list.get(0);
        ConverMsgCallback converMsgCallback = new ConverMsgCallback(list);
        // ConverMsgCallback is wrapped in MsgInfoCallback and passed with the request; it sends
        // the tips, drops this id and starts the next request.
        MsgInfoCallback msgInfoCallback = new MsgInfoCallback(converMsgCallback);
        HashMap<String, String> params = new HashMap<>();
        params.put("", WhistleApplication.getInstance2().getSessionId());
        params.put("msg_id", msgId);
        params.put("type", "conversation");
        Type type = new MsgInfoTypeToken().getType();
        // GET request of type conversation carrying the session id and the head msg_id; the
        // response is parsed with the type from MsgInfoTypeToken.
        HttpDispatcher.dispatch(new HttpResponse2(300001, "m=orginfo&a=getMsgInfo", params,
                msgInfoCallback, type, HttpRequest.HttpMethod.GET));
    }

    /**
     * 依次获取列表中第一条消息的信息，全部完成后回调callback
     */
    static void requestNoticeMsgInfo(List list, HttpCallback callback) {
        WhistleApplication application = WhistleApplication.getInstance2();
        // Same head-of-list scheme as requestConverMsgInfo: the list must be non-empty and
        // mutable, and callback runs once, with the response for the last id, after the chain has
        // walked the whole list.
        String msgId = (String) list.get(0);
        ResendChainCallback next = new ResendChainCallback(list, callback);
        // Each id is one getMsgInfo call with the session id; ResendChainCallback is wrapped in
        // MessageInfoCallback together with the application.
        WhistleHttpApi.getInstance(WhistleApplication.instance2)
                .getMsgInfo(application.getSessionId(), msgId, new MessageInfoCallback(application, next));
    }

    /**
     * Downloads directory under the storage root from LogPaths; like the other path getters here
     * it only builds the string and does not create the directory.
     */
    public static String getDownloadsPath() {
        return LogPaths.getStorageRoot() + File.separator + Environment.DIRECTORY_DOWNLOADS;
    }

    public static String getDcimPath() {
        return LogPaths.getStorageRoot() + File.separator + Environment.DIRECTORY_DCIM;
    }

    /**
     * Root for the app's files: the storage root plus the server name from the application's
     * database helper, so each server gets its own folder; local, temp, cache, images and download
     * sit below it.
     */
    public static String getAppRootPath() {
        return LogPaths.getStorageRoot() + File.separator + WhistleApplication.getInstance2().databaseHelperRef.getServerName();
    }

    public static String getLocalPath() {
        return WhistleUtils.getAppRootPath() + File.separator + "local";
    }

    public static String getTempPath() {
        return WhistleUtils.getAppRootPath() + File.separator + "temp";
    }

    public static String getCachePath() {
        return getAppRootPath() + File.separator + "cache";
    }

    /**
     * Scales each axis independently to the exact target size, so the aspect ratio is not kept:
     * 200x100 into 50x50 uses factors 0.25 and 0.5.
     */
    public static Bitmap resizeBitmap(Bitmap resizeImage, int width, int heigth) {
        int resizeImageWidth = resizeImage.getWidth();
        int resizeImageHeth = resizeImage.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / resizeImageWidth, (float) heigth / resizeImageHeth);
        return Bitmap.createBitmap(resizeImage, 0, 0, resizeImageWidth, resizeImageHeth, matrix, true);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetInfo = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // True only when there is an active network that reports itself connected; a null active
        // network counts as unavailable.
        return !(activeNetInfo == null || !activeNetInfo.isConnected());
    }

    /**
     * Same test as isNetworkAvailable, but shows the network-unavailable toast on failure.
     */
    public static boolean checkNetworkWithToast(Context context) {
        NetworkInfo activeNetInfo = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean available = true;
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            available = false;
        }
        if (!available) {
            ToastUtils.makeText(context.getString(R.string.network_Unavailable), 0)
                    .show();
        }
        return available;
    }

    /**
     * On failure this toasts and moves loadingView to state 4; loadingView is only touched when
     * the network is down.
     */
    public static boolean checkNetwork(Context context, WhistleLoadingView loadingView) {
        boolean networkAvailable = isNetworkAvailable(context);
        if (!networkAvailable) {
            ToastUtils.makeText(context.getString(R.string.network_Unavailable), 0)
                    .show();
            loadingView.setState(4);
        }
        return networkAvailable;
    }

    /**
     * Like checkNetwork without the toast.
     */
    public static boolean checkNetworkQuietly(Context context, WhistleLoadingView loadingView) {
        boolean networkAvailable = isNetworkAvailable(context);
        if (!networkAvailable) {
            loadingView.setState(4);
        }
        return networkAvailable;
    }

    /**
     * Runs the task when the network is up; otherwise only toasts that it is down.
     */
    public static void runAfterCheck(Context context, Runnable task) {
        if (checkNetworkWithToast(context)) {
            task.run();
        }
    }

    /**
     * Density factor of the context's display metrics, used to turn density-independent units into
     * pixels.
     */
    public static float getDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * radius is passed on as the side length of the square output and sf as the corner radius; see
     * createRoundedBitmap.
     */
    public static Bitmap getRoundedBitmap(Bitmap target, int radius, float sf) {
        return createRoundedBitmap(target, radius, sf);
    }

    public static Bitmap centerCropBitmap(Bitmap bitmap, int widthTmp, int heightTmp) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // scale is the smaller of the two source-to-target ratios, so the crop window fits inside
        // the source: 400x300 into 100x100 gives scale 3, a 300x300 window at offset (50, 0), then
        // scaled down to 100x100.
        float scale = Math.min(width / (float) widthTmp, height / (float) heightTmp);
        int scaledWidth = (int) (widthTmp * scale);
        int scaledHeight = (int) (heightTmp * scale);
        try {
            Bitmap ZoomBitmap = Bitmap.createBitmap(bitmap, (width - scaledWidth) / 2, (height - scaledHeight) / 2, scaledWidth, scaledHeight);
            ZoomBitmap = Bitmap.createScaledBitmap(ZoomBitmap, widthTmp, heightTmp, true);
            return ZoomBitmap;
        } catch (Exception e) {
            // If cropping or scaling throws, the original bitmap is returned uncropped.
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Draws into a new pixels-by-pixels ARGB_8888 bitmap: first a rounded rectangle with corner
     * radius roundPx, then the whole source scaled into that square. A null source or a failed
     * allocation returns null.
     */
    private static Bitmap createRoundedBitmap(Bitmap bitmap, int pixels, float roundPx) {
        if (bitmap != null) {
            Bitmap output;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            Rect rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
            Rect roundRect = new Rect(0, 0, pixels, pixels);

            RectF rectF = new RectF(roundRect);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            try {
                // Catching Throwable also covers an OutOfMemoryError when the square is large.
                output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return null;
            }
            Canvas canvas = new Canvas(output);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps the source only where the rounded rectangle was already drawn, which is
            // what clips the corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, roundRect, paint);

            return output;
        }
        return null;
    }


    /**
     * Same clipping technique at the source's own size, with radius as the corner radius; only the
     * alpha of the grey paint matters, since SRC_IN takes the colour from the image.
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
        final int color = 0xff424242;

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = radius;

        paint.setAntiAlias(true);
        // Starts from fully transparent so pixels outside the rounded rectangle end up
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Only Activity contexts are handled: the keyboard is hidden through the window token of the
     * currently focused view, and nothing happens when no view has focus or the input method is
     * inactive.
     */
    public static void hideSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {// 找一个能获取到焦点的view

            View view = ((Activity) context).getCurrentFocus();


            if (view != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Opens ChatActivity with chatType 2 for a group; FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start it.
     */
    public static void startGroupChat(Context context, String uid) {

        Intent it = new Intent();
        it.setClass(context, ChatActivity.class);
        it.putExtra("uid", uid);
        it.putExtra("chatType", 2);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // putUnreadExtras has to run before markConversationRead, because it reads the unread
        // count that marking the messages as read clears.
        putUnreadExtras(uid, it);
        context.startActivity(it);
        markConversationRead(uid);
    }

    public static void startSingleChat(Context context, String uid, String name, String sex) {
        String userJId = WhistleApplication.getInstance2().getCurrentUser().getJid();
        if (userJId.equals(uid)) {
            ToastUtils.makeText(context, R.string.can_not_chat_with_self, 0).show();
        } else {
            // A cached user's name takes precedence over the name passed in; otherwise a minimal
            // UserBean is cached whose user id is the part of uid before the first underscore,
            // e.g. 1234_abc gives 1234.
            UserBean userB = WhistleApplication.getInstance2().noticeManagerRef.getCachedUser(uid);
            if (userB != null) {
                name = userB.getName();
            } else {
                String userId = uid.split("_")[0];
                UserBean user = new UserBean();
                user.setUser_id(userId);
                user.setJid(uid);
                user.setName(name);
                user.setSex(sex);
                WhistleApplication.getInstance2().noticeManagerRef.cacheUserInfo(userId, user);
            }

            Intent it = new Intent();
            it.setClass(context, ChatActivity.class);
            it.putExtra("uid", uid);
            it.putExtra("name", name);
            // chatType 1 marks a one-to-one chat, against 2 in startGroupChat.
            it.putExtra("chatType", 1);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            putUnreadExtras(uid, it);
            context.startActivity(it);
            markConversationRead(uid);
        }
    }

    /**
     * Adds newMsgCount, lastMsgId and, for group chats with mentions, the first mention id to the
     * intent. lastMsgId is the oldest unread message: with 20 messages in memory and 5 unread it
     * is the one at list index 15.
     */
    public static void putUnreadExtras(String uid, Intent it) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(uid);
        int newMsgCount = conversation == null ? 0 : conversation
                .getUnreadMsgCount();
        String lastMsgId = null;
        if (conversation != null && newMsgCount != 0) {
            List<EMMessage> emMessages = conversation.getAllMessages();
            int allCount = emMessages.size();
            if (allCount >= newMsgCount) {
                lastMsgId = emMessages.get(allCount - newMsgCount).getMsgId();
            } else {
                String startMsgId = ListUtils.isEmpty(emMessages) ? null : emMessages
                        .get(0).getMsgId();
                // When more messages are unread than are in memory, other is the number missing
                // and a batch is loaded from the database from the oldest in-memory id: 20 in
                // memory and 30 unread give other 10 and a request for 45.
                int other = newMsgCount - allCount;
                // 至少从数据库加载45条
                emMessages = conversation.loadMoreMsgFromDB(startMsgId, other > 45 ? other : 45);
                if (ListUtils.isEmpty(emMessages)) {
                    // If nothing could be loaded the unread count sent is 0 and lastMsgId stays
                    // null.
                    newMsgCount = 0;
                } else {
                    // index counts other messages back from the end of the loaded batch and is
                    // clamped to 0 when fewer came back: 45 loaded with 10 missing gives index 35.
                    int index = emMessages.size() - other;
                    if (index < 0) {
                        index = 0;
                    }
                    lastMsgId = emMessages.get(index).getMsgId();
                }
            }
        }
        it.putExtra("newMsgCount", newMsgCount);
        it.putExtra("lastMsgId", lastMsgId);

        // Mention extras are only added for group conversations when the helper reports a mention
        // and holds at least one id; the first id in its list is used.
        if (conversation != null
                && conversation.getType() == EMConversation.EMConversationType.GroupChat) {
            //群组消息
            boolean hasAtMeMsg = EaseAtMessageHelper.get().hasAtMeMsg(uid);
            List<String> atMeMsgIds = EaseAtMessageHelper.get().getAtMeMsgIds(uid);
            if (hasAtMeMsg && !ListUtils.isEmpty(atMeMsgIds)) {
                it.putExtra("hasAtMeMsg", true);
                it.putExtra("firstAtMeMsgId", atMeMsgIds.get(0));
            }
        }
    }

    /**
     * The condition reduces to: the conversation exists, has unread messages, and is not a group
     * rejected in the IM settings. Only then are all messages marked read and the unread-changed
     * broadcast sent.
     */
    private static void markConversationRead(String uid) { // 消除未读红点
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(uid);
        if (conversation != null
                && (conversation.isGroup() || conversation
                .getUnreadMsgCount() != 0)
                && (!conversation.isGroup() || !WhistleApplication.getInstance2()
                .imSettingManager.isGroupRejected(uid))
                && (!conversation.isGroup() || conversation
                .getUnreadMsgCount() != 0)) {
            conversation.markAllMessagesAsRead();
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.converastion_unread_changed");
        }
    }

    public static void openAppDetail(Context context, AppBean appBean) {
        Intent intent = new Intent(context, AppDetailActivity.class);
        intent.putExtra("app_id", appBean.getApp_id());
        intent.putExtra("app_name", appBean.getApp_name());
        intent.putExtra("app_is_new", appBean.isNewApp());
        context.startActivity(intent);
    }

    public static void openInnerBrowser(Context context, String url, String appId,
                            String appName, boolean hideRightF) {
        Intent intent = new Intent(context, InnerBrowser.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("hide_right_view", hideRightF);
        if (!TextUtils.isEmpty(url)) {
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            intent.putExtra("url", url);
            if (!TextUtils.isEmpty(appId)) {
                intent.putExtra("app_id", appId);
            }
            if (!TextUtils.isEmpty(appName)) {
                intent.putExtra("app_name", appName);
            }
            context.startActivity(intent);
        }
    }

    /**
     * 展现网页，显示右侧按钮
     */
    public static void openUrl(Context context, String url) {
        openInnerBrowser(context, url, null, null, false);
    }

    /**
     * 展现网页，隐藏右侧按钮
     */
    public static void openUrlHideRightView(Context context, String url) {
        openInnerBrowser(context, url, null, null, true);
    }

    public static void openBindPhonePage(Context context, boolean isNeedBind) {
        // isNeedBind selects LoginBindBrowser instead of InnerBrowser for the configured page.
        Intent intent = new Intent(context, !isNeedBind ? InnerBrowser.class
                : LoginBindBrowser.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = WhistleApplication.getInstance2().cloudConfig
                .getApp_cfg().getBind_phone_url();
        if (!TextUtils.isEmpty(url)) {
            // The query parameters are appended directly after the configured bind-phone URL, so
            // that value has to end with a separator such as ? or & for the result to parse as a
            // query.
            url += "domain=" + WhistleApplication.getInstance2().getSchool() + "&student_number="
                    + WhistleApplication.getInstance2().getCurrentUser().getStudent_number()
                    + "&phone=" + WhistleApplication.getInstance2().getCurrentUser()
                    .getCelphone();
        }
        if (!TextUtils.isEmpty(url)) {
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            intent.putExtra("url", url);
            context.startActivity(intent);
        } else {
            // no bind page from the school: the app's own screen binds the phone
            context.startActivity(new Intent(context, BindPhoneActivity.class));
        }
    }

    @SuppressWarnings("deprecation")
    public static void showUserCard(final Context context, final UserBean userInfo2,
                            View parentView) {
        // context must be an Activity; a finishing activity gets no card.
        final Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return;
        }
        String name = userInfo2.getName();
        String sex = userInfo2.getSex() == null ? "" : userInfo2.getSex();
        String classes = "";
        String email = userInfo2.getEmail();
        String titleStr = getTitleText(userInfo2);
        String ab = "";        //班级
        // ab is chosen in three steps, each overriding the last: the single org path entry, then
        // the first org entry, then for longer paths every entry after the first joined with
        // hyphens, e.g. path A, B, C gives B-C.
        if (userInfo2.getOrgPath() != null
                && userInfo2.getOrgPath().size() == 1) {
            ab = userInfo2.getOrgPath().get(0).getName(); // 如果只有一级，直接显示即可

        }
        if (userInfo2.getOrg().size() > 0
                && userInfo2.getOrg().get(0) != null) {
            ab = userInfo2.getOrg().get(0).getName();
        }

        if (userInfo2.getOrgPath() != null && userInfo2.getOrgPath().size() > 1) {
            for (int i = 1; i < userInfo2.getOrgPath().size(); i++) {
                classes = classes + userInfo2.getOrgPath().get(i).getName()
                        + "-";
            }
            ab = classes.substring(0, classes.lastIndexOf("-"));
        }

        ImageView cardSex = (ImageView) parentView
                .findViewById(R.id.card_personal_sex);
        CustomHeadView cardHead = (CustomHeadView) parentView
                .findViewById(R.id.card_personal_head);
        TextView cardName = (TextView) parentView
                .findViewById(R.id.card_personal_name);
        TextView cardOrg = (TextView) parentView
                .findViewById(R.id.card_personal_org_title);
        LinearLayout infoPanel = (LinearLayout) parentView
                .findViewById(R.id.card_personal_info_panel);
        View msgBtn = parentView.findViewById(R.id.btn_card_personal_info_msg);
        View editView = parentView
                .findViewById(R.id.card_personal_info_edit_info_panel);
        View topPanel = parentView
                .findViewById(R.id.top_panel);
        cardName.setSelected(true); // 需要设置为true才能滚动
        cardOrg.setSelected(true); // 需要设置为true才能滚动
        View panel = parentView.findViewById(R.id.panel);
        // An empty listener makes the panel clickable, so taps on the card body are consumed
        // instead of reaching the views beneath it.
        panel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        if (userInfo2 != null) {
            cardHead.setUser(userInfo2);
        }
        // HeadPreviewClickListener opens the head preview and counts the event when the card shows
        // another user.
        cardHead.setOnClickListener(new HeadPreviewClickListener(activity, userInfo2, context));
        cardName.setText(name);

        if (!TextUtils.isEmpty(name)) {
            if (sex.equals("")) {
                cardSex.setImageResource(R.drawable.icon_sex_boy);
            } else {
                cardSex.setImageResource(R.drawable.icon_sex_girl);
            }
        }
        if (TextUtils.isEmpty(ab) && TextUtils.isEmpty(titleStr)) {
            cardOrg.setVisibility(View.INVISIBLE);
        } else {
            cardOrg.setVisibility(View.VISIBLE);
            // Each part gets a three-character separator in front and the first one is cut off: ab
            // B-C with title T gives " - B-C | T", shown as "B-C | T"; with ab empty it is " | T",
            // shown as "T". Both empty hides the line but keeps its space.
            String orgTitlestr = "";
            if (!TextUtils.isEmpty(ab)) {
                orgTitlestr = " - " + ab;
            }
            if (!TextUtils.isEmpty(titleStr)) {
                orgTitlestr += " | " + titleStr;
            }
            cardOrg.setText(orgTitlestr.substring(3, orgTitlestr.length()));
        }

        if (userInfo2.isTeacher()) {
            cardName.setCompoundDrawablePadding(UiUtils.dpToPx(context, 4.0f));
            Drawable bb = new IconicsDrawable(context, WhistleIconFont.Icon.ico_flag_teacher)
                    .sizeDp(18).colorRes(R.color.WhiteColor);
            // setCompoundDrawables uses the drawable's own bounds, so they are set to its size
            // here; without them the flag would draw with zero size.
            bb.setBounds(0, 0, bb.getMinimumWidth(),
                    bb.getMinimumHeight());
            cardName.setCompoundDrawables(null, null, bb, null);
        } else {
            // Non-teachers get the padding and drawable cleared, since the same card views may
            // have shown a teacher before.
            cardName.setCompoundDrawablePadding(0);
            cardName.setCompoundDrawables(null, null, null, null);
        }

        // The contact rows are rebuilt from scratch on each call, so rows from a previous user do
        // not remain.
        infoPanel.removeAllViews();

        // The panel is hidden, with the lighter top background, only when the phone list is empty
        // and there is no email; otherwise rows are added in order landline, phones one to three,
        // email, each only when its text is non-empty.
        if (ListUtils.isEmpty(userInfo2.getPhoneList()) && TextUtils.isEmpty(email)) {
            infoPanel.setVisibility(View.GONE);
            topPanel.setBackgroundResource(R.drawable.bg_user_info_card_top_lite);
        } else {
            infoPanel.setVisibility(View.VISIBLE);
            topPanel.setBackgroundResource(R.drawable.bg_user_info_card_top);
            if (!TextUtils.isEmpty(userInfo2.getLandlineText())) {
                infoPanel.addView(createCardContactItem(
                        context, R.drawable.icon_landline, userInfo2
                                .getLandlineText(), "landline"));
            }
            if (!TextUtils.isEmpty(userInfo2.getPhoneText1())) {
                infoPanel
                        .addView(createCardContactItem(
                                context, PhoneUtils.getPhoneIconRes(userInfo2
                                        .getCelphone()), userInfo2.getPhoneText1(),
                                "celphone"));
            }
            if (!TextUtils.isEmpty(userInfo2.getPhoneText2())) {
                infoPanel
                        .addView(createCardContactItem(
                                context, PhoneUtils.getPhoneIconRes(userInfo2
                                        .getCelphone_two()), userInfo2.getPhoneText2(),
                                "celphone"));
            }
            if (!TextUtils.isEmpty(userInfo2.getPhoneText3())) {
                infoPanel
                        .addView(createCardContactItem(
                                context, PhoneUtils.getPhoneIconRes(userInfo2
                                        .getCelphone_three()), userInfo2.getPhoneText3(),
                                "celphone"));
            }
            if (!TextUtils.isEmpty(email)) {
                infoPanel.addView(createCardContactItem(context, R.drawable.icon_card_email,
                        email, "email"));
            }
        }

        // For the current user the message button is replaced by an edit entry and the full top
        // background is forced even when no contact rows were shown.
        if (userInfo2.isSelf()) {

            msgBtn.setVisibility(View.GONE);
            editView.setVisibility(View.VISIBLE);
            topPanel.setBackgroundResource(R.drawable.bg_user_info_card_top);
            editView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The keyboard is hidden before leaving the card, in both the edit and the
                    // message branch.
                    hideSoftInput(context);
                    Intent it = new Intent();
                    it.setClass(context, UserInfoEditActivity.class);
                    context.startActivity(it);

                }
            });
        } else {
            msgBtn.setVisibility(View.VISIBLE);
            editView.setVisibility(View.GONE);

            msgBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    hideSoftInput(context);
                    WhistleUtils.startSingleChat(context,
                            userInfo2.getJid(), userInfo2.getName(), userInfo2.getSex());
                }
            });
        }
    }

    /**
     * Builds one contact row: email rows get a copy button that puts the text on the clipboard;
     * other rows get a call button, shown only when showCallBtn is true, that dials through
     * CallClickListener.
     */
    public static View createContactItem(final Context context, Drawable contactSrc,
                            final String content, final String type, boolean showCallBtn) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.item_user_info_detail_contact, null);
        ImageView tagIcon = (ImageView) v.findViewById(R.id.icon_contact_sign);
        MarqueeView textW = (MarqueeView) v
                .findViewById(R.id.tv_contact_text);
        textW.setText(content);
        ImageView callIcon = (ImageView) v.findViewById(R.id.btn_function);
        tagIcon.setImageDrawable(contactSrc);
        Drawable icon = new IconicsDrawable(context,
                WhistleIconFont.Icon.ico_copy_url)
                .sizeDp(38).color(
                        context.getResources().getColorStateList(
                                R.color.select_btn_default));
        Drawable callable = new IconicsDrawable(context,
                WhistleIconFont.Icon.ico_btn_call)
                .sizeDp(38).color(
                        context.getResources().getColorStateList(
                                R.color.select_btn_default));
        callIcon.setImageDrawable(type.equals("email") ? icon : callable);

        if (type.equals("email")) {
            callIcon.setVisibility(View.VISIBLE);
            callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyToClipboard(context, content);
                    ToastUtils.show("");
                }

            });
        } else {
            callIcon.setVisibility(showCallBtn ? View.VISIBLE : View.GONE);
            // The content may hold two numbers joined by PHONE_NUMBER_SEPARATOR with the second in
            // parentheses: first, separator, (second) splits into first and "second)", and the
            // closing parenthesis is then removed, giving one or two numbers.
            String[] cltStr = content.split(Constants.PHONE_NUMBER_SEPARATOR + "\\(");
            List<String> list = new ArrayList<String>();
            list.add(cltStr[0]);
            if (cltStr.length > 1)
                list.add(cltStr[1].replace(")", ""));
            // One icon per number: landline rows reuse the landline icon, other rows ask
            // PhoneUtils for an icon from the trimmed number.
            List<Integer> listIcon = new ArrayList<Integer>();
            if (type.equals("landline")) {
                listIcon.add(R.drawable.icon_landline);
                if (list.size() > 1)
                    listIcon.add(R.drawable.icon_landline);
            } else {
                listIcon
                        .add(PhoneUtils.getPhoneIconRes(list.get(0).trim()));
                if (list.size() > 1) {
                    listIcon.add(PhoneUtils
                            .getPhoneIconRes(list.get(1).trim()));
                }
            }

            // The cast needs an Activity context for every non-email row.
            callIcon.setOnClickListener(new CallClickListener(list, listIcon,
                    (Activity) context) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                }
            });
        }
        return v;
    }

    /**
     * Same row logic as createContactItem with a resource icon and the card layout; the call
     * button is always hidden here, though its listener is still set.
     */
    private static View createCardContactItem(final Context context, int contactSrc,
                                 final String content, final String type) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.item_personal_info_card_contact, null);
        ImageView tagIcon = (ImageView) v.findViewById(R.id.icon_contact_sign);
        MarqueeView textW = (MarqueeView) v
                .findViewById(R.id.tv_contact_text);
        textW.setText(content);
        ImageView callIcon = (ImageView) v.findViewById(R.id.btn_function);
        tagIcon.setImageResource(contactSrc);
        Drawable icon = new IconicsDrawable(context,
                WhistleIconFont.Icon.ico_copy_url)
                .sizeDp(38).color(
                        context.getResources().getColorStateList(
                                R.color.select_btn_default));
        Drawable callable = new IconicsDrawable(context,
                WhistleIconFont.Icon.ico_btn_call)
                .sizeDp(38).color(
                        context.getResources().getColorStateList(
                                R.color.select_btn_default));
        callIcon.setImageDrawable(type.equals("email") ? icon : callable);

        if (type.equals("email")) {
            callIcon.setVisibility(View.VISIBLE);
            callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyToClipboard(context, content);
                    ToastUtils.show("");
                }

            });
        } else {
            callIcon.setVisibility(View.GONE);
            String[] cltStr = content.split(Constants.PHONE_NUMBER_SEPARATOR + "\\(");
            List<String> list = new ArrayList<String>();
            list.add(cltStr[0]);
            if (cltStr.length > 1)
                list.add(cltStr[1].replace(")", ""));
            List<Integer> listIcon = new ArrayList<Integer>();
            if (type.equals("landline")) {
                listIcon.add(R.drawable.icon_landline);
                if (list.size() > 1)
                    listIcon.add(R.drawable.icon_landline);
            } else {
                listIcon
                        .add(PhoneUtils.getPhoneIconRes(list.get(0).trim()));
                if (list.size() > 1) {
                    listIcon.add(PhoneUtils
                            .getPhoneIconRes(list.get(1).trim()));
                }
            }

            callIcon.setOnClickListener(new CallClickListener(list, listIcon,
                    (Activity) context) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                }
            });
        }
        return v;
    }

    /**
     * With no l_title list the result is the title with commas turned into spaces, e.g. a,b gives
     * "a b", unless l_subject is non-empty, in which case only the subjects are returned. With
     * l_title, every title and then every subject is appended with a leading space: titles T1, T2
     * and subject S give " T1 T2 S".
     */
    public static String getTitleText(UserBean userBean) {
        String position = "";
        String assistantPosition = TextUtils.isEmpty(userBean.getTitle()) ? ""
                : userBean.getTitle().replaceAll(",", " ");
        List<String> titles = userBean.getL_title();
        if (ListUtils.isEmpty(titles)) {
            position = assistantPosition;
            List<String> subjects = userBean.getL_subject();
            if (!ListUtils.isEmpty(subjects)) {
                StringBuilder sb = new StringBuilder();
                for (String subject : subjects) {
                    sb.append(" ").append(subject);
                }
                position = sb.toString();
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (String title : titles) {
                sb.append(" ").append(title);
            }

            List<String> subjects = userBean.getL_subject();
            if (!ListUtils.isEmpty(subjects)) {
                for (String subject : subjects) {
                    sb.append(" ").append(subject);
                }
            }
            position += sb.toString();
        }
        return position;
    }

    public static void openUserDetail(Context ctx, UserBean ub) {
        Intent it = new Intent(ctx, UserDetailInfoActivity.class);
        it.putExtra("user", ub);
        ctx.startActivity(it);
    }

    public static Dialog showCenterDialog(final Context context, int title,
                                 int message, int rightBtnStr, int leftBtnStr, boolean cancelable,
                                 final View.OnClickListener rl, final View.OnClickListener ll) {
        // showmode 0 leaves both buttons in normal weight.
        return showCenterDialogWithMode(context, title, message, rightBtnStr, leftBtnStr,
                cancelable, rl, ll, 0);
    }

    /**
     * showmode 1 为双按钮都加粗 2为左按钮加粗 3 为右按钮加粗
     */
    public static Dialog showCenterDialogWithMode(final Context context, int title,
                                 int message, int rightBtnStr, int leftBtnStr, boolean cancelable,
                                 final View.OnClickListener rl, final View.OnClickListener ll, int showmode) {
        // Resource ids are resolved to strings here, so every one of them must be a valid string
        // id.
        return showCenterDialogText(context,
                context.getString(title),
                context.getString(message),
                context.getString(rightBtnStr),
                context.getString(leftBtnStr),
                cancelable, rl, ll, showmode);
    }


    public static Dialog showCenterDialogText(Context context, String title,
                                 String message, String rightBtnStr, String leftBtnStr,
                                 boolean cancelable, final View.OnClickListener rl,
                                 final View.OnClickListener ll, int showmode) {

        // No tips line for this variant.
        return buildTwoButtonDialog(context, title, message, null, rightBtnStr, leftBtnStr, cancelable, rl, ll, showmode);
    }

    public static Dialog showTipsDialog(Context context, String title,
                                 String message, String tips, String rightBtnStr, String leftBtnStr,
                                 final View.OnClickListener ll) {

        // The tips line is shown, the dialog cannot be cancelled, and the right button only
        // dismisses because its listener is null.
        return buildTwoButtonDialog(context, title, message, tips, rightBtnStr, leftBtnStr, false, null, ll, 0);
    }

    private static Dialog buildTwoButtonDialog(final Context context, String title,
                                               String message, String tips, final String rightBtnStr, final String leftBtnStr,
                                               boolean cancelable, final View.OnClickListener rl,
                                               final View.OnClickListener ll, int showmode) {
        // Shared builder for the two-button dialogs: null title, tips or message hide their views,
        // each button dismisses and then calls its own listener, and the keyboard is hidden once
        // the dialog is up.
        View layout = LayoutInflater.from(context).inflate(
                R.layout.dialog_center_view, null);
        View dialogContent = layout;
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(context).create();
        TextView titleV = (TextView) dialogContent
                .findViewById(R.id.title);
        TextView contentV = (TextView) dialogContent
                .findViewById(R.id.msg);
        TextView tipsV = (TextView) dialogContent.findViewById(R.id.tips);
        Button rightBtn = (Button) dialogContent
                .findViewById(R.id.dialog_btn_right);
        // Any showmode other than 1, 2 or 3, including 0, bolds neither button.
        if (showmode == 1 || showmode == 3) {
            rightBtn.getPaint().setFakeBoldText(true);
        }
        Button leftBtn = (Button) dialogContent
                .findViewById(R.id.dialog_btn_left);
        if (showmode == 1 || showmode == 2) {
            leftBtn.getPaint().setFakeBoldText(true);
        }
        AppLogger.info("AnanUtils", "showCenterDialog 11 "
                + android.os.Build.VERSION.SDK_INT);
        // Below API 11 both buttons get the selector backgrounds explicitly.
        if (11 > android.os.Build.VERSION.SDK_INT) {
            rightBtn.setBackgroundResource(R.drawable.dialog_center_cancel_bg_sel);
            leftBtn.setBackgroundResource(R.drawable.dialog_center_ok_bg_sel);
        }

        if (title != null) {
            titleV.setText(title);
        } else {
            titleV.setVisibility(View.GONE);
        }
        if (tips != null) {
            tipsV.setVisibility(View.VISIBLE);
            tipsV.setText(tips);
        } else {
            tipsV.setVisibility(View.GONE);
        }

        // Without a message the body is hidden and the title gets a bottom margin of 12 density
        // units in pixels, e.g. 36 at density 3; the title's layout params must be LinearLayout
        // ones.
        if (message == null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleV
                    .getLayoutParams();
            lp.bottomMargin = (int) (12 * getDensity(context));
            contentV.setVisibility(View.GONE);
        } else {
            contentV.setText(message);
        }
        rightBtn.setText(rightBtnStr);
        leftBtn.setText(leftBtnStr);

        dialog.setCancelable(cancelable);

        // Each button dismisses first and then calls its listener; a null listener makes the
        // button only dismiss.
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (rl != null) {
                    rl.onClick(v);
                }
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (ll != null) {
                    ll.onClick(v);
                }
            }
        });

        // setContentView comes after show() because AlertDialog installs its own content when it
        // is first shown, which would replace a view set earlier.
        dialog.show();
        hideSoftInput(context);
        dialog.setContentView(dialogContent);

        return dialog;
    }


    public static Dialog showSingleButtonDialog(final Context context, int title,
                                 int message, int btnStr, boolean cancelable,
                                 final View.OnClickListener ol) {
        return showSingleButtonDialogText(context,
                context.getString(title),
                context.getString(message),
                context.getString(btnStr),
                cancelable,
                ol);
    }

    public static Dialog showSingleButtonDialogText(final Context context, String title,
                                 String message, String btnStr, boolean cancelable,
                                 final View.OnClickListener ol) {
        View layout = LayoutInflater.from(context).inflate(
                R.layout.dialog_center_single_btn, null);
        View dialogContent = layout;
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(context).create();
        TextView titleV = (TextView) dialogContent
                .findViewById(R.id.title);
        TextView contentV = (TextView) dialogContent
                .findViewById(R.id.msg);
        Button centerBtn = (Button) dialogContent
                .findViewById(R.id.ok);

        if (title != null) {
            titleV.setText(title);
        } else {
            titleV.setVisibility(View.GONE);
        }
        // Here an empty message also counts as missing, and the title's params must be
        // RelativeLayout ones; a present message scrolls inside its view when too long.
        if (TextUtils.isEmpty(message)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleV
                    .getLayoutParams();
            lp.bottomMargin = (int) (12 * getDensity(context));
            contentV.setVisibility(View.GONE);
        } else {
            contentV.setText(message);
            contentV.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        centerBtn.setText(btnStr);

        dialog.setCancelable(cancelable);

        centerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (ol != null) {
                    ol.onClick(v);
                }
            }
        });
        dialog.show();
        // The width of 240 dp is set on the window attributes after show().
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = UiUtils.dpToPx(context, 240.0F);
        dialog.getWindow().setAttributes(lp);
        hideSoftInput(context);

        dialog.setContentView(dialogContent);

        return dialog;
    }

    public static Dialog showLoadingDialog(Context context, String loadingMsg, Boolean cancelable) {
        // context must be an Activity; for an embedded child activity the dialog is attached to
        // its parent instead.
        Activity activity2 = (Activity) context;
        final LoadingDialog dialog = new LoadingDialog(
                activity2.isChild() ? activity2.getParent() : activity2);
        // No dimming behind the dialog.
        dialog.getWindow().setDimAmount(0);
        dialog.setCancelable(cancelable);
        dialog.show();
        final View loadingView = LayoutInflater.from(context).inflate(
                R.layout.loading_dialog_layout, null);
        // The loading view starts invisible and is revealed 500 ms later only if the dialog is
        // still showing, so loads that finish sooner never show it.
        loadingView.setVisibility(View.INVISIBLE);
        loadingView.findViewById(R.id.loading_panel);
        loadingView.findViewById(R.id.loading_center_panel);
        final TextView loadingText = (TextView) loadingView
                .findViewById(R.id.loading_tv);
        WhistleApplication.getInstance2().getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (dialog.isShowing()) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
        dialog.setContentView(loadingView);
        // Fills the whole window, so the dialog covers the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // A null message clears the text.
        if (loadingMsg != null) {
            loadingText.setText(loadingMsg);
        } else {
            loadingText.setText("");
        }
        return dialog;
    }

    public static void dismissDialog(Dialog dialog) {
        // Null or already hidden dialogs are ignored.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * False once the activity is gone or finishing, so late callbacks leave it alone.
     */
    public static boolean isContextAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Reads the asset as text line by line, ending each line with a newline, so a file without a
     * final newline still gets one; an empty asset gives an empty string and a read error gives
     * null.
     */
    public static String readAsset(Context context, String fileName) {
        AssetManager asserMgr = context.getAssets();
        String data = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    asserMgr.open(fileName)));
            String line = "";
            data = "";
            while ((line = reader.readLine()) != null) {
                data += line + "\n";
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Returns null, after logging, when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0, after logging, when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getMainVersionName(Context context) {
        String versionName = getVersionName(context);
        if (!TextUtils.isEmpty(versionName)) {
            Pattern pattern = Pattern.compile("");
            Matcher matcher = pattern.matcher(versionName);
            if (matcher.find()) {
                String version_main = matcher.group();
                versionName = version_main.substring(0,
                        version_main.length() - 1);
            }
        }
        return versionName;
    }

    /**
     * Package name as reported by PackageManager for this context's own package; null when the
     * lookup fails.
     */
    public static String getPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inflates a tip view, adds it to the ListView's parent, which must be a ViewGroup, and
     * registers it as the empty view, which the ListView then shows and hides. Each call adds
     * another view to the parent.
     */
    public static void setSearchEmptyView(ListView listview) {
        String tip = listview.getContext().getString(
                R.string.empty_no_search_results);
        View empty = LayoutInflater.from(listview.getContext()).inflate(
                R.layout.empty_view_line_layout, null);
        empty.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        empty.setVisibility(View.GONE);
        TextView tv = (TextView) empty.findViewById(R.id.empty_tip);
        tv.setText(tip);
        ViewGroup parent = (ViewGroup) listview.getParent();
        parent.addView(empty);
        listview.setEmptyView(empty);
    }

    /**
     * Same attachment for a caller's view; addView throws if that view already has a parent.
     */
    public static void setEmptyView(ListView listview, View empty) {
        empty.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        empty.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) listview.getParent();
        parent.addView(empty);
        listview.setEmptyView(empty);
    }

    /**
     * Unlike the other path helpers this one creates the images directory when it is missing.
     */
    public static String getImagesPath() {
        String imagePath = "";
        File file = new File(getAppRootPath()
                + File.separator + "images");
        if (!file.exists()) {
            file.mkdirs();
        }
        imagePath = file.getAbsolutePath();
        return imagePath;
    }

    /**
     * Keeps only the part after the last slash as the file name, e.g. a URL ending in /x/pic.png
     * gives pic.png; the images directory is created but not the file.
     */
    public static String getImageFilePath(String url) {
        // 从url里截取文件名
        if (url.contains("/")) {
            url = url.substring(url.lastIndexOf("/") + 1);
        }
        File file = new File(getAppRootPath()
                + File.separator + "images");
        if (!file.exists()) {
            file.mkdirs();
        }
        return getAppRootPath()
                + File.separator + "images" + File.separator + url;
    }

    /**
     * null for an empty url; the download directory is not created.
     */
    public static String getDownloadFilePath(String url) {
        String filePath = null;
        if (!TextUtils.isEmpty(url)) {
            filePath = getAppRootPath()
                    + File.separator + "download";
            String fileName = url;
            if (url.contains("/")) {
                fileName = url.substring(url.lastIndexOf("/") + 1);
            }
            filePath = filePath + File.separator + fileName;
        }
        return filePath;
    }


    // 空实现
    public static void traceThread() {
    }

    public static boolean isSdkAtMost10() {
        return android.os.Build.VERSION.SDK_INT <= 10;
    }

    public static boolean isSdkAtMost11() {
        return android.os.Build.VERSION.SDK_INT <= 11;
    }

    /**
     * Submits one path with several image MIME types and no completion callback.
     */
    public static void scanImageFile(Context context, String imgPath) {
        MediaScannerConnection.scanFile(context, new String[]{imgPath},
                new String[]{"image/png", "image/jpeg", "image/gif",
                        "image/bmp", "image/*"}, null);
    }

    /**
     * Writes a PNG named fileName.png into DCIM/Camera under the storage root, toasts the folder,
     * then asks the media scanner to index it. PNG is lossless, so the quality value of 100 has no
     * effect.
     */
    public static void saveBitmapToCamera(Context context, Bitmap bitmap,
                              String fileName) {
        File appDir = new File(LogPaths.getStorageRoot() + "/DCIM/Camera");
        appDir.mkdirs();

        File file = new File(appDir, fileName + ".png");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            ToastUtils.makeText(
                    context.getString(R.string.image_copy, appDir),
                    0).show();
            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getAbsolutePath()},
                    new String[]{"media/png"}, null);
        } catch (IOException e) {
            // Any IOException, including a failure to open the file, ends in the failure toast.
            ToastUtils.makeText(context, R.string.image_copy_failure, 0).show();
        }

    }

    public static void scanMediaFile(Context context, File file) {
        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()},
                new String[]{"media/*"}, null);
    }


    /**
     * Walks up the parent chain of embedded activities to the top one, which must implement
     * ActivityListener or the cast throws ClassCastException.
     */
    public static ActivityListener getRootActivity(Activity act) {
        AppLogger.debug("AnanUtils", "getRootActivity  enter   act : "
                + act);
        Activity result = act;
        while (result.isChild()) {
            result = result.getParent();
        }
        AppLogger.debug("AnanUtils", "getRootActivity  leave   result : "
                + result);
        return (ActivityListener) result;
    }

    /**
     * Copies in 1 KB chunks, creating missing parent directories of destPath; returns false after
     * logging on an IO failure and true otherwise.
     */
    public static boolean copyFile(File src, String destPath) {
        boolean rst = true;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            File dest = new File(destPath);
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(dest);
            byte[] buff = new byte[1024];
            int len;
            while ((len = fis.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.flush();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            rst = false;
        } catch (IOException e) {
            e.printStackTrace();
            rst = false;
        } finally {
            // The output stream is closed in finally, so a failed copy still releases it.
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return rst;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void deletePath(String filePath) {
        deleteRecursively(new File(filePath));
    }

    /**
     * 递归删除某一路径的所有文件
     */
    private static boolean deleteRecursively(File file) {
        // Children are deleted before their directory, and the first failure returns false at
        // once, leaving the remaining entries and the directory in place.
        boolean rst = false;

        // 判断是目录还是文件，根据标示结果进行删除操作
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files.length == 0) {
                rst = deleteFile(file);
            } else {
                // 循环所有文件
                for (int i = 0; i < files.length; i++) {
                    rst = deleteRecursively(files[i]);
                    if (!rst) {
                        return false;
                    }
                }
                rst = deleteFile(file);
            }
        } else {
            rst = deleteFile(file);
        }
        return rst;
    }

    private static boolean deleteFile(File f) {
        boolean rst = true;
        File to = new File(f.getAbsolutePath() + "");
        if (f.renameTo(to)) {
            rst = to.delete();
        } else {
            rst = f.delete();
        }
        return rst;
    }

    /**
     * Parents get the parent background; everyone else gets girl only for a sex of exactly girl,
     * and boy for any other value, including null. The default set first is always replaced.
     */
    public static int getHeadBgRes(UserBean userInfo) {
        int headImg = R.drawable.custom_head_bg_default;
        if (userInfo.isParent()) {
            headImg = R.drawable.custom_head_bg_parent;
        } else {
            String sex = userInfo.getSex();
            headImg = "girl".equals(sex) ? R.drawable.custom_head_bg_girl
                    : R.drawable.custom_head_bg_boy;

        }
        return headImg;
    }

    public static int getDefaultHeadBgRes() {
        int headImg = R.drawable.custom_head_bg_default;

        return headImg;
    }

    public static int getOrgHeadBgRes() {
        int headImg = R.drawable.custom_head_bg_org;

        return headImg;
    }

    /**
     * 给ListView添加一个16dp高的透明footer
     */
    public static void addFooterSpace(ListView lv, Context ctx) {
        lv.getFooterViewsCount();

        View footer = new View(ctx);
        footer.setBackgroundColor(0x00000000);
        // The footer uses AbsListView.LayoutParams, the type ListView lays its rows out with, and
        // 16 dp converted to pixels for its height.
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(ctx, 16)));
        lv.addFooterView(footer);
    }

    /**
     * Same extras as openAppDetail, plus statistics event 004 with the app's parameters; the
     * listener is a ContinuousClickListener built with 1000.
     */
    public static View.OnClickListener createAppDetailClickListener(final Context ctx, final AppBean app) {
        return new ContinuousClickListener(1000) {

            @Override
            public void onContinuousClick(View v) {
                Intent intent = new Intent(ctx, AppDetailActivity.class);
                intent.putExtra("app_id", app.getApp_id());
                intent.putExtra("app_name", app.getApp_name());
                intent.putExtra("app_is_new", app.isNewApp());
                ctx.startActivity(intent);
                StatisticsUtils.onCountEvent(ctx, "004", StatisticsUtils.buildAppParams(app));
            }
        };
    }

    /**
     * Each constant carries an index, an identity string and a default head drawable. The setters
     * change the shared enum constant, so a change is seen everywhere, including by createByIndex.
     */
    public static enum Identity {
        MALESTUDENT(4, "MALESTUDENT", R.drawable.head_male_student), APP_DEFAULT(38,
                "APP_DEFAULT",
                R.drawable.app_def), SPECIAL(52, "special", R.drawable.icon);

        private int index;
        private String identity;
        private int headSrcId;

        private Identity(int index, String identity, int headSrcId) {
            this.index = index;
            this.identity = identity;
            this.headSrcId = headSrcId;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setIdentity(String identity) {
            this.identity = identity;
        }

        public String getIdentity() {
            return identity;
        }

        public int getHeadSrcId() {
            return headSrcId;
        }

        public void setHeadSrcId(int headSrcId) {
            this.headSrcId = headSrcId;
        }

        /**
         * 通过身份获取默认头像Bitmap
         */
        public static Bitmap getIdetityDefaltHead(Identity identity, Resources res) {
            // Decodes the drawable for the given identity on every call; nothing is cached.
            return BitmapFactory.decodeResource(res, identity.headSrcId);
        }

        /**
         * Linear search on index; an unknown index falls back to MALESTUDENT, e.g. 38 gives
         * APP_DEFAULT and 7 gives MALESTUDENT.
         */
        public static Identity createByIndex(int index) {
            Identity[] all = Identity.values();
            for (Identity identity : all) {
                if (identity.index == index) {
                    return identity;
                }
            }
            return MALESTUDENT;
        }
    }

    /**
     * Builds the share link as the cloud config's API server followed by params= and a Base64
     * encoding of a JSON object with the message id, domain, app version, package name and the
     * main server's URL authority. Without a cloud config the server prefix is empty and a new
     * CloudConfig supplies the domain.
     */
    public static String getNoticeShareUrl(String msgId) {
        CloudConfig cloudConfig = WhistleApplication.getInstance2().cloudConfig;
        String apiServer = "";
        if (null != cloudConfig) {
            if (!TextUtils.isEmpty(cloudConfig.getApi_server())) {
                apiServer = cloudConfig.getApi_server();
            }
        }

        JSONObject jo = new JSONObject();
        JsonHelper.putObject(jo, "msgId", (Object) msgId);
        CloudConfig config = null != cloudConfig ? cloudConfig : new CloudConfig();
        JsonHelper.putObject(jo, "domain", (Object) config.getDomain());
        JsonHelper.putObject(jo, "version", (Object) WhistleUtils.getVersionName(WhistleApplication.getInstance2()));
        JsonHelper.putObject(jo, "package_name", (Object) WhistleUtils.getPackageName(WhistleApplication.getInstance2()));
        try {
            // A malformed main server URL only leaves serverIP out of the JSON.
            JsonHelper.putObject(jo, "serverIP", (Object) new URL(config.getUrl_main_server()).getAuthority());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // URL_SAFE swaps + and / for - and _, so the encoded text can go into the query as it is;
        // NO_WRAP keeps it on one line.
        String str = apiServer + "params=" + Base64.encodeToString(jo.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        AppLogger.debug("WhistleUtils", "notice share url ---" + str);
        return str;
    }

    public static void share(Context context, String title,
                               String titleUrl, String text, String imagePath,
                               String site, final PlatformActionListener listener, final String platform) {
        // Without an installed client for platform, listener.onCancel(null, 0) is called and
        // nothing is shown, so listener must not be null.
        if (!isPlatformClientInstalled(context, platform)) {
            listener.onCancel(null, 0);
            return;
        }
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(title);
        oks.setTitleUrl(titleUrl);
        oks.setText(text);
        // A null imagePath falls back to the default icon file, which is created on first use.
        if (imagePath != null) {
            oks.setImagePath(imagePath);
        } else {
            oks.setImagePath(getDefaultShareIconPath());
        }
        // site goes in as the comment parameter, while the site parameter itself gets the app
        // name.
        oks.params.put("comment", site);
        oks.setUrl(titleUrl);
        String appname = context.getString(R.string.app_name);
        oks.params.put("site", appname);
        oks.params.put("siteUrl", "");

        oks.setTheme(OnekeyShareTheme.CLASSIC);

        oks.setCallback(listener);
        // A null platform leaves the choice of platform to OnekeyShare.
        if (platform != null) {
            oks.setPlatform(platform);
        }

        oks.show(context);
    }

    /**
     * 返回默认分享图标的文件路径，不存在时先生成
     */
    public static String getDefaultShareIconPath() {
        // The icon file in the temp folder is generated from share_default_icon only when absent
        // and reused afterwards; an IOException returns null.
        String filePath = null;
        try {
            filePath = getTempPath() + File.separator + "tempIconV5.png";
            File file = new File(filePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
                Bitmap default_icon = BitmapFactory.decodeResource(WhistleApplication.getInstance2().getResources(), R.drawable.share_default_icon);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                default_icon.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            filePath = null;
        }
        return filePath;
    }

    /**
     * Maps each known platform name to the package names of its clients; any other name, including
     * null, counts as installed. QQ accepts either of two packages and QZone any of three.
     */
    public static boolean isPlatformClientInstalled(Context context, String platform) {
        boolean hasInstalled = false;
        if ("Wechat".equals(platform)) {
            hasInstalled = isAppInstalled(context, "" + "com.tencent.mm");
        } else if ("WechatMoments".equals(platform)) {
            hasInstalled = isAppInstalled(context, "" + "com.tencent.mm");
        } else if ("QQ".equals(platform)) {
            hasInstalled = isAppInstalled(context, "" + "com.tencent.mobileqq") || isAppInstalled(context, "" + "com.tencent" +
                    ".minihd.qq");
        } else if ("QZone".equals(platform)) {
            hasInstalled = isAppInstalled(context, "" + "com.qzone") || isAppInstalled(context, "" + "com.tencent" +
                    ".mobileqq") || isAppInstalled(context, "" + "com.tencent.minihd.qq");
        } else {
            hasInstalled = true;
        }
        if (!hasInstalled) {
            // The toast is posted to the main handler, so this check may run on any thread.
            WhistleApplication.getInstance2().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.makeText("", 0).show();
                }
            });
        }
        return hasInstalled;
    }

    /**
     * Scans the full list of installed applications for an exact package name match.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        List<ApplicationInfo> packages;
        PackageManager pManager;
        pManager = context.getPackageManager();
        packages = pManager.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packagename)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Fetches the ids the server wants resent for bizAppId and replays them. Notice-type ids from
     * msg_id, app_msg_id and sys_msg_id run through one requestNoticeMsgInfo chain whose end calls
     * listener.onLoaded; conversation ids run through requestConverMsgInfo separately, and
     * onLoaded does not wait for them.
     */
    public static void resendMsgInfo(final String bizAppId, final OnCloudConfigLoadedListener listener) {
        final SyncState syncState = SyncState.getInstance();

        // An empty bizAppId skips the request; with a listener the sync state is marked offline
        // and onLoaded fires at once, without one nothing changes.
        if (TextUtils.isEmpty(bizAppId)) {
            if (listener != null) {
                syncState.netWorkStatus = false;
                syncState.syncState = "";
                listener.onLoaded();
            }
            return;
        }

        WhistleHttpApi.getInstance().resendMsgInfo(bizAppId, WhistleApplication.getInstance2().pushToken, new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                DataObject dataObject = (DataObject) response.data;
                // netWorkStatus reflects only whether the resend query succeeded.
                syncState.netWorkStatus = dataObject.isOk();
                final HttpCallback httpCallback = new HttpCallback() {

                    @Override
                    public void onResponse(HttpResponse2 response) {
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }
                };
                if (dataObject.isOk()) {
                    ResendMsgInfoResultBean resendMsgInfo = (ResendMsgInfoResultBean) dataObject
                            .getData();
                    AppLogger.debug("", "reSendMsgInfo   msgId:" + resendMsgInfo.getMsg_id());
                    List<String> needResendMsgIds = new ArrayList<>();
                    boolean gotConverMsgIds = false;
                    if (!resendMsgInfo.getMsg_id().isEmpty()) {
                        needResendMsgIds.addAll(resendMsgInfo.getMsg_id());
                    }

                    if (!resendMsgInfo.getApp_msg_id().isEmpty()) {
                        needResendMsgIds.addAll(resendMsgInfo.getApp_msg_id());
                    }

                    // sys_msg_id is checked through ListUtils, which also accepts null, while the
                    // other id lists are called directly and must be non-null.
                    if (!ListUtils.isEmpty(resendMsgInfo.getSys_msg_id())) {
                        needResendMsgIds.addAll(resendMsgInfo.getSys_msg_id());
                    }

                    if (!resendMsgInfo.getConver_msg_id().isEmpty()) {
                        gotConverMsgIds = true;
                    }

                    //如果需要重新同步的消息列表里面有内容，再满足条件才调用
                    if (!needResendMsgIds.isEmpty()) {
                        // The chain removes ids from the list it walks, so it gets a copy and
                        // needResendMsgIds stays intact.
                        List<String> copyList = new ArrayList<>(needResendMsgIds);
                        WhistleUtils.requestNoticeMsgInfo(copyList, httpCallback);
                    } else {
                        // With nothing to fetch the listener is told at once, receiving this
                        // resend response.
                        httpCallback.onResponse(response);
                    }

                    //如果有会话消息需要同步，则重新同步会话消息
                    if (gotConverMsgIds) {
                        // The conversation chain walks the bean's own list, removing ids from it
                        // as it goes.
                        WhistleUtils.requestConverMsgInfo(resendMsgInfo.getConver_msg_id());
                    }
                } else {
                    // A failed query still ends in listener.onLoaded.
                    httpCallback.onResponse(response);
                }
            }
        });
    }

    /**
     * Inserts _postfix before the last dot: a/b.png with x gives a/b_x.png, and a name without a
     * dot gets it at the end. The last dot may sit in a directory name: d.v/f gives d_x.v/f.
     */
    public static String appendPostfix(String oldFilePath, String postfix) {
        int lastIndex = oldFilePath.lastIndexOf(".");
        String newFilePath = "";
        if (lastIndex == -1) {
            newFilePath = oldFilePath + "_" + postfix;
        } else {
            newFilePath = oldFilePath.substring(0, lastIndex) + "_" + postfix + oldFilePath.substring(lastIndex);
        }
        return newFilePath;
    }

    /**
     * Returns the part from the last slash on, keeping the slash: dir/file.txt gives /file.txt,
     * while a last segment without a dot gets .temp, so dir/file and dir.d/file both give
     * /file.temp.
     */
    public static String getTempFileName(String filePath) {
        int lastIndex = filePath.lastIndexOf(".");
        int lastLashIndex = filePath.lastIndexOf("/");
        if (lastLashIndex >= lastIndex) {
            filePath = filePath.substring(lastLashIndex);
            filePath += ".temp";
        } else {
            filePath = filePath.substring(lastLashIndex);
        }
        return filePath;
    }

    /**
     * A null user is ignored; otherwise the user is cached under its user id.
     */
    public static void cacheUser(UserBean user) {
        if (null != user) {
            WhistleApplication.getInstance2().noticeManagerRef.cacheUserInfo(user.getUser_id(), user);
        }
    }

    /**
     * Cached under the app id.
     */
    public static void cacheApp(AppBean app) {
        WhistleApplication.getInstance2().noticeManagerRef.saveAppInfo(app.getApp_id(), app);
    }

    /**
     * A plain-text clip labelled info replaces the current primary clip.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("info", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Masks the middle four digits of each run of eleven digits: 12345678901 becomes 123****8901;
     * strings with no such run come back unchanged.
     */
    public static String maskPhone(String cellPhone) {
        return cellPhone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * Null or empty text gives an empty string. Texts of eight characters or fewer are returned
     * whole; longer ones keep only their first six characters, to which the literal on that line
     * is appended.
     */
    public static String shortenText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String subStr = "";
        if (text.length() > 8) {
            subStr = text.substring(0, 6) + "";
        } else {
            subStr = text;
        }
        return subStr;
    }

    /**
     * Reads the CONFIG_DOMAIN string from the application's manifest meta-data.
     */
    public static String getConfigDomain(Context context) {
        String configDomain = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            configDomain = appInfo.metaData.getString("CONFIG_DOMAIN");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return configDomain;
    }

    /**
     * Looks at the top running task and turns the application's debug mode off when that task
     * holds a single activity.
     */
    public static void resetIfLastActivity(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo info = manager
                .getRunningTasks(1).get(0);
        if (1 == info.numActivities)
        {
            WhistleApplication.getInstance2().setDebugMode(false);
        }
    }

    public static Uri getFileUri(Context context, String filePath) {
        return getUriForFile(context, new File(filePath));
    }

    /**
     * From Android N a content URI from FileProvider with authority packageName.provider is used,
     * since handing file URIs to other apps throws there; the manifest must declare a provider
     * with that authority. Older versions get a plain file URI.
     */
    public static Uri getUriForFile(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } else {
            uri = Uri.parse("file://" + file.getAbsolutePath());
        }
        return uri;
    }

    /**
     * 维护Application中的一些状态变量
     */
    public static void updateRunState(int currentBottomTab, String errorMsg) {
        // runState is always overwritten, while lastError only changes when errorMsg is non-empty,
        // so the previous error is kept otherwise.
        WhistleApplication.getInstance2().runState = currentBottomTab;
        if (!TextUtils.isEmpty(errorMsg)) {
            WhistleApplication.getInstance2().lastError = errorMsg;
        }
    }

    /**
     * Keeps the SMS template rules of the user's authority: a flag of 1 fixes the template text.
     */
    public static void setLoginInfo(int smsTemplateFlag, String smsTemplate) {
        WhistleApplication application = WhistleApplication.getInstance2();
        application.smsTemplateFlag = smsTemplateFlag;
        application.smsTemplate = smsTemplate;
    }

    /**
     * Whether the user guide was already shown. The first call, on the first launch, answers false
     * and records the guide as shown.
     */
    public static boolean isAlwaysEnabled() {
        boolean shown = GuidePrefs.getBoolean("is_show_user_guide", false);
        if (!shown) {
            GuidePrefs.putBoolean("is_show_user_guide", true);
        }
        return shown;
    }

    /**
     * Copies the current user's verify and skey onto the incoming bean before it replaces the
     * current user, so those values survive an update from a bean that lacks them. The incoming
     * bean itself is modified.
     */
    public static void updateCurrentUser(UserBean userInfo2) {
        WhistleApplication application = WhistleApplication.getInstance2();
        UserBean curUser = application.getCurrentUser();
        userInfo2.setVerify(curUser.getVerify());
        userInfo2.setSkey(curUser.getSkey());
        application.updateUserInfo(userInfo2);
        BroadcastUtils.sendBroadcast("");
    }


    public static void clearCookies(Context context) {
        // CookieSyncManager.createInstance must run before getInstance, which otherwise throws
        // IllegalStateException; sync then pushes the cookie removal to storage.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
}
