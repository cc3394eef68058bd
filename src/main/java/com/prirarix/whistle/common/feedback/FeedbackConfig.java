/*
 * Supplies fixed settings for the feedback system, such as the server name, query paths, version
 * strings and feature flags that each return a constant, and opens the feedback screen.
 * openFeedbackWithUserInfo first checks the network. It then builds a hidden_info object, either
 * from the selected school's cloud config when the current user is the default logged-out user, or
 * from the logged-in user's contact fields. It passes that object to FeedbackAPI as extra info and
 * opens the feedback activity.
 */
package com.prirarix.whistle.common.feedback;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.db.DbSchema;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;

import org.json.JSONObject;

/**
 * 反馈系统的配置
 */
public class FeedbackConfig {
    private static final String TAG = FeedbackConfig.class.getSimpleName();
    /**
     * config配置项 provider
     */
    protected DbSchema configProvider;
    
    public static String getLatestVersion() {
    	return "5.10.0";
	}
    
    public static String getMinVersion() {
		return "5.9.6";
	}

    /** 默认不提供配置 */
    public DbSchema getConfigProvider() {
        return null;
    }

    /** 反馈ServerName */
    public String getServerName() {
        return "new_Whistle";
    }

    /** 反馈参数confInfo */
    public String getConfInfoQuery() {
        return "?m=confInfo&a=";
    }

    /** 反馈系统confInfo Url */
    public String getConfInfoPath() {
        return "/whistlenew/index.php?m=confInfo";
    }

    public static String getKeyName() {
        return "whistlekey";
    }

    /** 搜索部门、用户的Query */
    public static String getOrgSearchQuery() {
        return "m=orginfo&a=searchUsrOrOrgInfo";
    }

    public static boolean isFeedbackEnabled() {
    	return true;
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static boolean isLegacyMode() {
        return false;
    }

    public static boolean isCustomHost() {
        return false;
    }

    public boolean isSecureChannel() {
        return false;
    }

    public static boolean isOfflineMode() {
        return false;
    }

    public static boolean isLogUploadEnabled() {
        return false;
    }

    public static boolean isCrashReportEnabled() {
        return false;
    }

    /**
     * 打开反馈页面，并附带当前用户或已选学校的信息
     * @param mContext 上下文
     */
    public static void openFeedbackWithUserInfo(Context mContext) {
        // With no network the method returns before FeedbackAPI is touched, so no feedback page
        // opens.
        if (!WhistleUtils.checkNetworkWithToast(mContext)) {
            return;
        }
        JSONObject json = new JSONObject();
        // The logged-out state is detected by identity with the default user instance, not by
        // equals.
        if (WhistleApplication.getInstance2().getCurrentUser() == UserBean.getDefaultUser()) {
            // 表示未登录
            if (WhistleApplication.getInstance2().cloudConfig != null) {
                CloudConfig cloudConfig = WhistleApplication.getInstance2().cloudConfig;
                String name = cloudConfig.getName();
                String domain = cloudConfig.getDomain();

                // 表示已填写学校信息
                JSONObject hiddenObj = new JSONObject();
                if (!TextUtils.isEmpty(name)){
                    JsonHelper.putString(hiddenObj, "schoolName", name);
                }
                if (!TextUtils.isEmpty(domain)){
                    JsonHelper.putString(hiddenObj, "domain", domain);
                }

                // hidden_info is attached only if at least one key was added. For example, an
                // empty name with domain "x" gives {"hidden_info":{"domain":"x"}}.
                if (hiddenObj.keys().hasNext()) {
                    JsonHelper.putObject(json, "hidden_info", hiddenObj);
                }
            }
        } else {
            // 表示已登录
            UserBean userBean = WhistleApplication.getInstance2().getCurrentUser();
            String name = userBean.getName();
            String email = userBean.getEmail();
            String phone = userBean.getCelphone();
            String jid = userBean.getJid();
            String landline = userBean.getLandline();

            JSONObject hiddenObj = new JSONObject();
            if (!TextUtils.isEmpty(name)) {
                JsonHelper.putString(hiddenObj, "name", name);
            }
            if (!TextUtils.isEmpty(email)) {
                JsonHelper.putString(hiddenObj, "email", email);
            }
            if (!TextUtils.isEmpty(phone)) {
                JsonHelper.putString(hiddenObj, "phone", phone);
            }
            if (!TextUtils.isEmpty(jid)) {
                JsonHelper.putString(hiddenObj, "jid", jid);
            }
            if (!TextUtils.isEmpty(landline)) {
                JsonHelper.putString(hiddenObj, "landline", landline);
            }
            // For a logged-in user, the domain comes from the application's current school rather
            // than from the cloud config.
            String domain = WhistleApplication.getInstance2().getSchool();
            if(!TextUtils.isEmpty(domain)){
                JsonHelper.putString(hiddenObj, "domain", domain);
            }

            // As in the logged-out branch, an empty hidden object is left out.
            if (hiddenObj.keys().hasNext()) {
                JsonHelper.putObject(json, "hidden_info", hiddenObj);
            }
        }
        
        AppLogger.debug(TAG, "set hidden info :" + json.toString());
        // The extra info is set before the activity opens, so the page gets the data collected in
        // this call.
        FeedbackAPI.setAppExtInfo(json);
        FeedbackAPI.openFeedbackActivity();
    }
    
    /** 固定的版本号 */
    public String getVersionName() {
    	// The three constants join to "5.3.0", which is independent of getLatestVersion and
    	// getMinVersion.
    	return "5" + ".3" + ".0";
    }
}
