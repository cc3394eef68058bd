/*
 * A settings screen that loads three stored booleans from LocalDataStore into its controls and
 * writes each change straight back. The Sunday and Monday check boxes share one key and act as an
 * exclusive pair. After saving, the pair and the switch under SP_KEY_SHOW_CHINESE_CALENDAR post
 * the activity itself on EventBusHelper. The system-agenda switch stores true only after
 * READ_CALENDAR and WRITE_CALENDAR are granted, and turns itself back off when they are denied.
 */
package com.prirarix.calendar.view;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsCheckBox;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.util.LocalDataStore;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.baselib.widget.SettingSwitch;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.calendar.R;

import java.util.List;

@Route(path = "/app/calendar/calendarSetting")
public class CalendarSettingActivity extends TitleBarActivity {

    /**
     * Keys for the three booleans in LocalDataStore. Changing a string leaves the value already
     * stored under the old key unread.
     */
    private static final String SP_KEY_ALLOW_READ_SYSTEM_AGENDA = "sp_key_allow_read_system_agenda";
    private static final String SP_KEY_WEEK_BEGIN_WITH_SUNDAY = "sp_key_week_begin_with_sunday";
    private static final String SP_KEY_SHOW_CHINESE_CALENDAR = "sp_key_show_chinese_calendar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("日历设置");
        setContentView(R.layout.calendar_activity_calendar_setting);

        final IconicsCheckBox sundayBox = findViewById(R.id.cb_sunday);
        final IconicsCheckBox mondayBox = findViewById(R.id.cb_monday);
        styleCheckBox(mondayBox);
        styleCheckBox(sundayBox);

        // One stored flag drives both boxes, so they always start in opposite states; a stored
        // false selects Monday.
        boolean weekBeginWithSunday = LocalDataStore.getBoolean2(CalendarSettingActivity.this, SP_KEY_WEEK_BEGIN_WITH_SUNDAY);
        sundayBox.setChecked(weekBeginWithSunday);
        mondayBox.setChecked(!weekBeginWithSunday);
        // A click toggles the box before this runs, so the runnable forces it back to checked. It
        // then disables the chosen box so it cannot be clicked off, and re-enables the other box,
        // which keeps the pair behaving like radio buttons.
        sundayBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mondayBox.setChecked(false);
                        mondayBox.setEnabled(true);
                        sundayBox.setChecked(true);
                        sundayBox.setEnabled(false);
                        // The value is saved before the post, so it is already stored when the
                        // event goes out.
                        LocalDataStore.putBoolean(CalendarSettingActivity.this, SP_KEY_WEEK_BEGIN_WITH_SUNDAY, true);
                        EventBusHelper.getInstance().post(CalendarSettingActivity.this);
                    }
                });
            }
        });
        // Mirrors the Sunday handler with the roles swapped, and stores false.
        mondayBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mondayBox.setEnabled(false);
                        mondayBox.setChecked(true);
                        sundayBox.setEnabled(true);
                        sundayBox.setChecked(false);
                        LocalDataStore.putBoolean(CalendarSettingActivity.this, SP_KEY_WEEK_BEGIN_WITH_SUNDAY, false);
                        EventBusHelper.getInstance().post(CalendarSettingActivity.this);
                    }
                });
            }
        });

        final SettingSwitch systemAgendaSwitch = findViewById(R.id.sw_read_system_agenda);
        systemAgendaSwitch.setSwitchChecked(LocalDataStore.getBoolean2(CalendarSettingActivity.this,
                SP_KEY_ALLOW_READ_SYSTEM_AGENDA));
        // Turning the switch on asks for both calendar permissions and stores true only in
        // onGranted. Turning it off stores false at once and leaves permissions alone.
        systemAgendaSwitch.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    requestPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, new PermissionActivity.PermissionHandler() {
                        @Override
                        public void onGranted() {
                            LocalDataStore.putBoolean(CalendarSettingActivity.this, SP_KEY_ALLOW_READ_SYSTEM_AGENDA, true);
                        }

                        @Override
                        public void onDenied(Context context, List<String> permissions) {
                            // On denial the switch goes back off and false is stored; onGranted is
                            // the only place that stores true.
                            systemAgendaSwitch.setSwitchChecked(false);
                            LocalDataStore.putBoolean(CalendarSettingActivity.this, SP_KEY_ALLOW_READ_SYSTEM_AGENDA, false);
                        }
                    });
                } else {
                    LocalDataStore.putBoolean(CalendarSettingActivity.this, SP_KEY_ALLOW_READ_SYSTEM_AGENDA, false);
                }
            }
        };

        SettingSwitch showCzSwitch = findViewById(R.id.sw_show_chinese_calendar);
        showCzSwitch.setSwitchChecked(LocalDataStore.getBoolean2(CalendarSettingActivity.this,
                CalendarSettingActivity.SP_KEY_SHOW_CHINESE_CALENDAR));
        // Unlike the agenda switch, every change here is saved and announced at once, with no
        // permission step.
        showCzSwitch.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LocalDataStore.putBoolean(CalendarSettingActivity.this,
                        CalendarSettingActivity.SP_KEY_SHOW_CHINESE_CALENDAR, isChecked);
                EventBusHelper.getInstance().post(CalendarSettingActivity.this);
            }
        };
    }

    /**
     * Gives the check box two 17dp font icons: a fixed light grey one when unchecked and one
     * tinted with app_theme_color when checked. It also sets an 8dp left padding, converted to
     * pixels.
     */
    private void styleCheckBox(IconicsCheckBox checkBox) {
        IconicsDrawable normalIcon = new IconicsDrawable(this);
        IconicsDrawable checkedIcon = new IconicsDrawable(this);
        normalIcon.icon(WhistleIconFont.Icon.ico_calendar_setting_check_nor)
                .color(Color.parseColor("#ffcccccc")).sizeDp(17);
        checkedIcon.icon(WhistleIconFont.Icon.ico_calendar_setting_check_ced)
                .color(this.getResources().getColor(R.color.app_theme_color)).sizeDp(17);
        checkBox.setCheckedIcon(checkedIcon);
        checkBox.setUncheckedIcon(normalIcon);
        checkBox.setPadding(UiUtils.dpToPx(this, 8.0F), 0
                , 0, 0);
    }

    /**
     * Uses the base class's default left title-bar view.
     */
    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }
}
