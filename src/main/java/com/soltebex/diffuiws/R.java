package com.soltebex.diffuiws;

/** Application resource ID constants
 */
public final class R {
    /**
     * String constants
     */
    public final static class string {

        public static final int title_activity_main = 2131625148;
        public static final int app_name = 2131624155;
        public static final int exit_app_hint_title = 2131624396;
        public static final int whistle_service_agreement = 2131625267;
        public static final int qrcode_scan_tips = 2131624825;
        public static final int qrcode_image_hint = 2131624824;
        public static final int level_detail_html = 2131624566;
        public static final int friend_info_whistle_id = 2131624438;
        public static final int main_footer_support_wording = 2131624609;
        public static final int feedback_qq_group = 2131624409;
        public static final int login_prompt_text_lite = 2131624604;
        public static final int hint_setting_voice_vibrate = 2131624502;
        public static final int hint_setting_play_voice_msg = 2131624501;
        public static final int login_pwd_dialog_title = 2131624606;
        public static final int login_pwd_dialog_tips = 2131624605;
        public static final int permission_not_get_msg = 2131624771;
        public static final int ols_by_number = 2131624739;
        public static final int already_install_old_version_crash_toast_wording = 2131624138;
        public static final int notice_publish_tool_guide_mark_receipt_text = 2131624708;
        public static final int permission_storage_msg = 2131624773;
    }

    /**
     * Drawable constants
     */
    public final static class drawable {

        public static final int anim_scan_view_mask = 2131230824;
        public static final int app_def = 2131230837;
        public static final int bg_about_whistle_top_panel = 2131230864;
        public static final int bg_about_whistle_top_panel_kitkat = 2131230865;
        public static final int bg_about_whistle_top_panel_lollipop = 2131230866;
        public static final int bg_card_preview = 2131230873;
        public static final int bg_cb_filter_pre = 2131230875;
        public static final int bg_guide_mark_first = 2131230882;
        public static final int bg_guide_mark_second = 2131230883;
        public static final int bg_guide_receipt_first = 2131230884;
        public static final int bg_guide_receipt_second = 2131230885;
        public static final int bg_guide_receipt_third = 2131230886;
        public static final int bg_img_default = 2131230887;
        public static final int bg_popup_guide_main = 2131230895;
        public static final int bg_progress = 2131230897;
        public static final int bg_recent_contacts_checked = 2131230898;
        public static final int bg_school_card = 2131230901;
        public static final int bg_user_info_card_top = 2131230909;
        public static final int bg_user_info_card_top_lite = 2131230910;
        public static final int btn_guide_my_app = 2131230924;
        public static final int chat_bg_dest_image_nor = 2131230978;
        public static final int chat_bg_dest_nor = 2131230980;
        public static final int chat_bg_dest_pre = 2131230981;
        public static final int crumb_bg_checked = 2131230997;
        public static final int custom_head_bg_default = 2131231000;
        public static final int custom_head_bg_org = 2131231002;
        public static final int ease_record_animate_01 = 2131231087;
        public static final int ease_record_animate_02 = 2131231088;
        public static final int ease_record_animate_03 = 2131231089;
        public static final int ease_record_animate_04 = 2131231090;
        public static final int ease_record_animate_05 = 2131231091;
        public static final int ease_record_animate_06 = 2131231092;
        public static final int ease_record_animate_07 = 2131231093;
        public static final int ease_record_animate_08 = 2131231094;
        public static final int ease_record_animate_09 = 2131231095;
        public static final int ease_record_animate_10 = 2131231096;
        public static final int ease_record_animate_11 = 2131231097;
        public static final int ease_record_animate_12 = 2131231098;
        public static final int ease_record_animate_13 = 2131231099;
        public static final int ease_record_animate_14 = 2131231100;
        public static final int icon = 2131231188;
        public static final int icon_about_whistle_logo = 2131231189;
        public static final int icon_app_or_file_empty = 2131231194;
        public static final int icon_card_landline = 2131231204;
        public static final int icon_card_landline_cornet = 2131231205;
        public static final int icon_card_phone = 2131231212;
        public static final int icon_card_phone_cornet = 2131231213;
        public static final int icon_chatlist_empty = 2131231217;
        public static final int icon_custom_org_empty = 2131231229;
        public static final int icon_empty_my_app = 2131231234;
        public static final int icon_first_page_logo = 2131231241;
        public static final int icon_login_welcome_txt = 2131231256;
        public static final int icon_main_app_store = 2131231259;
        public static final int icon_main_title_logo = 2131231261;
        public static final int icon_mine_account_safe = 2131231263;
        public static final int icon_mine_card = 2131231264;
        public static final int icon_mine_feedback = 2131231266;
        public static final int icon_mine_user_info = 2131231269;
        public static final int icon_my_collected_notice_empty = 2131231270;
        public static final int icon_my_received_notice_empty = 2131231272;
        public static final int icon_my_sended_notice_empty = 2131231273;
        public static final int icon_network_un_connected = 2131231274;
        public static final int icon_notice_delay_read_state_empty = 2131231275;
        public static final int icon_notice_readed_empty = 2131231282;
        public static final int icon_notice_receipt_check_checked = 2131231284;
        public static final int icon_notice_send_successfully_logo = 2131231286;
        public static final int icon_notice_sended_delayed_flag = 2131231287;
        public static final int icon_notice_unreaded_empty = 2131231299;
        public static final int icon_person_card_chat_nor = 2131231303;
        public static final int icon_person_card_chat_pre = 2131231304;
        public static final int icon_person_card_edit = 2131231305;
        public static final int icon_qr_user_detail_whistle_logo = 2131231307;
        public static final int icon_qrcode_login = 2131231308;
        public static final int icon_recommend_add_def = 2131231314;
        public static final int icon_recommend_add_pre = 2131231315;
        public static final int icon_recommend_remove_def = 2131231316;
        public static final int icon_recommend_remove_pre = 2131231317;
        public static final int icon_select_checked = 2131231321;
        public static final int icon_select_part = 2131231322;
        public static final int icon_select_unchecked = 2131231323;
        public static final int icon_service_all_nor = 2131231325;
        public static final int icon_service_all_slt = 2131231326;
        public static final int icon_service_game_nor = 2131231329;
        public static final int icon_service_game_slt = 2131231330;
        public static final int icon_service_life_nor = 2131231331;
        public static final int icon_service_life_slt = 2131231332;
        public static final int icon_service_office_nor = 2131231333;
        public static final int icon_service_office_slt = 2131231334;
        public static final int icon_service_social_nor = 2131231335;
        public static final int icon_service_social_slt = 2131231336;
        public static final int icon_service_study_nor = 2131231337;
        public static final int icon_service_study_slt = 2131231338;
        public static final int icon_service_un_connected = 2131231342;
        public static final int icon_start_contacts = 2131231357;
        public static final int icon_support_by_china_unicom = 2131231361;
        public static final int icon_whistle_app_store_link_qr_code = 2131231373;
        public static final int img_guide_my_app = 2131231376;
        public static final int notice_img_default = 2131231413;
        public static final int notification_notice_head = 2131231428;
        public static final int notification_notice_head_h = 2131231429;
        public static final int push = 2131231474;
        public static final int selected_photo = 2131231493;
        public static final int share_default_icon = 2131231631;
        public static final int switch_setting_on = 2131231716;
        public static final int talk_default_pic = 2131231721;
        public static final int welcome_bg_pic = 2131231748;
    }

    /**
     * Color constants
     */
    public final static class color {

        public static final int app_statusbar_bg_color = 2131099693;
        public static final int app_theme_color = 2131099694;
        public static final int app_title_btn_disable = 2131099695;
        public static final int app_title_btn_nor = 2131099696;
        public static final int app_title_btn_pre = 2131099697;
        public static final int app_title_left_btn_nor = 2131099698;
        public static final int app_title_left_btn_pre = 2131099699;
        public static final int app_title_right_btn_disable = 2131099700;
        public static final int app_title_right_btn_nor = 2131099701;
        public static final int app_title_right_btn_pre = 2131099702;
        public static final int app_title_text_color = 2131099703;
        public static final int app_titlebar_bg_color = 2131099704;
        public static final int bottom_btn_nor = 2131099753;
        public static final int bottom_btn_pre = 2131099754;
        public static final int bottom_btn_text_color = 2131099755;
        public static final int bottom_menu_bg = 2131099756;
        public static final int bottom_menu_btn_selected = 2131099757;
        public static final int bottom_menu_btn_unselected = 2131099758;
        public static final int bottom_popup_text_color_nor = 2131099759;
        public static final int bottom_popup_text_color_pre = 2131099760;
        public static final int btn_color_disable = 2131099772;
        public static final int btn_color_nor = 2131099773;
        public static final int btn_color_pre = 2131099774;
        public static final int btn_text_color = 2131099787;
        public static final int btn_text_save_receiver = 2131099788;
        public static final int btn_update_dialog_text_color = 2131099789;
        public static final int chat_text_color_link = 2131099821;
        public static final int content_tab_margin_bg = 2131099835;
        public static final int content_tab_selected = 2131099836;
        public static final int content_tab_text_selected = 2131099837;
        public static final int content_tab_text_unselected = 2131099838;
        public static final int content_tab_unselected = 2131099839;
        public static final int default_divider_color = 2131099842;
        public static final int message_flag_app_color = 2131099915;
        public static final int message_flag_system_color = 2131099916;
        public static final int pinned_header_bg = 2131099938;
        public static final int pinned_header_text = 2131099939;
        public static final int pull_refresh_color_1 = 2131099949;
        public static final int right_popup_text_color_nor = 2131099956;
        public static final int right_popup_text_color_pre = 2131099957;
        public static final int search_hint_color = 2131099961;
        public static final int search_margin_color = 2131099962;
        public static final int search_text_color = 2131099963;
        public static final int tab_margin_bg = 2131100016;
        public static final int tab_margin_stroke_bg = 2131100017;
        public static final int tab_selected = 2131100018;
        public static final int tab_text_selected = 2131100020;
        public static final int tab_text_unselected = 2131100021;
        public static final int tab_unselected = 2131100022;
        public static final int text_app_center_category = 2131100034;
        public static final int text_unread_new_msg = 2131100078;
        public static final int tips_color_default = 2131100087;
        public static final int tips_color_notice_detail = 2131100088;
        public static final int wording_btn_bg_nor = 2131100112;
        public static final int wording_btn_bg_pre = 2131100113;
        public static final int wording_btn_text_color = 2131100114;
        public static final int wording_text_color = 2131100115;
    }

}
