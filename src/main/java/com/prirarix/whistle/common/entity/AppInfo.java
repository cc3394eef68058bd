/*
 * Turns one app entry from a JSON object into public fields, and keeps the source object in
 * allMsgJson so that toJSONObject can write icon, is_new and iscollection back into it and return
 * it. Nested objects become Developer, Score, Icon and CustomInfo, and string codes map to AppType
 * and AppStatus. CREATOR lets generic JSON code build instances through the JsonCreator interface.
 * Two instances are equal when their appCode values match.
 */
package com.prirarix.whistle.common.entity;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.prirarix.baselib.util.JsonConvertible;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app相关的
 *
 */
public class AppInfo implements JsonConvertible{
    
    /**
     * Factory for code that builds objects through JsonCreator; it only delegates to the JSON
     * constructor.
     */
    public static final JsonCreator<AppInfo> CREATOR = new JsonCreator<AppInfo>() {
        @Override
        public AppInfo createFromJsonObject(JSONObject json) {
            return new AppInfo(json);
        }
    };
    
    public static int iconRes = R.drawable.app_center_normal;
    private static final AppInfo appCenter = new AppInfo();

    public Bitmap appCenterBmp = null;

    public String appName;
    public String appCode;
    public String appId;
    public String url;
    public AppType type;
    public String category;
    public String platform;
    public boolean isWhistle;
    public boolean recommend;
    public String describe;
    
    public String icon;
    public String recommendIcon;
    public int modifyTime;
    public Icon originalIconInfo;
    
    public Developer developer;
    public Score score;
    public String popularity;

    public List<String> screenShot; //应用截图
    public String openWith; //打开数据，可根据type值转换成各种对象
    public String browser; //浏览器版本
    
    public CustomInfo customInfo;
    
    public boolean isCollection;
    public boolean isSupport;
    public boolean isSchoolOffical = false;
    public boolean isSso = false;

    public AppStatus appStatus = AppStatus.OPENING;
    public boolean isNew = false;

    /**
     * Only the JSON constructor sets this, so an instance made with the no-argument constructor
     * has no source object behind it.
     */
    public JSONObject allMsgJson = null;

    public AppInfo() {
    }
    
    /**
     * Keys that are missing fall back to JsonHelper defaults. The integer flags count only the
     * value 1 as true, so 0, any other number, or a missing key (default 0) gives false.
     */
    public AppInfo(JSONObject allMsgJson) {
        
        AppLogger.info("AppInfo", "AppInfo " + allMsgJson);
        
        this.allMsgJson = allMsgJson;
        
        appName = JsonHelper.getString(allMsgJson, "app_name");
        appCode = JsonHelper.getString(allMsgJson, "app_code");
        appId = JsonHelper.getString(allMsgJson, "app_id");
        
        url = JsonHelper.getString(allMsgJson, "url");
        // type stays null when the "type" string matches no AppType value.
        type = AppType.getByValue(JsonHelper.getString(allMsgJson, "type"));
        category = JsonHelper.getString(allMsgJson, "category");
        platform = JsonHelper.getString(allMsgJson, "platform");
        recommend = JsonHelper.getInt(allMsgJson, "recommend", 0) == 1;
        isWhistle = JsonHelper.getInt(allMsgJson, "iswhistle", 0) == 1;
        describe = JsonHelper.getString(allMsgJson, "describe");
        
        icon = JsonHelper.getString(allMsgJson, "icon");
        try {
            // If parsing throws, an empty list is used instead. The null check below also covers a
            // null result.
            screenShot = JsonHelper.getObjectList(allMsgJson, "screenshot", String.class);
        } catch (Exception e) {
            e.printStackTrace();
            screenShot = new ArrayList<String>();
        }
        if (screenShot != null) {
            // Null or empty entries are removed through the iterator itself, because removing from
            // the list inside a for-each loop would throw ConcurrentModificationException.
            Iterator<String> it = screenShot.iterator();
            while (it.hasNext()) {
                String value = it.next();
                if (TextUtils.isEmpty(value)) {
                    it.remove();
                }
            }
        }
        recommendIcon = JsonHelper.getString(allMsgJson, "recommend_icon");
        isCollection = JsonHelper.getInt(allMsgJson, "iscollection", 0) == 1;
        openWith = JsonHelper.getString(allMsgJson, "open_with");
        // Only websso and proxy apps have open_with parsed as a JSON string with a browser field.
        // If that string is not valid JSON, the exception is printed and browser stays null.
        if ((type == AppType.WEBSSO) || (type == AppType.PROXY)) {
            try {
                JSONObject jsonObj = new JSONObject(openWith);
                browser = JsonHelper.getString(jsonObj, "browser");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        modifyTime = JsonHelper.getInt(allMsgJson, "modify_time", 0);

        // A missing status keeps the OPENING default, and an unknown string also becomes OPENING
        // through AppStatus.create.
        String status = JsonHelper.getString(allMsgJson, "status");
        if (status != null) {
            appStatus = AppStatus.create(status);
        }

        // "icon" is read twice: as a string above and as an object here. originalIconInfo is set
        // only when icon is an object with an "android" member.
        JSONObject iconJson = JsonHelper.getJSONObject(allMsgJson, "icon");
        JSONObject iconInfo = JsonHelper.getJSONObject(iconJson, "android");
        if (iconInfo != null) {
            originalIconInfo = new Icon(iconInfo);
        }
        
        JSONObject developerInfo = JsonHelper.getJSONObject(allMsgJson, "developer");
        if (developerInfo != null) {
            developer = new Developer(developerInfo);
        }
        
        JSONObject scoreObj = JsonHelper.getJSONObject(allMsgJson, "score");
        if(scoreObj != null) {
            score = new Score(scoreObj);
        }
        popularity = JsonHelper.getString(allMsgJson, "popularity");
        
        JSONObject customObj = JsonHelper.getJSONObject(allMsgJson, "custom_info");
        if(customObj != null) {
            customInfo = new CustomInfo(customObj);
        }
        
        //处理menu
        JSONObject menuJSON = JsonHelper.getJSONObject(allMsgJson,"menu");
        String menuStr = JsonHelper.getString(allMsgJson,"menu");
        if(menuJSON==null && !TextUtils.isEmpty(menuStr)){
        	try {
				menuJSON = new JSONObject(menuStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        AppLogger.info("AppInfo","menuJson = " + menuJSON);
        			
        // is_new is read as a boolean, unlike the other flags, which are 0/1 integers.
        isNew = JsonHelper.getBoolean(allMsgJson, "is_new", false);
        isSupport = JsonHelper.getInt(allMsgJson, "issupport", 0) == 1;
        isSchoolOffical =  JsonHelper.getInt(allMsgJson, "is_school_official", 0) == 1;
        isSso = JsonHelper.getInt(allMsgJson, "is_sso", 0) == 1;
    }
    
    
    /**
     * Writes the current icon, isNew and isCollection into allMsgJson and returns that same
     * object, so the JSON passed to the constructor is changed in place.
     */
    @Override
    public JSONObject toJSONObject() {
        JsonHelper.putString(allMsgJson, "icon", icon);
        JsonHelper.putObject(allMsgJson, "is_new", isNew);
        JsonHelper.putInt(allMsgJson, "iscollection", isCollection ? 1 : 0);
        return allMsgJson;
    }
    
    // App类型
    public enum AppType {
        WEBSSO("websso"),      // 校内网址
        PROXY("proxy"),      // 校外网址
        NATIVE_APP("native"),  // 本地应用
        LIGHT_APP("lightapp"),  // 轻应用
        APP_CENTER("app_center"); // app_center

        private AppType(String value) {
            this.value = value;
        }

        public String value;

        /**
         * Returns null for an unknown or null value, because no constant's value equals it.
         */
        public static AppType getByValue(String value) {
            for (AppType item : AppType.values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
    
    
    public static class Developer {
        /**
         * orgnization is filled from the "organization" key.
         */
        public String jid, name, orgnization;
        
        public Developer(JSONObject json) {
            jid = JsonHelper.getString(json, "jid");
            name = JsonHelper.getString(json, "name");
            // The JSON key is spelled "organization", while the field is named orgnization.
            orgnization = JsonHelper.getString(json, "organization");
        }
    }
    
    public static class Score {
        public int total;
        public int times;
        public int average;
        
        public Score(JSONObject json) {
            total = JsonHelper.getInt(json, "total", 0);
            times = JsonHelper.getInt(json, "times", 0);
            average = JsonHelper.getInt(json, "average", 0);
        }
    }
    
    public static class Icon {
        public String large, middle, small;
        
        public Icon(JSONObject json) {
            large = JsonHelper.getString(json, "large");
            middle = JsonHelper.getString(json, "middle");
            small = JsonHelper.getString(json, "small");
        }
    }
    
    public static class CustomInfo {
        public String identifier, packageName, version;
        public int packageSize;
        
        public CustomInfo(JSONObject json) {
            identifier = JsonHelper.getString(json, "identifier");
            packageName = JsonHelper.getString(json, "package_name");
            version = JsonHelper.getString(json, "version");
            packageSize = JsonHelper.getInt(json, "packagesize", 0);
        }
    }
    
    public static enum AppStatus {
        DELETE("delete"),
        DEVELOP("develop"),
        TESTING("testing"),
        OPENING("opening"),
        RECOMEND("recommend");
        
        AppStatus(String name) {
            this.name = name;
        }
        
        /**
         * The constructor body runs after this initializer, so each constant keeps the name passed
         * to it.
         */
        String name = "opening";
        
        /**
         * Compares against each constant's name. Unknown or null names fall back to OPENING, not
         * to null.
         */
        public static AppStatus create(String name) {
            for (AppStatus status : AppStatus.values()) {
                if (status.name.equals(name)) {
                    return status;
                }
            }
            return OPENING;
        }
    }



    @Override
    public boolean equals(Object o) {
        // Equality is by appCode only; a null appCode on the argument gives false. hashCode is
        // not overridden, so hash collections will not treat equal apps as duplicates.
        if (o != null && o instanceof AppInfo) {
            return ((AppInfo) o).appCode != null && ((AppInfo) o).appCode.equals(appCode);
        }
        return false;
    }
}
