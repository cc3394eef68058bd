/*
 * Exposes an icon font packaged in the app's assets to the Iconics library as an ITypeface. Each
 * icon is a constant of the nested Icon enum that pairs a name with its glyph character, and the
 * lookup methods getIcon, getCharacters, getIcons and getIconCount are all derived from the enum's
 * constants. The font file is loaded lazily on the first getTypeface call and held in a static
 * field, while every Icon hands back one shared WhistleIconFont instance as its typeface.
 */
package com.prirarix.baselib.widget;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;

/**
 * 本类是让Iconics字体库支持项目自定义的字体
 */
public final class WhistleIconFont implements ITypeface {
    /**
     * Shared by all instances; it stays null until a load succeeds, so a failed load is tried
     * again on the next call.
     */
    private static Typeface cachedTypeface = null;

    @Override
    public IIcon getIcon(String icon) {
        // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for an
        // unknown name or NullPointerException for null.
        return WhistleIconFont.Icon.valueOf(icon);
    }

    @Override
    public String getMappingPrefix() {
        // The prefix that icon names carry in Iconics markup; every constant name begins with
        // these three letters.
        return "ico";
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        // A new map is built on each call, keyed by constant name, so callers can modify it
        // without affecting the icon set.
        HashMap<String, Character> characters = new HashMap<>();
        for (Icon icon : Icon.values()) {
            characters.put(icon.name(), icon.character);
        }
        return characters;
    }

    @Override
    public String getFontName() {
        return "WhistleIconFont";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public int getIconCount() {
        return Icon.values().length;
    }

    @Override
    public Collection<String> getIcons() {
        // This is the key set of a freshly built map, so it holds every constant name in no
        // guaranteed order.
        return getCharacters().keySet();
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    /**
     * 从 assets 中加载一次字体并缓存，加载失败时返回 null
     */
    @Override
    public Typeface getTypeface(Context ctx) {
        if (cachedTypeface == null) {
            try {
                // Any failure to read or parse the asset returns null without caching anything, so
                // no typeface is available for that call.
                cachedTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/iconfont.ttf");
            } catch (Exception e) {
                return null;
            }
        }
        return cachedTypeface;
    }

    public enum Icon implements IIcon {
        ico_mine_user_info('\ue602'),
        ico_notice_link_copy('\ue603'),
        ico_browser_refresh('\ue604'),

        ico_first_page_more('\ue605'),

        ico_front_back('\ue606'),

        ico_person_card_edit('\ue607'),

        ico_gift_info('\ue608'),

        ico_btn_card_menu('\ue609'),

        ico_btn_change_head('\ue60a'),
        ico_create_new_notice('\ue60b'),

        icon_notice_activity_time('\ue629'),
        ico_menu_more('\ue60d'),
        ico_msg_default('\ue60e'),
        ico_notice_location('\ue60f'),
        ico_app_subscribed('\ue610'),
        ico_copy_url('\ue611'),
        ico_create_conversation('\ue612'),
        ico_add_app('\ue613'),
        ico_tab_main('\ue614'),
        ico_icon_search('\ue661'),
        ico_custom_add('\ue615'),
        ico_new_message_up('\ue616'),
        ico_notice_group('\ue617'),
        ico_tab_mine('\ue618'),
        ico_message_pressed('\ue619'),

        ico_btn_call('\ue61a'),
        ico_phone_default('\ue61b'),

        ico_send_by_time('\ue61c'),
        ico_btn_close('\ue61d'),
        ico_app_subscribe('\ue61e'),

        ico_start_contacts('\ue61f'),
        ico_tab_main_pre('\ue621'),
        ico_phone_pressed('\ue620'),
        ico_tab_me_pre('\ue622'),
        ico_flag_teacher('\ue623'),
        ico_tab_message('\ue624'),
        ico_menu_more_big('\ue625'),
        ico_tab_notice('\ue627'),
        ico_tab_notice_pre('\ue626'),
        ico_photo_selected('\ue628'),
        ico_start_qrcode('\ue62e'),
        ico_photo_select('\ue62a'),
        ico_tab_message_pre('\ue62b'),
        ico_sent_notice_refresh('\ue62c'),
        ico_custom_remove('\ue62d'),
        ico_loading('\ue62f'),
        ico_notice_receipt_export('\ue630'),
        ico_app_added('\ue660'),
        ico_sms_failed('\ue631'),
        ico_filter_box_checked('\ue633'),
        ico_filter_box_normal('\ue632'),
        ico_person_landline('\ue634'),
        ico_person_stru('\ue635'),
        ico_person_default_phone('\ue636'),

        ico_contacts_stru('\ue637'),
        ico_contact_unicom('\ue638'),
        ico_contact_telecom('\ue639'),
        ico_contact_cmcc('\ue63a'),
        ico_person_email('\ue63b'),

        ico_chatbar_take_pic('\ue63c'),
        ico_chatbar_select_file('\ue655'),
        ico_chatbar_select_pic('\ue656'),

        ico_calendar_setting_check_nor('\ue64c'),
        ico_calendar_setting_check_ced('\ue64f'),

        ico_calendar_btn_voice('\ue63e'),
        ico_calendar_btn_picture('\ue646'),
        ico_tab_calendar('\ue651'),
        ico_check_gou('\ue649'),
        ico_calendar_voice('\ue658'),
        ico_calendar_voice_pre('\ue659'),
        ico_calendar_setting('\ue64e'),
        ico_calendar_create_pre('\ue64b'),
        ico_calendar_switch_day('\ue653'),
        ico_calendar_create('\ue63d'),
        ico_calendar_today('\ue657'),
        ico_tab_calendar_pre('\ue652'), ;

        /**
         * Package-private and set only by the constructor.
         */
        char character;
        /**
         * One typeface object shared by all constants, created on the first getTypeface call.
         */
        private static ITypeface iconTypeface;

        Icon(char character) {
            this.character = character;
        }

        public String getFormattedName() {
            // Wraps the name in braces, e.g. {ico_tab_main}, the form Iconics uses to embed an
            // icon in text.
            return "{" + name() + "}";
        }

        @Override
        public char getCharacter() {
            return character;
        }

        public String getName() {
            return name();
        }

        @Override
        public ITypeface getTypeface() {
            if(iconTypeface == null) {
                iconTypeface = new WhistleIconFont();
            }
            return iconTypeface;
        }
    }
}
