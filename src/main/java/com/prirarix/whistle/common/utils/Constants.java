/*
 * Holds shared app constants: string keys, a category-to-label table, SMS and notice view states
 * with numeric codes, index-aligned reminder option arrays and a minute-precision date format.
 */
package com.prirarix.whistle.common.utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class Constants {
    
    // 不可见的占位字符
    public static final String placeholder  = "\u2061";

    /**
     * Between a phone number and the short number that may follow it in brackets, e.g.
     * "13800000000 (6123)".
     */
    public static final String PHONE_NUMBER_SEPARATOR = " ";
    public static String rawKey             = "raw";
    public static String ssoKey             = "sso";
    public static String userKey            = "user";
    public static String succeedKey         = "succeed";
    public static String typeKey            = "type";
    public static String authedKey          = "authed";
    public static String resultKey          = "result";
    public static String domainKey          = "domain";
    public static String whistleIdKey       = "whistleId";
    public static String stuNumKey          = "stuNum";
    public static String reasonKey          = "reason";


    
    /**
     * Maps a category key such as "study" to its Chinese display label; the static block below
     * fills it once with seven entries, including "all".
     */
    public static final Map<String, String> categoryNames = new HashMap<>();
    static {
        categoryNames.put("all", "全部");
        categoryNames.put("study", "学习类");
        categoryNames.put("life", "生活类");
        categoryNames.put("social", "社交类");
        categoryNames.put("fun", "娱乐类");
        categoryNames.put("office", "工作类");
        categoryNames.put("other", "其他");
    }


    /**
     * Each state pairs a numeric type code with the Chinese text shown for it; getState turns a
     * stored code back into a state.
     */
    public static enum SMSViewState{
        DEFAULT(0, "没有短信的通知"),//默认状态

        UNSENT(1, "点击取消"),

        SENDING(2, "短信发送中..."),

        SENT(3, "查看短信发送失败名单"),

        SMS_CANCEL(4, "短信被撤销"),

        NOTICE_SENDING(5, "通知发送中...");

        int type;
        String text;

        SMSViewState(int t, String s){
            type = t;
            text = s;
        }

        public final int getType(){ return type; }

        public final String getText(){
            return text;
        }

        /**
         * Linear search over the six states; any code outside 0–5, e.g. 9, falls back to DEFAULT
         * instead of failing.
         */
        public static SMSViewState getState(int type){
            for (SMSViewState s : SMSViewState.values()) {
                if (s.getType() == type)
                    return s;
            }
            return DEFAULT;
        }
    };

    /**
     * Index-aligned with remindHours: label i goes with hours i, e.g. index 2 "2小时后" is 2 hours,
     * and the last, custom, option maps to 0.
     */
    public final static String[] remindTimeOptions = new String[]{"半小时后", "1小时后", "2小时后", "4小时后", "24小时后", "自定义"};
    public final static double[] remindHours = new double[]{0.5,1,2,4,24,0};

    /**
     * The pattern gives minute precision on a 24-hour clock.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
}
