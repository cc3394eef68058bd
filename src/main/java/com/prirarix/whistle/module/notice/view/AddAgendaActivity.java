/*
 * Lets the user turn a notice into an event in the device calendar, with title, location, start,
 * end, reminder and a share link as the description. onCreate decodes the notice JSON from the
 * launching intent and prefills the fields, defaulting the end to one hour after the start. The
 * time rows open a picker and the reminder row opens AgendaRemindTimeActivity, whose result
 * replaces the shared remindTime field. Pressing add parses both times with the shared dateFormat,
 * rejects end-before-start or past moments, then writes rows to the calendar provider's calendars,
 * events and reminders tables in that order. A broadcast that cancels this notice closes the
 * screen.
 */
package com.prirarix.whistle.module.notice.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.timeselector.TimeSelector;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * "添加到手机日程"界面
 */
public class AddAgendaActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Request code for the reminder picker; onActivityResult matches it before reading the chosen
     * reminder.
     */
    private final static int REQ_CODE_REMIND_TIME = 1;

    /** 标题 */
    EditText titleEdit;
    /** 地址 */
    EditText locationEdit;
    /** 开始时间 */
    private TextView startTimeView;
    /** 结束时间 */
    private TextView endTimeView;
    /** 提醒时间 */
    private TextView remindTimeView;
    /** url */
    private TextView urlView;

    /** 添加按钮 */
    View addButton;

    /**
     * Prefill values decoded in onCreate; each stays null when the intent has no content or the
     * JSON yields no bean.
     */
    private String noticeTitle;
    private String noticeLocation;
    private String startTimeText;
    private String endTimeText;
    /**
     * Reminder used until the picker returns another choice; NONE means no alarm flag and no
     * reminder row.
     */
    private AgendaRemindTimeActivity.ReminderTime remindTime = AgendaRemindTimeActivity.ReminderTime.HOURS_1;
    /**
     * Holds the share URL built from the notice id, not the raw id; it is shown in urlView and
     * saved as the event description.
     */
    private String msgId;

    /**
     * Times shown in the views are written and read back with this one pattern, so text set by the
     * time picker must match it or parsing fails and the time stays 0.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("");
        setContentView(R.layout.activity_add_agenda);
        String content = getIntent().getStringExtra("INTENT_MSG_CONTENT");
        if (!TextUtils.isEmpty(content)) {
            // The extra is a NoticeBean whose msg_content is itself a JSON string, so it is
            // decoded twice.
            NoticeBean noticeContent = WhistleUtils.gson.fromJson(content, NoticeBean.class);
            if (noticeContent != null) {
                noticeTitle = noticeContent.getTitle();
                msgId = WhistleUtils.getNoticeShareUrl(noticeContent.getMsg_id());

                NoticeContentBean bean = WhistleUtils.gson.fromJson(noticeContent.getMsg_content(), NoticeContentBean.class);
                if (bean != null) {
                    noticeLocation = bean.getLocation();

                    long time = bean.getTime();
                    // A missing or non-positive time falls back to the current moment so both time
                    // fields always get a value once the inner bean exists.
                    if (time <= 0) {
                        time = System.currentTimeMillis();
                    }

                    startTimeText = dateFormat.format(new Date(time));
                    // The end defaults to 3,600,000 ms after the start, one hour: a start of 09:30
                    // gives 10:30.
                    endTimeText = dateFormat.format(new Date(time + 3600000L));
                }
            }
        }
        titleEdit = (EditText) findViewById(R.id.et_agenda_title);
        locationEdit = (EditText) findViewById(R.id.et_agenda_location);
        startTimeView = (TextView) findViewById(R.id.et_agenda_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_agenda_end_time);
        remindTimeView = (TextView) findViewById(R.id.tv_agenda_remind_time);
        urlView = (TextView) findViewById(R.id.et_agenda_url);

        // Fields are filled before the text watcher is attached below, so this prefill does not
        // run the watcher.
        titleEdit.setText(noticeTitle);
        locationEdit.setText(noticeLocation);
        startTimeView.setText(startTimeText);
        endTimeView.setText(endTimeText);
        urlView.setText(msgId);

        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        findViewById(R.id.rl_agenda_remind).setOnClickListener(this);

        updateRemindTimeText();

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The add button is enabled while either the title or the location has non-blank
                // text after trimming; clearing both disables it.
                addButton.setEnabled(
                        !TextUtils.isEmpty(titleEdit.getText().toString().trim()) || !TextUtils.isEmpty(locationEdit.getText().toString().trim())
                );
            }
        };

        titleEdit.addTextChangedListener(textWatcher);
        locationEdit.addTextChangedListener(textWatcher);

        // Registered here and unregistered in onDestroy so the receiver lives exactly as long as
        // this screen.
        BroadcastUtils.registerReceiver(cancelReceiver, "com.prirarix.whistle.action_notice_is_canceled");
    }

    @Override
    protected int getAnimType() {
        return 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BroadcastUtils.unregisterReceiver(cancelReceiver);
    }

    private void updateRemindTimeText() {
        remindTimeView.setText(remindTime.showText);
    }

    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.prirarix.whistle.action_notice_is_canceled")) {
                // Compares against the msg_id extra of the intent that opened this screen, which
                // is separate from the notice JSON.
                String thisMsgId = AddAgendaActivity.this.getIntent().getStringExtra("msg_id");
                String canceledMsgId = intent.getStringExtra("msg_id");
                if (canceledMsgId.equals(thisMsgId)) {
                    finish();
                }

            }
        }
    };

    @Override
    protected View createLeftView() {
        return generateTextLeftView(R.string.cancel);
    }

    @Override
    protected View createRightView() {
        // Kept in a field because the text watcher in onCreate toggles its enabled state.
        addButton = generateTextRightView(R.string.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Android M the calendar write permission is requested at runtime and
                // onGranted runs the insert; on older versions the permission is granted at
                // install, so the same steps run at once and any failure shows a dialog about the
                // calendar permission.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    requestPermission(
                            new String[]{Manifest.permission.WRITE_CALENDAR},
                            new PermissionActivity.PermissionHandler(){
                                @Override
                                public void onGranted() {
                                    try {
                                        // If either parse fails the value stays 0: a failed end
                                        // alone gives end before start, and a failed start alone
                                        // falls into the past-time checks below.
                                        long beginTime = 0;
                                        long endTime = 0;
                                        try {
                                            beginTime = dateFormat.parse(startTimeView.getText().toString()).getTime();
                                            endTime = dateFormat.parse(endTimeView.getText().toString()).getTime();
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // Equal start and end pass, so a zero-length event is
                                        // allowed.
                                        if (endTime < beginTime) {
                                            ToastUtils.makeText(AddAgendaActivity.this, R.string.end_time_before_start, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // startTime is the moment the alarm fires: a 15-minute
                                        // reminder puts it 900,000 ms before the event start.
                                        long startTime = beginTime;
                                        if (remindTime != AgendaRemindTimeActivity.ReminderTime.NONE) {
                                            startTime = beginTime - remindTime.time * 60 * 1000;
                                        }
                                        // With no reminder only the event start itself must lie in
                                        // the future.
                                        if (remindTime == AgendaRemindTimeActivity.ReminderTime.NONE && beginTime < System.currentTimeMillis()) {
                                            ToastUtils.makeText(AddAgendaActivity.this, R.string.agenda_start_notice_time_before_now, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // With a reminder the alarm moment must be in the future:
                                        // an event 30 minutes away with a one-hour reminder is
                                        // rejected.
                                        if (startTime < System.currentTimeMillis()) {
                                            ToastUtils.makeText(AddAgendaActivity.this, R.string.notice_time_before_now, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // All calendars are queried and the first row's id is used
                                        // as the target calendar.
                                        Cursor cursor = getContentResolver().query(Uri.parse(calendarsUri), (String[]) null,  null, null, null);
                                        String calId = "";
                                        if (cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            calId = cursor.getString(cursor.getColumnIndex("_id"));
                                        } else {
                                            // When the device has no calendar, a local one is
                                            // created for the event.
                                            TimeZone timeZone = TimeZone.getDefault();
                                            ContentValues value = new ContentValues();
                                            value.put("name", "yy");
                                            value.put("account_name", "");
                                            value.put("account_type", "com.android.exchange");
                                            value.put("calendar_displayName", "mytt");
                                            value.put("visible", 1);
                                            value.put("calendar_color", -9206951);
                                            value.put("calendar_access_level", 700);
                                            value.put("sync_events", 1);
                                            value.put("calendar_timezone", timeZone.getID());
                                            value.put("ownerAccount", "");
                                            value.put("canOrganizerRespond", 0);
                                            Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
                                            // The provider accepts new calendar rows only from a
                                            // sync adapter, so the URI carries the sync-adapter
                                            // flag plus the same account name and type as the
                                            // values.
                                            calendarUri = calendarUri.buildUpon()
                                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                                    .appendQueryParameter("account_name", "")
                                                    .appendQueryParameter("account_type", "com.android.exchange")
                                                    .build();
                                            // The new calendar's id is the last path segment of
                                            // the URI the insert returns.
                                            calId = getContentResolver().insert(calendarUri, value).getLastPathSegment();
                                        }

                                        ContentValues event = new ContentValues();
                                        event.put("title", titleEdit.getText().toString());
                                        event.put("description", urlView.getText().toString());
                                        event.put("calendar_id", calId);
                                        System.out.println("" + calId);
                                        event.put("eventLocation", locationEdit.getText().toString());
                                        event.put("dtstart", beginTime);
                                        event.put("dtend", endTime);
                                        // hasAlarm mirrors whether a reminder row is written
                                        // below.
                                        event.put("hasAlarm", remindTime != AgendaRemindTimeActivity.ReminderTime.NONE);
                                        // The provider needs a time zone for timed events; the
                                        // device default matches the zone dateFormat used to parse
                                        // the times.
                                        event.put("eventTimezone", TimeZone.getDefault().getID().toString());
                                        // The insert returns the new event's URI, whose last
                                        // segment is the event id the reminder row links to.
                                        Uri newEvent = getContentResolver().insert(Uri.parse(eventsUri), event);

                                        if (remindTime != AgendaRemindTimeActivity.ReminderTime.NONE) {
                                            long id = Long.parseLong(newEvent.getLastPathSegment());
                                            ContentValues values = new ContentValues();
                                            // The reminder stores minutes before the start, the
                                            // same value subtracted above for the past-time check.
                                            values.put("minutes", remindTime.time);
                                            values.put("event_id", id);
                                            values.put("method", 1);
                                            getContentResolver().insert(Uri.parse(remindersUri), values);
                                        }
                                        ToastUtils.makeText(AddAgendaActivity.this, R.string.add_agenda_success, Toast.LENGTH_SHORT).show();
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ToastUtils.makeText(getResources().getString(R.string.add_agenda_failed), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onDenied(Context context, List<String> deniedPermission) {
                                    // A denied permission is handled entirely by the base class.
                                    super.onDenied(context, deniedPermission);
                                }
                            });
                } else {
                    try {
                        // Same steps as onGranted above, run directly because no runtime
                        // permission request is needed before Android M.
                        long beginTime = 0;
                        long endTime = 0;
                        try {
                            beginTime = dateFormat.parse(startTimeView.getText().toString()).getTime();
                            endTime = dateFormat.parse(endTimeView.getText().toString()).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (endTime < beginTime) {
                            ToastUtils.makeText(AddAgendaActivity.this, R.string.end_time_before_start, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        long startTime = beginTime;
                        if (remindTime != AgendaRemindTimeActivity.ReminderTime.NONE) {
                            startTime = beginTime - remindTime.time * 60 * 1000;
                        }
                        if (remindTime == AgendaRemindTimeActivity.ReminderTime.NONE && beginTime < System.currentTimeMillis()) {
                            ToastUtils.makeText(AddAgendaActivity.this, R.string.agenda_start_notice_time_before_now, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (startTime < System.currentTimeMillis()) {
                            ToastUtils.makeText(AddAgendaActivity.this, R.string.notice_time_before_now, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Cursor cursor = getContentResolver().query(Uri.parse(calendarsUri), (String[]) null,  null, null, null);
                        String calId = "";
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            calId = cursor.getString(cursor.getColumnIndex("_id"));
                        } else {
                            TimeZone timeZone = TimeZone.getDefault();
                            ContentValues value = new ContentValues();
                            value.put("name", "yy");
                            value.put("account_name", "");
                            value.put("account_type", "com.android.exchange");
                            value.put("calendar_displayName", "mytt");
                            value.put("visible", 1);
                            value.put("calendar_color", -9206951);
                            value.put("calendar_access_level", 700);
                            value.put("sync_events", 1);
                            value.put("calendar_timezone", timeZone.getID());
                            value.put("ownerAccount", "");
                            value.put("canOrganizerRespond", 0);
                            Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
                            calendarUri = calendarUri.buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                    .appendQueryParameter("account_name", "")
                                    .appendQueryParameter("account_type", "com.android.exchange")
                                    .build();
                            calId = getContentResolver().insert(calendarUri, value).getLastPathSegment();
                        }

                        ContentValues event = new ContentValues();
                        event.put("title", titleEdit.getText().toString());
                        event.put("description", urlView.getText().toString());
                        event.put("calendar_id", calId);
                        System.out.println("" + calId);
                        event.put("eventLocation", locationEdit.getText().toString());
                        event.put("dtstart", beginTime);
                        event.put("dtend", endTime);
                        event.put("hasAlarm", remindTime != AgendaRemindTimeActivity.ReminderTime.NONE);
                        event.put("eventTimezone", TimeZone.getDefault().getID().toString());
                        Uri newEvent = getContentResolver().insert(Uri.parse(eventsUri), event);

                        if (remindTime != AgendaRemindTimeActivity.ReminderTime.NONE) {
                            long id = Long.parseLong(newEvent.getLastPathSegment());
                            ContentValues values = new ContentValues();
                            values.put("minutes", remindTime.time);
                            values.put("event_id", id);
                            values.put("method", 1);
                            getContentResolver().insert(Uri.parse(remindersUri), values);
                        }
                        ToastUtils.makeText(AddAgendaActivity.this, R.string.add_agenda_success, Toast.LENGTH_SHORT).show();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        WhistleUtils.showSingleButtonDialogText(
                                AddAgendaActivity.this,
                                getString(R.string.tips),
                                getString(R.string.permission_not_get_msg, getString(R.string.calendar)),
                                getString(R.string.ok_ok),
                                false,
                                null
                        );
                    }
                }
            }
        });
        return addButton;
    }

    @Override
    public void onClick(View v) {
        // Both time rows open the picker with their own title; the reminder row waits for a result
        // under REQ_CODE_REMIND_TIME.
        switch (v.getId()) {
            case R.id.et_agenda_start_time:
                showTimePicker((TextView) v, R.string.time_selector_title_add_start_time);
                break;
            case R.id.tv_agenda_end_time:
                showTimePicker((TextView) v, R.string.time_selector_title_add_over_time);
                break;
            case R.id.rl_agenda_remind:
                startActivityForResult(new Intent(this, AgendaRemindTimeActivity.class), REQ_CODE_REMIND_TIME);
                break;
            default:
                break;
        }
    }

    /**
     * The picked string is written straight into the given view; cancel leaves it unchanged, and
     * the order of start and end is only checked when adding.
     */
    private void showTimePicker(final TextView view, final int titleId) {
        String title = getResources().getString(titleId);
        TimeSelector timeSelector = new TimeSelector(this, title, new TimeSelector.TimeSelectorListener() {
            @Override
            public void onTimeSelected(String date) {
                view.setText(date);
            }

            @Override
            public void onCancel() {

            }
        });
        timeSelector.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results keep the current reminder choice.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_REMIND_TIME:
                    // A missing "time" extra passes -1 to getInstance.
                    remindTime = AgendaRemindTimeActivity.ReminderTime.getInstance(data.getIntExtra("time", -1));
                    updateRemindTimeText();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These address the same calendar provider tables as the CalendarContract content URIs.
     */
    private static String calendarsUri = "content://com.android.calendar/calendars";
    private static String eventsUri = "content://com.android.calendar/events";
    private static String remindersUri = "content://com.android.calendar/reminders";
}
