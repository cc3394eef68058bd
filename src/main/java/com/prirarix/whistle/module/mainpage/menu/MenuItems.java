/*
 * Builds the side-menu entries for the main page from a fixed registry and the cloud
 * configuration. init fills a static map from string keys to items, each with an icon, a title, a
 * tag and a click listener bound to the given activity. getVisibleItems then chooses keys from the
 * cloud module list or the defaults, drops "score" when scores are closed, and resolves each key
 * through that map. init must run before getVisibleItems, because an empty map resolves no key and
 * the result is then an empty list.
 */
package com.prirarix.whistle.module.mainpage.menu;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppConfigBean;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.gift.GiftHomeActivity;
import com.prirarix.whistle.module.my_card.MyCardActivity;
import com.prirarix.whistle.module.myinfo.view.UserInfoEditActivity;
import com.prirarix.whistle.module.setting.view.AboutActivity;
import com.prirarix.whistle.module.setting.view.AccountSafeActivity;
import com.prirarix.whistle.module.setting.view.SettingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MenuItems {
    /**
     * Fallback keys, used when the cloud config gives no module list. The order here becomes the
     * order of the returned items.
     */
    public static String[] defaultKeys = new String[]{"userInfo", "contacts", "about", "feedback", "setting"};
    /**
     * Only keys registered in init resolve here; a cloud key with no entry is skipped.
     */
    private static Map<String, MainPageItem> itemMap = new HashMap<>();
    /**
     * This one list is reused. Each getVisibleItems call clears and refills it, so a list returned
     * earlier changes when the method is called again.
     */
    private static List<MainPageItem> visibleItems = new ArrayList<>();
    static Activity activity;

    private MenuItems() {
    }

    public static List<MainPageItem> getVisibleItems() {
        // cloudConfig is dereferenced without a check, so it must already be set.
        CloudConfig config = WhistleApplication.getInstance2().cloudConfig;
        List<String> keys;

        AppConfigBean appConf = config.getApp_cfg();
        // A null config block, a null list and an empty list all fall back to the defaults. For
        // example, an empty module_array yields userInfo, contacts, about, feedback and setting.
        if (appConf == null || appConf.getModule_array() == null
                || appConf.getModule_array().isEmpty()) {
            // select default keys
            keys = Arrays.asList(defaultKeys);
        } else {
            // read keys from cloud configuration
            keys = appConf.getModule_array();
        }

        visibleItems.clear();
        for (String key : keys) {
            // "score" is dropped when scores are closed in the cloud config, even if the key is
            // listed.
            if ("score".equals(key)) {
                // "score" item has extra judgement
                if (!config.isScoresOpen()) {
                    continue;
                }
            }

            // Items keep the key order, and a key listed twice adds the same item twice.
            if (itemMap.containsKey(key)) {
                visibleItems.add(itemMap.get(key));
            }
        }

        return visibleItems;
    }

    /**
     * Registers eight items against act. Calling init again replaces each entry, so new listeners
     * are bound to the new activity. The returned instance holds no state.
     */
    public static MenuItems init(Activity act) {
        activity = act;
        itemMap.put("userInfo", createItem(R.drawable.icon_mine_user_info, "个人资料", "",
                new ActivityLauncher<>(activity, UserInfoEditActivity.class, "050")));

        itemMap.put("contacts", createItem(R.drawable.icon_mine_contacts, "通讯录", "",
                new ActivityLauncher<>(activity, ContactsActivity.class, "113")));

        itemMap.put("about", createItem(R.drawable.icon_mine_about, "关于", "",
                new ActivityLauncher<>(activity, AboutActivity.class, "052")));

        itemMap.put("setting", createItem(R.drawable.icon_mine_setting, "设置", "",
                new ActivityLauncher<>(activity, SettingActivity.class, "053")));

        itemMap.put("schoolCard", createItem(R.drawable.icon_mine_card, "我的校园卡", "",
                new ActivityLauncher<>(activity, MyCardActivity.class, "054")));

        itemMap.put("accountSafe", createItem(R.drawable.icon_mine_account_safe, "账号安全",
                "", new ActivityLauncher<>(activity, AccountSafeActivity.class, "051")));

        // The empty stat code means clicking this item logs no statistics event.
        itemMap.put("score", createItem(R.drawable.icon_mine_gift, "积分/礼物", "gift",
                new ActivityLauncher<>(activity, GiftHomeActivity.class, "")));

        // Feedback opens through FeedbackConfig rather than an activity launch, with a 500 ms
        // repeat-click window.
        itemMap.put("feedback", createItem(R.drawable.icon_mine_feedback, "问题反馈", "feedback",
                new ContinuousClickListener(500) {
                    @Override
                    public void onContinuousClick(View v) {
                        // This reads the static activity when clicked, not when built, so it
                        // follows the latest init call.
                        FeedbackConfig.openFeedbackWithUserInfo(activity);
                        StatisticsUtils.onCountEvent(activity, "055", StatisticsUtils.buildDomainParams());
                    }
                }));
        return new MenuItems();
    }

    private static MainPageItem createItem(int icon, String title, String tag, ContinuousClickListener listener) {
        MainPageItem item = new MainPageItem();
        item.iconRes = icon;
        item.title = title;
        item.clickListener = listener;
        item.tag = tag;
        return item;
    }

    /**
     * Each launcher keeps the activity it was built with, even after a later init replaces the
     * static field.
     */
    private static final class ActivityLauncher<T extends Activity> extends ContinuousClickListener {
        private Class<T> targetClass;
        private Activity activity;
        private String statCode;

        ActivityLauncher(Activity activity, Class<T> targetClass, String statCode) {
            this.activity = activity;
            this.targetClass = targetClass;
            this.statCode = statCode;
            // Sets the inherited maxTime to 300, where the feedback item passes 500 to the
            // constructor instead.
            maxTime = 300;
        }

        @Override
        public void onContinuousClick(View v) {
            // Account safety opens the cloud-configured URL when one is set; otherwise it starts
            // the activity like every other target. getApp_cfg is used here without a null check.
            if (targetClass == AccountSafeActivity.class
                    && !TextUtils.isEmpty(WhistleApplication.getInstance2()
                    .cloudConfig.getApp_cfg().getAccount_security_url())) {
                WhistleUtils.openUrl(activity, WhistleApplication.getInstance2()
                        .cloudConfig.getApp_cfg().getAccount_security_url());
            } else {
                activity.startActivity(new Intent(activity, targetClass));
            }
            // Items with an empty stat code, such as score, skip the count event.
            if (!TextUtils.isEmpty(statCode)) {
                StatisticsUtils.onCountEvent(activity, statCode, StatisticsUtils.buildDomainParams());
            }
        }
    }
}
