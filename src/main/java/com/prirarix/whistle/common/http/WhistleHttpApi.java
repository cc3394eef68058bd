/*
 * Wraps the app's server endpoints behind one shared instance. Each public method packs its
 * arguments into a string map and picks a Gson Type for the DataObject envelope it expects. It
 * then hands an HttpResponse2 holding the request id, path, map, callback, type and HTTP method to
 * HttpDispatcher.dispatch. Many methods first wrap the caller's HttpCallback in one that rewrites
 * or stores the parsed data before passing the same response on. getSchoolCloudConfig chains
 * through getSystemConfig, whose first successful response is kept in a static field.
 */
package com.prirarix.whistle.common.http;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.AppPVBean;
import com.prirarix.whistle.common.entity.AuthorityListBean;
import com.prirarix.whistle.common.entity.CardListResultBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.entity.GetAllFavoriteResultBean;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;
import com.prirarix.whistle.common.entity.GetAppCommentListResultBean;
import com.prirarix.whistle.common.entity.GetMessageInfoResult;
import com.prirarix.whistle.common.entity.GetSchoolCloudConfigResultBean;
import com.prirarix.whistle.common.entity.GiftHomeBean;
import com.prirarix.whistle.common.entity.MsgReadState;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.ReceiverBean;
import com.prirarix.whistle.common.entity.ResendMsgInfoResultBean;
import com.prirarix.whistle.common.entity.ScoreList;
import com.prirarix.whistle.common.entity.UpdateInfo;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.entity.UserLoginResult;
import com.prirarix.whistle.common.entity.WxServiceBean;
import com.prirarix.whistle.common.http.HttpRequest.HttpMethod;
import com.prirarix.whistle.common.manager.GroupListManager;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.whistle.common.utils.OSUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WhistleHttpApi {
    private static final String TAG = WhistleHttpApi.class.getSimpleName();
    /**
     * Lazily created singleton; both getInstance overloads fill it under the class lock, so the
     * first caller decides which application object app holds.
     */
    private static WhistleHttpApi instance;
    /**
     * The application object that request helpers read shared state from, such as managers,
     * ticket, cloud config and database helper; it is public and not final.
     */
    public WhistleApplication app;

    /**
     * Private so instances come only from getInstance; the cast assumes the application context is
     * a WhistleApplication and throws ClassCastException otherwise.
     */
    private WhistleHttpApi(Context context) {
        app = (WhistleApplication) context.getApplicationContext();
    }

    /**
     * Returns the shared instance, creating it from the given context's application context on
     * first use; later calls ignore the context argument.
     */
    public static synchronized WhistleHttpApi getInstance(Context context) {
        if (instance == null) {
            instance = new WhistleHttpApi(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * This variant takes no context and relies on WhistleApplication.getInstance2() to supply one
     * when the instance is first created.
     */
    public static synchronized WhistleHttpApi getInstance() {
        if (instance == null) {
            instance = new WhistleHttpApi(WhistleApplication.getInstance2());
        }
        return instance;
    }

    /**
     * 获取组织机构
     */
    public final void getOrgInfo(String parent, HttpCallback l) {
        // Delegates with an empty auth type, so auth_type goes out as an empty value unless parent
        // is -1.
        getOrgInfoByAuthType(parent, "", l);
    }

    /**
     * Loads one level of the organisation tree under parent; the reply is parsed as
     * DataObject<OrgTreeBean> and passed straight to l.
     */
    public final void getOrgInfoByAuthType(String parent, String authType, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("parent_id", parent);
        // The root request with parent -1 carries no auth_type key at all. Every other parent
        // sends it, even when it is empty. parent must be non-null, or equals throws.
        if (!parent.equals("-1")) {
            map.put("auth_type", authType);
        }

        // The empty anonymous subclass captures the full generic type, so Gson builds
        // DataObject<OrgTreeBean> rather than a raw map; the same pattern recurs below.
        Type type = new TypeToken<DataObject<OrgTreeBean>>() {
        }.getType();
        HttpResponse2 req = new HttpResponse2(100001, "m=orginfo&a=getOrgInfo", map, l, type, HttpMethod.GET);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 发送消息
     */
    public final void sendNotice(String send_uid, String msgTitle, String content, String title, String real_send_time,
                                 String isSendFlag, String recvAuthUserList, String receiverJson,
                                 String isAuthoritative, String isReceive, String receipt_opt, String fiter_str, HttpCallback l) {
        // Forwards every argument unchanged and adds an empty sms_content.
        sendNoticeMessage(send_uid, msgTitle, content, title, real_send_time, isSendFlag, recvAuthUserList, receiverJson, isAuthoritative, isReceive, receipt_opt, fiter_str, "", l);
    }

    /**
     * Posts a new notice. On success it normalises each returned NoticeBean, stores it in the
     * local sent-notice table, broadcasts it, and records the receivers as recent. Only after all
     * of that does it call callback.
     */
    public final void sendNoticeMessage(final String send_uid, final String msgTitle, final String content, final String title, String real_send_time,
                                        String isSendFlag, String recvAuthUserList, String receiverJson,
                                        String isAuthoritative, String isReceive, String receipt_opt, String fiter_str, String sms_content, final HttpCallback callback) {
        // Wrapper callback: on failure it passes the response straight on and skips all local
        // bookkeeping, including the statistics event.
        HttpCallback l = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                DataObject<GetMessageInfoResult> result = (DataObject<GetMessageInfoResult>) response.data;
                if (!result.isOk()) {
                    callback.onResponse(response);
                    return;
                }
                // The send event is counted for statistics only after the server accepted the
                // notice.
                StatisticsUtils.onCountEvent(app, "008", StatisticsUtils.buildDomainParams());
                List<NoticeBean> noticeList = result.getData().getMsg_info();
                for (NoticeBean bean : noticeList) {
                    // Server times arrive in seconds and are scaled to milliseconds, e.g. 1500
                    // becomes 1500000. recv_time is the local clock when the reply was handled.
                    bean.setSend_time(bean.getSend_time() * 1000);
                    bean.setCreate_time(bean.getCreate_time() * 1000);
                    bean.setRecv_time(System.currentTimeMillis());
                    // The title is decoded only when present, but msg_content and receipt_opt_json
                    // are decoded unconditionally, so the server must return them non-null.
                    if (!TextUtils.isEmpty(bean.getTitle())) {
                        bean.setTitle(URLDecoder.decode(bean.getTitle()));
                    }

                    bean.setMsg_content(URLDecoder.decode(bean.getMsg_content()));
                    bean.setReceipt_opt_json(URLDecoder.decode(bean.getReceipt_opt_json()));
                    // The request's isSendFlag is written into every bean; Integer.parseInt throws
                    // NumberFormatException unless it is a plain integer string.
                    bean.setIsSendFlag(Integer.parseInt(isSendFlag));
                    NoticeDbManager noticeManager = app.noticeManagerRef;
                    // Row for the sent-notice table. is_read and is_cancel start at 0, the send
                    // time is stored under real_send_time, and the send flag is stored under
                    // schedule_flag.
                    ContentValues values = new ContentValues();
                    values.put("msg_content", bean.getMsg_content());
                    values.put("title", bean.getTitle());
                    values.put("create_time", bean.getCreate_time());
                    values.put("real_send_time", bean.getSend_time());
                    values.put("msg_type", bean.getMsg_type());
                    values.put("send_uid", bean.getSend_uid());
                    values.put("msg_id", bean.getMsg_id());
                    values.put("is_read", 0);
                    values.put("recv_time", bean.getRecv_time());
                    values.put("is_cancel", 0);
                    values.put("schedule_flag", bean.getIsSendFlag());
                    values.put("is_receipt", bean.getIs_receipt());
                    values.put("receipt_opt", bean.getReceipt_opt_json());
                    values.put("is_official", bean.getIs_authoritative());
                    // For each bean the row is inserted first and the broadcast follows, with the
                    // bean itself as the payload.
                    noticeManager.dbHelper.insertMySend(values);
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.send_new_notice", bean);

                }

                //保存最近发送人
                ReceiverBean inboxBean = WhistleUtils.gson.fromJson(receiverJson, ReceiverBean.class);
                // receiverJson is parsed as one ReceiverBean and saved as a recent receiver once
                // per send, after the loop; the caller's callback runs last.
                app.userDataManagerRef.addRecentReceiver(inboxBean);
                callback.onResponse(response);

            }
        };
        // Request parameters: content travels as msg_content, real_send_time as send_time, and
        // isReceive as is_receipt.
        HashMap<String, String> map = new HashMap<>();
        map.put("", send_uid);
        map.put("msg_content", content);
        map.put("title", title);
        map.put("msgTitle", msgTitle);
        map.put("send_time", real_send_time);
        map.put("isSendFlag", isSendFlag);
        map.put("is_receipt", isReceive);
        map.put("fiter_str", fiter_str);
        map.put("type", "notice");
        map.put("recv_auth_user_list", recvAuthUserList);
        map.put("is_authoritative", isAuthoritative);
        map.put("receipt_opt_json", receipt_opt);
        map.put("sms_content", sms_content);

        // sms_url_flag carries the application's ticket value.
        map.put("sms_url_flag", app.ticket);
        // customized is sent only when the cloud configuration has been loaded; the + "" converts
        // its value to text.
        if (app.cloudConfig != null) {
            map.put("customized", app.cloudConfig.getCustomized() + "");
        }

        Type type = new TypeToken<DataObject<GetMessageInfoResult>>() {
        }.getType();
        // Dispatched as POST with the wrapper callback, not the caller's.
        HttpDispatcher.dispatch(new HttpResponse2(300000, "m=authority&a=sendAuthMsgInfo", map, l, type, HttpMethod.POST));

    }

    /**
     * 获取单条通知信息
     */
    public final void getMsgInfo(String uid, final String msgId, final HttpCallback l) {
        // Wrapper that converts send_time and create_time from seconds to milliseconds and stamps
        // recv_time before l sees the response; failed responses pass through unchanged.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                DataObject<GetMessageInfoResult> result = (DataObject<GetMessageInfoResult>) response.data;
                if (result.isOk()) {
                    List<NoticeBean> noticeList = result.getData().getMsg_info();
                    for (NoticeBean bean : noticeList) {
                        bean.setSend_time(bean.getSend_time() * 1000);
                        bean.setCreate_time(bean.getCreate_time() * 1000);
                        bean.setRecv_time(System.currentTimeMillis());
                    }
                }
                l.onResponse(response);
            }
        };
        HashMap<String, String> map = new HashMap<>();
        map.put("", uid);
        map.put("msg_id", msgId);

        Type type = new TypeToken<DataObject<GetMessageInfoResult>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(300001, "m=orginfo&a=getMsgInfo", map, callback, type, HttpMethod.GET));
    }

    /**
     * 设备注册
     */
    public final void setClientId(String student_number, String userId, String extraId, HttpCallback l) {
        // userId is sent as client_id and extraId as client_id_ex, together with the ROM type that
        // OSUtils reports for this device.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("student_number", student_number);
        map.put("client_id", userId);
        map.put("client_id_ex", extraId);
        map.put("os_type", OSUtils.getRomType(app));

        Type type = new TypeToken<DataObject<String>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100002, "m=user&a=setClientId", map, l, type, HttpMethod.GET));
    }

    /**
     * 找回密码：校验学号
     */
    public final void checkStudentNumber(HttpCallback l, String student_number) {
        HashMap<String, String> map = new HashMap<>();
        map.put("student_number", student_number);

        // The named TypeToken subclass gives the same DataObject<CheckStudentNumberBean> type that
        // an anonymous token would.
        Type type = new CheckStudentNumberTypeToken54().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100078, "m=user&a=checkStudentNumber", map, l, type, HttpMethod.GET));
    }

    /**
     * 找回密码：校验卡号和手机号，通过后向该手机发送验证码
     */
    public final void checkCardStudentNumber(HttpCallback l, String student_number, String phone, String card_number) {
        HashMap<String, String> map = new HashMap<>();
        map.put("student_number", student_number);
        map.put("phone", phone);
        map.put("card_number", card_number);

        // Only the envelope is typed, and the payload stays a generic Object.
        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100079, "m=user&a=checkCardStudentNumber", map, l, type, HttpMethod.GET));
    }

    /**
     * 找回密码：向手机发送验证码
     */
    public final void sendPhoneVerifyCode(HttpCallback l, String student_number, String phone) {
        HashMap<String, String> map = new HashMap<>();
        map.put("student_number", student_number);
        map.put("phone", phone);

        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100080, "m=user&a=sendPhoneVerifyCode", map, l, type, HttpMethod.GET));
    }

    /**
     * 找回密码：校验验证码并设置新密码
     */
    public final void checkVerifyCodeAndSavePassword(HttpCallback l, String student_number, String code, String password) {
        HashMap<String, String> map = new HashMap<>();
        map.put("student_number", student_number);
        map.put("code", code);
        map.put("password", password);

        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        // Unlike the two previous recovery steps, this one is sent as POST and carries the new
        // password.
        HttpDispatcher.dispatch(new HttpResponse2(100081, "m=user&a=checkVerifyCodeAndSavePassword", map, l, type, HttpMethod.POST));
    }

    /**
     * Uses the text before the first underscore as the user id, e.g. abc_2 gives abc, and a value
     * without an underscore is used whole. With no callback the result only reaches the user
     * cache, and a null aid does nothing.
     */
    public final void getUserInfoByAid(String aid) {
        if (aid != null) {
            String[] parts = aid.split("_");
            getUserInfo(parts[0], null);
        }
    }

    /**
     * Fetches another user's profile and caches its my_info user via WhistleUtils.cacheUser on
     * success; l may be null.
     */
    public final void getUserInfo(String otherAid, final HttpCallback l) {
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                DataObject<UserLoginResult> result = (DataObject<UserLoginResult>) response.data;
                if (result.isOk()) {
                    UserBean user = result.getData().getMy_info();
                    WhistleUtils.cacheUser(user);
                }
                if (l != null) {
                    l.onResponse(response);
                }
            }
        };
        HashMap<String, String> map = new HashMap<>();
        map.put("otheraid", otherAid);

        Type type = new TypeToken<DataObject<UserLoginResult>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100004, "m=orginfo&a=getUserInfo",
                map, callback, type, HttpMethod.GET));
    }

    /**
     * 更新用户信息
     *
     * @param keyValuePair key-value形式的参数
     */
    public final void setUserInfo(Map<String, String> keyValuePair, final HttpCallback l) {
        // The whole map is serialised into one JSON string and sent as the single param field,
        // e.g. a map {a=1} is sent as param={"a":"1"}.
        JSONObject jsonObject = new JSONObject(keyValuePair);
        HashMap<String, String> map = new HashMap<>();
        map.put("param", jsonObject.toString());

        Type type = new TypeToken<DataObject<String>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100005, "m=orginfo&a=setUserInfo",
                map, l, type, HttpMethod.POST));
    }

    /**
     * 获取应用详情
     */
    public final void getAppDetail(String appId, String replyId, final HttpCallback l) {
        // Caches the returned AppBean before notifying l. The local variable app shadows the field
        // of the same name inside this callback.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                DataObject<AppBean> result = (DataObject<AppBean>) response.data;
                if (result.isOk()) {
                    AppBean app = result.getData();
                    WhistleUtils.cacheApp(app);
                }
                if (l != null) {
                    l.onResponse(response);
                }
            }
        };
        HashMap<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("from_reply", replyId);

        Type type = new TypeToken<DataObject<AppBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400002, "m=app&a=detail",
                map, callback, type, HttpMethod.GET));
    }

    /**
     * 我的应用列表
     */
    public final void getFavoriteList(int limit, HttpCallback l) {
        // begin_time is the stored close time, or the current time in seconds when none is saved.
        // offset is fixed at 0, so only the first limit items are requested.
        long beginTime = PreferenceUtils.getLong("sp_key_main_recommend_state_close_time", System.currentTimeMillis() / 1000);

        HashMap<String, String> map = new HashMap<>();
        map.put("offset", "0");
        map.put("limit", String.valueOf(limit));
        map.put("begin_time", String.valueOf(beginTime));

        Type type = new TypeToken<DataObject<GetAllFavoriteResultBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400005, "m=collection&a=list",
                map, l, type, HttpMethod.GET));
    }

    /**
     * Pages one app's comments by the caller's offset and limit.
     */
    public final void getAppCommentList(String appId, int offset, int limit, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("offset", String.valueOf(offset));
        map.put("limit", String.valueOf(limit));
        map.put("app_id", appId);

        Type type = new TypeToken<DataObject<GetAppCommentListResultBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400007, "m=comment&a=list",
                map, l, type, HttpMethod.GET));
    }

    /**
     * 搜索应用
     */
    public final void searchSchoolApp(String name, String list_type, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("list_type", list_type);

        Type type = new TypeToken<DataObject<GetAllSchoolAppResultBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400006, "m=app&a=search",
                map, l, type, HttpMethod.GET));
    }

    /**
     * 获取自定义组列表
     */
    public final void getCustomGroupList(final HttpCallback l) {
        // On success, replaces the group manager's list with the server's groups and notifies
        // listeners. A null group list leaves the held groups untouched, and l is called in every
        // case.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                DataObject<CustomOrgListBean> result = (DataObject<CustomOrgListBean>) response.data;
                if (result.isOk()) {
                    List<CustomOrgListBean.GroupInfo> list = result.getData().getGroup_info();
                    if (list != null) {
                        GroupListManager groupManager = app.groupManagerRef;
                        // clear followed by addAll keeps the same list object, so any holder of
                        // groupManager.groups sees the new contents.
                        groupManager.groups.clear();
                        groupManager.groups.addAll(list);
                        groupManager.notifyGroupListChanged();
                    }
                }
                l.onResponse(response);
            }
        };
        HashMap<String, String> map = new HashMap<>();
        Type type = new TypeToken<DataObject<CustomOrgListBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100008, "m=orginfo&a=getCustomGroupList",
                map, callback, type, HttpMethod.GET));
    }

    /**
     * 重新获取消息信息
     */
    public final void resendMsgInfo(String client_id, String client_id_ex, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();

        // Sends both client ids along with the Wi-Fi IP address, the access point BSSID and the
        // ROM type.
        map.put("client_id", client_id);
        map.put("ip_addr", NetworkUtils.getWifiIpAddress());
        map.put("ap_bssid", NetworkUtils.getWifiBssid());
        map.put("client_id_ex", client_id_ex);
        map.put("os_type", OSUtils.getRomType(app));
        // On EMUI devices, rom_version joins the EMUI API level and the ID version code with a
        // double underscore, e.g. 21 and 3 give 21__3.
        if (OSUtils.ROM_TYPE.EMUI.getName().equals(OSUtils.getRomType(app))) {
            map.put("rom_version", OSUtils.getEmuiApiLevel(app) + "__" + OSUtils.getHuaweiIdVersionCode(app));
        }
        Type type = new TypeToken<DataObject<ResendMsgInfoResultBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100013, "m=orginfo&a=reSendMsgInfo", map, l, type, HttpMethod.GET));
    }

    /**
     * Lazily filled from the bundled config asset; while it stays null or empty, each call reads
     * the asset again.
     */
    private String configInfoUrl = null;

    /**
     * @return 获取配置信息的url
     */
    private String getConfigUrl() {
        // Reads newwhistle_config.json and keeps its conf_info_url; a JSONException is only
        // printed and leaves the value unset.
        if (TextUtils.isEmpty(configInfoUrl)) {
            String configString = WhistleUtils.readAsset(app, "newwhistle_config.json");
            try {
                JSONObject object = new JSONObject(configString);
                configInfoUrl = JsonHelper.getString(object, "conf_info_url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return configInfoUrl;
    }

    /**
     * Cached ENVIRONMENT value from the application's manifest meta-data, read again while it is
     * null or empty.
     */
    private String environment = null;

    /**
     * 获取环境名称
     */
    private String getEnvironment() {
        if (TextUtils.isEmpty(environment)) {
            PackageManager pm = app.getPackageManager();
            try {
                // GET_META_DATA is required for appInfo.metaData to be filled;
                // NameNotFoundException is only printed.
                ApplicationInfo appInfo = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                environment = bundle.getString("ENVIRONMENT");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return environment;
    }

    /**
     * Static cache of the first successful system-config response, shared by every instance and
     * never cleared in this class.
     */
    private static HttpResponse2 cachedSystemConfig = null;

    /**
     * 获取系统配置
     */
    public final void getSystemConfig(final HttpCallback l) {
        // A cache hit answers at once on the calling thread without sending any request.
        if (cachedSystemConfig != null) {
            l.onResponse(cachedSystemConfig);
            return;
        }

        // Only successful responses are cached, so a failed lookup is tried again on the next
        // call; l receives every response either way.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                DataObject<String> result = (DataObject<String>) response.data;
                if (result.isOk()) {
                    cachedSystemConfig = response;
                }
                l.onResponse(response);
            }
        };

        HashMap<String, String> map = new HashMap<>();
        map.put("device", "android");
        map.put("version", WhistleUtils.getVersionName(this.app));

        Type type = new TypeToken<DataObject<String>>() {
        }.getType();
        // The URL concatenates the asset's conf_info_url, the database helper's conf-info query
        // and the environment name. The last argument is false here, while the school-level
        // requests pass true.
        HttpResponse2 req = new HttpResponse2(110001, getConfigUrl() + app.databaseHelperRef.getConfInfoQuery() + getEnvironment(),
                map, callback, type, HttpMethod.GET, false);
        HttpDispatcher.dispatch(req);
    }


    private String cachedSchoolUrl = null;

    /**
     * 获取学校云配置
     */
    public final void getSchoolCloudConfig(final String schoolId, final HttpCallback l) {
        // Two-step lookup: the system config's data is a server address, and the school-info
        // request goes to that server. A failure at the first step reaches l directly.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                DataObject<String> result = (DataObject<String>) response.data;
                if (!result.isOk()) {
                    l.onResponse(response);
                    return;
                }

                // getData() must be non-null; trim removes surrounding whitespace before the
                // scheme check.
                String serverUrl = (result.getData()).trim();
                if (!serverUrl.contains("://")) {
                    serverUrl = "https://" + serverUrl;
                }

                HashMap<String, String> map = new HashMap<>();
                map.put("domain", schoolId);
                map.put("device", "android");
                map.put("version", WhistleUtils.getVersionName(app));

                Type type = new TypeToken<DataObject<GetSchoolCloudConfigResultBean>>() {
                }.getType();
                // l is passed to this second request, so the caller gets the school-info response
                // rather than the system-config one.
                HttpResponse2 req = new HttpResponse2(100015, serverUrl + app.databaseHelperRef.getConfInfoPath() + "&a=getSchoolInfo", map, l, type, HttpMethod.GET, true);
                HttpDispatcher.dispatch(req);
            }
        };

        // Starts the chain; when the system config is already cached, the second request is
        // dispatched immediately.
        getSystemConfig(callback);
    }


    /**
     * 检查应用更新
     */
    public final void checkUpdate(final HttpCallback l) {
        // App version and device type are always sent; the user id, identity and verify code are
        // added only when the current user is not the default user object.
        HashMap<String, String> map = new HashMap<>();
        map.put("app_version", WhistleUtils.getVersionName(app));
        map.put("device_type", "android");
        //用户aid没有获取情况下不传用户信息
        if (WhistleApplication.getInstance2().getCurrentUser() != UserBean.getDefaultUser()) {
            map.put("", WhistleApplication.getInstance2().getCurrentUser().getUser_id());
            map.put("identity", WhistleApplication.getInstance2().getCurrentUser().getIdentity());
            map.put("verify", WhistleApplication.getInstance2().getVerifyCode());

        }
        // school is always sent and reads cloudConfig without a null check, so this call needs the
        // cloud config to be loaded first.
        map.put("school", WhistleApplication.getInstance2().cloudConfig.getDomain());

        Type type = new TypeToken<DataObject<UpdateInfo>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400112, "m=user&a=userVersionOpt",
                map, l, type, HttpMethod.GET, true));
    }

    /**
     * 设置已读状态
     *
     * @param msgId 需要设置的通知id
     * @param l     回调
     */
    public final void setMsgReadState(final String msgId, HttpCallback l) {
        // Wrapper that writes the returned read count into both the received and the sent notice
        // tables for msgId. If the response, its data or l is null, it returns silently without
        // calling back.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                if (response == null || response.data == null || l == null) {
                    return;
                }
                DataObject<Integer> result = (DataObject<Integer>) response.data;
                if (result.isOk()) {
                    NoticeDbManager noticeManager = app.noticeManagerRef;
                    // Unboxing the Integer payload requires getData() to be non-null.
                    int count = result.getData();
                    ContentValues values = new ContentValues();
                    values.put("read_count", count);
                    noticeManager.dbHelper.updateNotice(msgId, values);
                    noticeManager.dbHelper.updateMySend(msgId, values);
                }

                // Once the null guard passes, this is reached for both success and failure.
                l.onResponse(response);
            }
        };

        HashMap<String, String> map = new HashMap<>();
        map.put("msg_id", msgId);

        Type type = new TypeToken<DataObject<Integer>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100016, "m=orginfo&a=setMsgReadState", map, callback, type, HttpMethod.GET));
    }

    /**
     * 提交回执
     *
     * @param aid          回执人
     * @param msgId        通知id
     * @param receiptState 回执状态
     * @param receiptOpt   选中的回执选项
     * @param receiptInfo  回执附言
     */
    public final void setMsgReceiptState(String aid, String msgId, String receiptState, String receiptOpt, String receiptInfo, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("aid", aid);
        map.put("msg_id", msgId);
        map.put("receipt_state", receiptState);
        map.put("receipt_opt", receiptOpt);
        map.put("receipt_opt_info", receiptInfo);

        // The reply is parsed as a list of ReceiptBean through ReceiptListTypeToken7.
        Type type = new ReceiptListTypeToken7().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100017, "m=orginfo&a=setMsgReceiptState", map, l, type, HttpMethod.GET));
    }

    /**
     * 上报应用的pv
     *
     * @param aid      请求用户aid
     * @param fromType 入口类型
     * @param appId    应用id
     * @param l        回调
     */
    public final void setAppPV(String aid, int fromType, final String appId, final HttpCallback l) {
        // l is notified first. The handling afterwards only sends broadcasts and never changes
        // what l received.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 resp) {

                if (l != null) {
                    l.onResponse(resp);
                }

                // Stops when there is no data, the call failed or the payload is empty; in that
                // branch a status of 60082 also fires the two broadcasts.
                if (resp.data == null || !((DataObject<AppPVBean>) resp.data).isOk() || ((DataObject<AppPVBean>) resp.data).getData() == null) {
                    // 应用被禁用时广播通知
                    if (resp.data != null && ((DataObject<AppPVBean>) resp.data).getStatus() == 60082) {
                        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_app_disable", appId);
                        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed_4_main");
                    }
                    return;
                }

                AppPVBean bean = ((DataObject<AppPVBean>) resp.data).getData();

                // 信任名单拒绝
                if (bean.needShowAlert()) {
                    Bundle extras = new Bundle();
                    extras.putString("appId", appId);
                    extras.putString("notice", bean.getNotice());
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_show_ip_reject_alert", extras);
                }
            }
        };

        HashMap<String, String> map = new HashMap<>();
        map.put("", aid);
        map.put("type", String.valueOf(fromType));
        map.put("app_id", appId);
        // Device details are collected by StatisticClient into a separate map and sent as one JSON
        // string under optfun.
        HashMap<String, String> optfun = new HashMap<>();
        StatisticClient.fillDeviceInfo(optfun);
        String optfunStr = WhistleUtils.gson.toJson(optfun);
        map.put("optfun", optfunStr);

        Type type = new TypeToken<DataObject<AppPVBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100019, "m=app&a=setAppPV", map, callback, type, HttpMethod.GET));
    }

    /**
     * 获取积分流水
     *
     * @param type   积分类别
     * @param offset 偏移量
     * @param l      回调
     */
    public final void getScoreList(final String type, int offset, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("offset", String.valueOf(offset));
        // The page size is fixed at 45, and offset chooses the page.
        map.put("limit", "45");

        Type tp = new TypeToken<DataObject<ScoreList>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100057, "m=gift&a=getScoreList", map, l, tp, HttpMethod.GET));
    }

    /**
     * 获取积分
     *
     * @param l 回调
     */
    public final void getScore(HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();

        Type type = new TypeToken<DataObject<GiftHomeBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100059, "m=gift&a=getScore", map, l, type, HttpMethod.GET));
    }


    /**
     * 未成功发送短信列表
     *
     * @param msg_id    消息id
     * @param offset    偏移量
     * @param callback2 回调
     */
    public final void getFailSMSList(String msg_id, int offset, HttpCallback callback2) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msg_id", msg_id);
        map.put("offset", String.valueOf(offset));
        // The page size is fixed at 15 rows, and the reply is parsed as MsgReadState.
        map.put("limit", "15");

        Type type = new TypeToken<DataObject<MsgReadState>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100060, "m=notice&a=getFailSMSList", map, callback2, type, HttpMethod.GET));
    }

    /**
     * 取消未发出的短信
     */
    public final void cancelSMSSend(String msg_id, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msg_id", msg_id);

        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(100062, "m=notice&a=cancelSMSSend", map, l, type, HttpMethod.GET));
    }

    /**
     * 已读人员列表
     */
    public final void countReadPeople(String msg_id, int offset, int limit, HttpCallback l) {
        // The read and receipted lists parse through MsgReadStateTypeToken82, the unread and
        // unreceipted lists through MsgReadStateTypeToken86, and all four resolve to
        // DataObject<MsgReadState>.
        HashMap<String, String> map = new HashMap<>();
        map.put("msg_id", msg_id);
        map.put("offset", String.valueOf(offset));
        map.put("limit", String.valueOf(limit));

        Type type = new MsgReadStateTypeToken82().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100063, "m=notice&a=countReadPeople", map, l, type, HttpMethod.GET));
    }

    /**
     * 未读人员列表
     */
    public final void countUnreadPeople(String msg_id, int offset, int limit, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msg_id", msg_id);
        map.put("offset", String.valueOf(offset));
        map.put("limit", String.valueOf(limit));

        Type type = new MsgReadStateTypeToken86().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100064, "m=notice&a=countUnreadPeople", map, l, type, HttpMethod.GET));
    }

    /**
     * 已回执人员列表
     */
    public final void countMsgReceiptEdState(String msg_id, int offset, int limit, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msg_id", msg_id);
        map.put("offset", String.valueOf(offset));
        map.put("limit", String.valueOf(limit));

        Type type = new MsgReadStateTypeToken82().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100049, "m=receipt&a=countMsgReceiptEdState", map, l, type, HttpMethod.GET));
    }

    /**
     * 未回执人员列表
     */
    public final void countMsgUnReceiptState(String msg_id, int offset, int limit, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msg_id", msg_id);
        map.put("offset", String.valueOf(offset));
        map.put("limit", String.valueOf(limit));

        Type type = new MsgReadStateTypeToken86().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100050, "m=receipt&a=countMsgUnReceiptState", map, l, type, HttpMethod.GET));
    }

    /**
     * 获取im用户信息
     *
     * @param aid_List 用户id列表
     * @param response 回调
     */
    public final void getImUserInfo(String aid_List, HttpCallback response) {
        // aid_List is passed through as one string under recv_user_list, and the reply is parsed
        // as an OrgTreeBean.
        HashMap<String, String> map = new HashMap<>();
        map.put("recv_user_list", aid_List);
        Type type = new TypeToken<DataObject<OrgTreeBean>>() {
        }.getType();
        HttpResponse2 req = new HttpResponse2(100032, "m=imInfo&a=getUserInfo", map, response, type, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }

    public final void getUsrAuthority(int type, HttpCallback response) {
        HashMap<String, String> map = new HashMap<>();
        // The int type is sent as text, and the reply is an AuthorityListBean.
        map.put("type", String.valueOf(type));
        Type tp = new TypeToken<DataObject<AuthorityListBean>>() {
        }.getType();
        HttpResponse2 req = new HttpResponse2(100033, "m=authority&a=getUsrAuthority", map, response, tp, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 某项权限下可发送的范围
     */
    public final void getUsrAuthorityList(String authority_id, HttpCallback response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("authority_id", authority_id);
        // OrgTreeTypeToken97 resolves to the same DataObject<OrgTreeBean> as the anonymous tokens
        // in the neighbouring methods.
        Type type = new OrgTreeTypeToken97().getType();
        HttpResponse2 req = new HttpResponse2(100034, "m=authority&a=getUsrAuthorityList", map, response, type, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 权限范围内某部门的下级
     */
    public final void getAuthorityOrgInfo(String parent_id, String recv_user_lable, int type, HttpCallback response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("parent_id", parent_id);
        map.put("recv_user_lable", recv_user_lable);
        map.put("type", String.valueOf(type));
        Type tp = new TypeToken<DataObject<OrgTreeBean>>() {
        }.getType();
        HttpResponse2 req = new HttpResponse2(100037, "m=authority&a=getAuthorityOrgInfo", map, response, tp, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 发送通知时可用的筛选条件
     */
    public final void getFilters(HttpCallback response) {
        HashMap<String, String> map = new HashMap<>();
        // Sends no parameters, and the filters come back as a list of SelectFilterBean.
        Type type = new SelectFilterTypeToken8().getType();
        HttpResponse2 req = new HttpResponse2(100040, "m=authority&a=getFilters", map, response, type, HttpMethod.GET);
        HttpDispatcher.dispatch(req);
    }

    public final void setCustomAuthorityGroupInfo(String group_name, String group_num, HttpCallback response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("group_name", group_name);
        map.put("group_num", group_num);
        // The saved group comes back as a single GroupInfo.
        Type type = new TypeToken<DataObject<CustomOrgListBean.GroupInfo>>() {
        }.getType();
        HttpResponse2 req = new HttpResponse2(100036, "m=authority&a=setCustomAuthorityGroupInfo", map, response, type, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 自定义组 分页查询接口
     *
     * @param response 回调
     */
    public final void getAuthCustomGroupInfoLimit(String group_id, int limit, HttpCallback response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("group_id", group_id);
        // Always starts at offset 0, so only the first limit members are fetched.
        map.put("offset", 0 + "");
        map.put("limit", limit + "");
        Type type = new TypeToken<DataObject<OrgTreeBean>>() {
        }.getType();
        HttpResponse2 req = new HttpResponse2(100039, "m=authority&a=getAuthCustomGroupInfoLimit", map, response, type, HttpMethod.GET);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 自定义组的创建修改删除
     *
     * @param response 回调
     */
    public final void optCustomAuthorityGroupInfo(String group_id, String group_name, String group_num, int opt_type, final HttpCallback response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("group_id", group_id);
        map.put("group_name", group_name);
        map.put("group_num", group_num);
        map.put("type", opt_type + "");
        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        // On success the group list is refetched whatever opt_type was, and response is called in
        // every case; response.data must hold a DataObject.
        final HttpCallback callback2 = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 resp) {
                DataObject<Object> result = (DataObject<Object>) resp.data;
                if (result.isOk()) {
                    app.groupManagerRef.fetchGroupList();
                }

                response.onResponse(resp);
            }
        };

        HttpResponse2 req = new HttpResponse2(100038, "m=authority&a=optCustomAuthorityGroupInfo", map, callback2, type, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }

    public final void getClassInfo(String identity, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("identity", identity);
        Type type = new TypeToken<DataObject<OrgTreeBean>>() {
        }.getType();
        HttpResponse2 req = new HttpResponse2(100045, "m=kidsclass&a=getClassInfo", map, l, type, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }

    public final void getClassMembers(String org_id, String identity, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("org_id", org_id);
        map.put("identity", identity);
        Type type = new ClassMemberListTypeToken6().getType();
        HttpResponse2 req = new HttpResponse2(100046, "m=kidsclass&a=getClassMembers", map, l, type, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }

    /**************************** 我的卡片 ***********************************/

    /**
     * 我的卡片列表
     */
    public final void collectCard(HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();

        // A POST with an empty parameter map; the card list comes back as CardListResultBean.
        Type type = new TypeToken<DataObject<CardListResultBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400042, "m=app&a=collectCard",
                map, l, type, HttpMethod.POST));
    }

    /**
     * 添加卡片
     */
    public final void addCard(String appId, int order, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        // The caller's order is sent under sort as text.
        map.put("sort", String.valueOf(order));

        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400044, "m=app&a=addCard",
                map, l, type, HttpMethod.POST));
    }

    /**
     * 删除卡片
     */
    public final void delCard(String appId, HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("app_id", appId);

        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400045, "m=app&a=delCard",
                map, l, type, HttpMethod.POST));
    }

    public final void getQRCode(final HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        // The reply is parsed as a WxServiceBean.
        Type type = new TypeToken<DataObject<WxServiceBean>>() {
        }.getType();
        HttpResponse2 req = new HttpResponse2(400020, "m=confInfo&a=getQRCode", map, l, type, HttpMethod.GET);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 解除微信服务号绑定
     */
    public final void unbindService(final HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        Type type = new UnbindServiceTypeToken().getType();
        HttpResponse2 req = new HttpResponse2(400021, "m=confInfo&a=unbindService", map, l, type, HttpMethod.GET);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 取得绑定微信服务号用的验证码
     *
     * @param authCode 当前显示的验证码
     */
    public final void useAuthCode(String authCode, final HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("auth_code", authCode);
        // AuthCodeTypeToken types the reply as DataObject<AuthCodeBean>.
        Type type = new AuthCodeTypeToken().getType();
        HttpResponse2 req = new HttpResponse2(400022, "m=confInfo&a=useAuthCode", map, l, type, HttpMethod.GET);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 校园卡二维码：取得当前用户的限时短串
     */
    public final void getTimeLimitedStr(final HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        // The reply is typed as DataObject<QRCodeBean>, using the bean from the my_card module.
        Type type = new QRCodeTypeToken107().getType();
        HttpResponse2 req = new HttpResponse2(100042, "m=QRCode&a=getTimeLimitedStr", map, l, type, HttpMethod.GET);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 扫码登录网页：查询二维码状态
     */
    public final void getScanStatus(String student_number, String qrcode, final HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("student_number", student_number);
        map.put("qrcode", qrcode);
        // Only the envelope is typed, and the payload stays a generic Object.
        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        HttpResponse2 req = new HttpResponse2(400019, "m=QRCode&a=getScanStatus", map, l, type, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }

    /**
     * 扫码登录网页：确认登录(login)或取消(cancel)
     */
    public final void setWebScanStatus(String student_number, String qrcode, String type, final HttpCallback l) {
        HashMap<String, String> map = new HashMap<>();
        map.put("student_number", student_number);
        map.put("qrcode", qrcode);
        map.put("type", type);
        // type is the caller's action string, and the Gson type comes from SetWebScanStatusType,
        // which is DataObject<Object>.
        Type tp = new SetWebScanStatusType().getType();
        HttpResponse2 req = new HttpResponse2(400023, "m=QRCode&a=setWebScanStatus", map, l, tp, HttpMethod.POST);
        HttpDispatcher.dispatch(req);
    }
}
