/*
 * Drives the screen for creating a new agenda entry or editing an existing one. An entry with no
 * start and no end time is saved as a to-do (agenda type 1), and one with times is a schedule.
 * Form edits land in the activity's fields, and time changes end up in setDateRange, which stores
 * startTime and endTime, redraws the date labels, toggles the save button and, unless a reminder
 * was chosen, picks a default reminder. Times come from the picker, from date and time words typed
 * into the title until the picker is used, or from the full-day switch, while the type, repeat and
 * reminder option screens report back through onActivityResult. On save, buildAgenda snapshots the
 * fields, isValidAgenda checks them and the presenter adds, saves, splits or deletes entries, with
 * repeating entries offering per-occurrence or all-future choices.
 */
package com.prirarix.calendar.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.prirarix.baselib.http.BaseHttpCallback;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.view.BasePresenter2;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.baselib.widget.CommonListPopup;
import com.prirarix.baselib.widget.SettingSwitch;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.timeselector.CalendarTimePickerView;
import com.prirarix.calendar.R;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.AgendaOptHelper;
import com.prirarix.calendar.model.CalendarDataManager;
import com.prirarix.calendar.parse.AgendaTimeFormat;
import com.prirarix.calendar.parse.DateParser;
import com.prirarix.calendar.parse.ImportanceStyles;
import com.prirarix.calendar.parse.TimePickerHelper;
import com.prirarix.calendar.presenter.CreateAgendaPresenter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@Route(path = "/app/calendar/createAgenda")
public class CreateAgendaActivity extends TitleBarActivity {

    static final String TAG = CreateAgendaActivity.class.getSimpleName();

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one in setDateRange, so the resource array needs seven
     * entries starting with Sunday.
     */
    private String[] weekNames;
    /**
     * Index into the reminder option arrays; starts at 2 and is overwritten by setDateRange's
     * defaults while autoRemind is false.
     */
    private int remind = 2;
    /**
     * Index into the repeat option texts and into REPEAT_INTERVALS; 0 means no repeat.
     */
    private int repeats;
    /**
     * Index into AgendaOptHelper.getTypeText; stays 1 until a stored entry or the type screen
     * changes it.
     */
    private int type = 1;
    /**
     * Custom reminder time in milliseconds for to-dos; 0 means the to-do preset text for remind is
     * shown instead.
     */
    private long customRemind;
    /**
     * Once true, text typed into the title no longer moves the start time; set by the picker and
     * in edit mode.
     */
    boolean pickerUsed;
    /**
     * False lets setDateRange replace remind with a default each time the range changes; true
     * keeps the chosen or stored reminder. It drops back to false whenever the entry flips between
     * having times and having none.
     */
    private boolean autoRemind;


    /**
     * Per repeat index, the exclusive upper bound on the entry's day span checked by
     * isValidAgenda; index 0 means no repeat and is never checked.
     */
    private static final int[] REPEAT_INTERVALS = { 0, 1, 7, 14, 28, 365 };

    /**
     * Picker fallback when no start is set; title parsing also uses it as the base day when
     * selectedStart is 0.
     */
    @Autowired(name = "key_calender_start_time")
    long defaultStartTime;
    /**
     * Current range in milliseconds; 0 on a side means unset, and both 0 makes the entry a to-do.
     */
    long startTime;
    long endTime;

    /**
     * Entry being edited, also replaced from JSON in onNewIntent; null for a new entry.
     */
    @Autowired(name = "key_calender_content")
    AgendaBean agenda;
    /**
     * 110 turns on edit mode in createRightView.
     */
    @Autowired(name = "key_calender_is4")
    int mode;
    /**
     * Assigned only in createRightView, from mode.
     */
    private boolean editMode;

    private EditText titleEdit;
    private EditText locationEdit;
    SettingSwitch fullDaySwitch;
    private TextView startDateText, endDateText;
    private TextView startTimeText, endTimeText;
    private View expandView;
    private View detailLayout;
    private TextView typeText;
    private TextView repeatText;
    private TextView remindText;
    private RadioGroup importanceGroup;
    private TextView remarkEdit;
    private Button deleteButton;
    private TextView clearTimeView;

    /**
     * Clock times last chosen for a timed range; left alone while the full-day switch is on so
     * switching it off can restore hour, minute and second.
     */
    long selectedStart;
    long selectedEnd;
    private String dateFormat;
    /**
     * Index of the checked importance button, from ImportanceStyles.indexOfImportanceId.
     */
    int importance;
    /**
     * Right title-bar button; enabled only when the title is non-empty and the range passes
     * setDateRange's check.
     */
    private TextView saveButton;



    /**
     * Finds the views, wires listeners and then binds the entry. editMode and saveButton are read
     * here and in bindAgenda but set only in createRightView, so that method has to have run
     * before this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity_create_agenda);

        weekNames = getResources().getStringArray(R.array.calendar_week_string_array);
        setIphoneTitle(editMode ? "日程详情" : "创建日程");

        dateFormat = "yyyy年MM月dd日 HH:mm";
        titleEdit = (EditText) findViewById(R.id.et_agenda_title);
        locationEdit = (EditText) findViewById(R.id.et_agenda_location);
        fullDaySwitch = (SettingSwitch) findViewById(R.id.switch_full_day);
        startDateText = (TextView) findViewById(R.id.tv_agenda_date_start);
        endDateText = (TextView) findViewById(R.id.tv_agenda_date_end);
        startTimeText = (TextView) findViewById(R.id.et_agenda_start_time);
        endTimeText = (TextView) findViewById(R.id.tv_agenda_end_time);
        expandView = findViewById(R.id.tv_agenda_detail_expand);
        detailLayout = findViewById(R.id.layout_agenda_detail);
        typeText = (TextView) findViewById(R.id.tv_agenda_type_des);
        repeatText = (TextView) findViewById(R.id.tv_agenda_repeat_des);
        remindText = (TextView) findViewById(R.id.tv_agenda_remind_time);
        importanceGroup = (RadioGroup) findViewById(R.id.calendar_add_rg);
        remarkEdit = (TextView) findViewById(R.id.et_agenda_remark);
        deleteButton = (Button) findViewById(R.id.btn_create_agenda_del);
        ImportanceStyles.applyImportanceStyles(importanceGroup);

        titleEdit.addTextChangedListener(textWatcher);
        // Both panels open the same picker; showTimePicker tells start from end by which title
        // resource it receives.
        findViewById(R.id.panel_start_time).setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                showTimePicker(R.string.calendar_title_add_start_time);
            }
        });
        findViewById(R.id.panel_end_time).setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                showTimePicker(R.string.calendar_title_add_over_time);
            }
        });
        expandView.setOnClickListener(clickListener);
        // Re-applies the styles to the whole group before marking the new choice, then stores its
        // index as importance for buildAgenda.
        importanceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.e(TAG, "onCheckedChanged: " + checkedId + group.findViewById(checkedId));
                ImportanceStyles.applyImportanceStyles(group);
                ImportanceStyles.selectImportanceById(group, checkedId);
                importance = ImportanceStyles.indexOfImportanceId(checkedId);
            }
        });

        findViewById(R.id.iv_agenda_voice_input).setOnClickListener(clickListener);
        findViewById(R.id.iv_agenda_voice_input).setBackground(UiUtils.createDefaultRoundedDrawable());
        findViewById(R.id.iv_agenda_img_input).setOnClickListener(clickListener);
        findViewById(R.id.iv_agenda_img_input).setBackground(UiUtils.createDefaultRoundedDrawable());
        clearTimeView = (TextView) findViewById(R.id.btn_clear_time);
        clearTimeView.setBackground(UiUtils.createSelectorDrawable(
                UiUtils.appThemeColor, UiUtils.appThemeColor, Color.parseColor("#9B9B9B")));
        clearTimeView.setOnClickListener(clickListener);

        findViewById(R.id.rl_agenda_type).setOnClickListener(clickListener);
        findViewById(R.id.rl_agenda_repeat).setOnClickListener(clickListener);
        findViewById(R.id.rl_agenda_remind).setOnClickListener(clickListener);
        // Assigned as a field on SettingSwitch; checkedListener rebuilds the range whenever full
        // day is toggled.
        fullDaySwitch.checkedChangeListener = checkedListener;

        // In edit mode the stored times and reminder must survive binding: pickerUsed stops the
        // title watcher from re-parsing the loaded title, and autoRemind stops setDateRange from
        // replacing the reminder.
        if (editMode) {
            pickerUsed = true;
            autoRemind = true;
            expandView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_agenda_voice_input).setVisibility(View.GONE);
            findViewById(R.id.iv_agenda_img_input).setVisibility(View.GONE);
        } else {
            // New entries keep type, repeat and reminder hidden until the expand view is tapped.
            detailLayout.setVisibility(View.GONE);
        }

        bindAgenda();

    }

    /**
     * Replaces the entry with one decoded from a JSON string extra and rebinds; an empty or
     * missing extra leaves the screen unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String increase = intent.getStringExtra("key_calender_content");
        if (!TextUtils.isEmpty(increase)) {
            agenda = new Gson().fromJson(increase, AgendaBean.class);
            bindAgenda();
        }
    }

    /**
     * Edit mode moves focus to the title's parent instead of the title field; a new entry starts
     * with focus in the title.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (editMode) {
            ((View) titleEdit.getParent()).requestFocus();
        } else {
            titleEdit.requestFocus();
        }
    }

    /**
     * Copies the entry into fields and views. For a new entry it instead shows the current range
     * (0 and 0 at first, so a to-do with dash placeholders). In both cases the type, repeat and
     * reminder labels are refreshed from their indices.
     */
    private void bindAgenda() {
        if (agenda != null) {
            dateFormat = agenda.isFullDay() ? "yyyy年MM月dd日":"yyyy年MM月dd日 HH:mm";
            startTime = agenda.getStartTime();
            endTime = agenda.getEndTime();
            customRemind = agenda.getCustomRemind();
            // For a full-day entry, the clock time to restore when the switch goes off is taken
            // from now, with the end one hour (3600000 ms) later, rather than from the stored
            // times.
            if (!agenda.isFullDay()) {
                selectedStart = agenda.getStartTime();
                selectedEnd = agenda.getEndTime();
            } else {
                selectedStart = System.currentTimeMillis();
                selectedEnd = selectedStart + 3600000L;
            }
            titleEdit.setText(agenda.getTitle());
            locationEdit.setText(agenda.getLocation());
            fullDaySwitch.setSwitchChecked(agenda.isFullDay());
            // setDateRange runs before remind is read from the entry, so any default it picks is
            // overwritten by the stored value a few lines below.
            setDateRange(agenda.getStartTime(), agenda.getEndTime());
            type = agenda.getType();
            repeats = agenda.getRepeats();
            remind = agenda.getRemind();
            importance = agenda.getImportance();
            ImportanceStyles.selectImportanceByIndex(importanceGroup, agenda.getImportance());
            remarkEdit.setText(agenda.getRemark());
            // Agenda type 1 is a to-do, which gets its own delete label and its own reminder texts
            // below.
            deleteButton.setText(agenda.getAgendaType() == 1? "删除待办": "删除日程");
        } else {
            // The title is still empty here, so save starts disabled; the text watcher enables it
            // once a title is typed.
            saveButton.setEnabled(false);
            setDateRange(startTime, endTime);
            ImportanceStyles.selectImportanceById(importanceGroup, R.id.calendar_rb_importance_non);
        }
        typeText.setText(AgendaOptHelper.getTypeText(this)[type]);
        repeatText.setText(AgendaOptHelper.getRepeatText()[repeats]);
        // To-dos show a custom time or to-do preset text; schedules go through setRemindType,
        // which picks full-day or timed presets from the switch.
        if(agenda != null && agenda.getAgendaType() == 1){
            showTodoRemindText(remind);
        }else{
            setRemindType(remind);
        }
    }

    /**
     * Opens the shared picker with the full-day state and an initial value. That value is the
     * current start or end, or for an unset end one hour after the start, or one hour after
     * defaultStartTime when both are unset. Example: start set and end 0 opens the end picker at
     * startTime + 3600000.
     */
    private void showTimePicker(int titleId) {
        String title = getResources().getString(titleId);
        final boolean isStart = titleId == R.string.calendar_title_add_start_time;
        TimePickerHelper.getInstance().showTimePicker(context, title, fullDaySwitch.switchButton.isChecked(),
                isStart? (startTime == 0? defaultStartTime: startTime): (endTime == 0? (startTime == 0? defaultStartTime + 3600000L: startTime + 3600000L): endTime),
                new CalendarTimePickerView.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(String parseTime) {
                        // Only the edited side changes; the other keeps its current value and both
                        // go through setDateRange together.
                        long start = startTime;
                        long end = endTime;
                        try {
                            // The picker's string is parsed as yyyy-MM-dd HH:mm; a parse failure
                            // is only printed and leaves the range untouched.
                            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(parseTime);
                            if(isStart){
                                // With full day on, selectedStart is left as is so the clock time
                                // chosen earlier still applies when the switch goes off.
                                selectedStart = fullDaySwitch.switchButton.isChecked()? selectedStart: date.getTime();
                                start = date.getTime();
                            }else{
                                selectedEnd = fullDaySwitch.switchButton.isChecked()? selectedEnd: date.getTime();
                                end = date.getTime();
                            }
                            setDateRange(start, end);
                            // From here on, the title watcher stops deriving times from the title.
                            pickerUsed = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * One handler for the voice, image, expand, type, repeat, reminder and clear taps, dispatched
     * on view id. The option screens return through onActivityResult under request codes 1110
     * (repeat), 1111 and 1112 (reminder) and 1113 (type), and voice input returns under 1114.
     */
    private View.OnClickListener clickListener = new ContinuousClickListener() {
        @Override
        public void onContinuousClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_agenda_voice_input) {
                ARouter.getInstance().build("/app/calendar/voice")
                        .navigation(CreateAgendaActivity.this, 1114);
            } else if (id == R.id.iv_agenda_img_input) {
                // Image input gets a file path in the cache directory and is started without a
                // request code, so no result comes back here.
                ARouter.getInstance().build("/app/calendar/image")
                        .withString("outputFilePath", new File(getCacheDir(), "agenda_image.jpg").getAbsolutePath())
                        .withString("contentType", "general")
                        .navigation();
            } else if (id == R.id.tv_agenda_detail_expand) {
                expandView.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
            } else if (id == R.id.rl_agenda_repeat) {
                // Both times 0 means the entry is a to-do, and to-dos cannot repeat.
                if(startTime == 0 && endTime == 0){
                    ToastUtils.show("待办不可以选择重复");
                    return;
                }
                ARouter.getInstance().build("/app/calendar/createAgenda/agendaOpt")
                        .withBoolean("full_day", fullDaySwitch.switchButton.isChecked())
                        .withInt("is_for", 0)
                        .withInt("current_select", repeats)
                        .withLong("custom_time", customRemind)
                        .navigation(CreateAgendaActivity.this, 1110);
            } else if (id == R.id.rl_agenda_type) {
                ARouter.getInstance().build("/app/calendar/createAgenda/agendaOpt")
                        .withBoolean("full_day", fullDaySwitch.switchButton.isChecked())
                        .withInt("is_for", 2)
                        .withInt("current_select", type)
                        .withLong("custom_time", customRemind)
                        .navigation(CreateAgendaActivity.this, 1113);
            } else if (id == R.id.rl_agenda_remind) {
                // To-dos open the reminder options in mode 3 and answer under 1112, which carries
                // a custom time; timed entries use mode 1 and answer under 1111.
                int isFor = (startTime == 0 && endTime == 0)? 3: 1;
                int requestCode = (startTime == 0 && endTime == 0)? 1112: 1111;
                ARouter.getInstance().build("/app/calendar/createAgenda/agendaOpt")
                        .withBoolean("full_day", fullDaySwitch.switchButton.isChecked())
                        .withInt("is_for", isFor)
                        .withInt("current_select", remind)
                        .withLong("custom_time", customRemind)
                        .navigation(CreateAgendaActivity.this, requestCode);
            } else if (id == R.id.btn_clear_time) {
                // Turns the entry into a to-do: both times 0, with repeat and reminder back to
                // index 0.
                setDateRange(0, 0);
                //把自动重置提醒关闭
                autoRemind = false;
                setRepeatType(0);
                setRemindType(0);
                clearTimeView.setEnabled(false);
            }
        }
    };

    /**
     * Save handler; returns at once without a network. New entries are validated, normalized for
     * full day and added. Edits are validated and then confirmed in a popup whose choices depend
     * on whether the stored entry repeats.
     */
    private View.OnClickListener rightClickListener = new ContinuousClickListener() {
        @Override
        public void onContinuousClick(View v) {
            if (!NetworkUtils.isNetworkAvailable(baseApp)) {
                return;
            }
            if (editMode) {
                final AgendaBean agendaBean = buildAgenda();
                if (isValidAgenda(agendaBean)) {
                    // For a non-repeating original, save copies the stored id and raw reference
                    // onto a fresh bean and makes it the current entry before handing it to
                    // saveAgenda.
                    if(agenda.getRepeats() == 0){
                        List<String> chooseList = new ArrayList<>();
                        List<View.OnClickListener> actionList = new ArrayList<>();
                        chooseList.add("保存更改");
                        chooseList.add("放弃更改");
                        actionList.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AgendaBean bean = buildAgenda();
                                bean.setId(agenda.getId());
                                bean.setRaw(agenda.getRaw());
                                agenda = bean;
                                ((CreateAgendaPresenter) mPresenter).saveAgenda(agenda);
                            }
                        });
                        actionList.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        new CommonListPopup(CreateAgendaActivity.this, chooseList, actionList);
                        return;
                    }
                    List<String> chooseList = new ArrayList<>();
                    List<View.OnClickListener> actionList = new ArrayList<>();
                    // Saving only this occurrence is offered only when the repeat setting is
                    // unchanged.
                    if(agenda.getRepeats() == repeats){
                        chooseList.add("仅保存此日程");
                        actionList.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AgendaBean newAgenda = buildAgenda();
                                // The occurrence is saved without repeat; its start is divided by
                                // 1000 because delDays is filled with seconds, and both the series
                                // and the new entry go to updateRepeatAgenda.
                                newAgenda.setRepeats(0);
                                CreateAgendaPresenter presenter = (CreateAgendaPresenter) mPresenter;
                                //原重复日程跳过这一天
                                AgendaBean raw = agenda.getRaw();
                                raw.getDelDays().add(Long.valueOf(agenda.getStartTime() / 1000L));
                                presenter.updateRepeatAgenda(raw, newAgenda);
                            }
                        });
                    }
                    chooseList.add("保存所有将来日程");
                    actionList.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AgendaBean bean = buildAgenda();
                            CreateAgendaPresenter presenter = (CreateAgendaPresenter) mPresenter;
                            // The edited occurrence is the series' first when the raw entry starts
                            // at the same time; only then is the whole series saved under the
                            // existing id.
                            if(agenda.getRaw() != null && agenda.getRaw().getStartTime() == agenda.getStartTime()){
                                //干净更改整个重复
                                bean.setId(agenda.getId());
                                presenter.saveAgenda(bean);
                            }else{
                                //拆分原来的重复，新变更为另外一个重复
                                AgendaBean clipAgenda = agenda.getRaw();
                                // The original series ends at this occurrence's start, and
                                // updateRepeatAgenda receives both it and the new entry.
                                clipAgenda.setRepeatEndTime(agenda.getStartTime());
                                presenter.updateRepeatAgenda(clipAgenda, bean);
                            }
                        }
                    });
                    chooseList.add("放弃更改");
                    actionList.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    new CommonListPopup(CreateAgendaActivity.this, "此日程为重复日程", chooseList, actionList);
                }
            } else {
                AgendaBean agendaBean = buildAgenda();
                if (isValidAgenda(agendaBean)) {
                    CreateAgendaPresenter presenter = (CreateAgendaPresenter) mPresenter;
                    CreateAgendaPresenter.normalizeFullDay(agendaBean);
                    presenter.addAgenda(agendaBean);
                }
            }
        }
    };

    /**
     * Runs when the full-day switch changes and pushes the resulting range through setDateRange,
     * which lays out the labels according to the switch. Switching on keeps the stored times
     * unchanged.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //切换为非全天时，用之前选定的时分秒还原开始和结束时间
            long newStart = startTime;
            long newEnd = endTime;
            // Example: a start at 00:00 with selectedStart at 14:30:00 becomes the same day at
            // 14:30:00, keeping the start's own milliseconds; unset sides stay 0.
            if(!isChecked){
                if(newStart != 0){
                    Calendar selectedCal = Calendar.getInstance();
                    selectedCal.setTimeInMillis(selectedStart);
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTimeInMillis(startTime);
                    startCal.set(Calendar.HOUR_OF_DAY, selectedCal.get(Calendar.HOUR_OF_DAY));
                    startCal.set(Calendar.MINUTE, selectedCal.get(Calendar.MINUTE));
                    startCal.set(Calendar.SECOND, selectedCal.get(Calendar.SECOND));
                    newStart = startCal.getTimeInMillis();
                }
                if(newEnd != 0){
                    Calendar selectedCal = Calendar.getInstance();
                    selectedCal.setTimeInMillis(selectedEnd);
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(endTime);
                    endCal.set(Calendar.HOUR_OF_DAY, selectedCal.get(Calendar.HOUR_OF_DAY));
                    endCal.set(Calendar.MINUTE, selectedCal.get(Calendar.MINUTE));
                    endCal.set(Calendar.SECOND, selectedCal.get(Calendar.SECOND));
                    newEnd = endCal.getTimeInMillis();
                }
            }
            setDateRange(newStart, newEnd);
            dateFormat = isChecked ? "yyyy年MM月dd日" : "yyyy年MM月dd日 HH:mm";
        }
    };

    /**
     * Snapshots the form into a new bean with trimmed texts; both times 0 marks it as a to-do
     * (agenda type 1), otherwise the bean's own agenda type is kept. Id and raw are not copied, so
     * callers set them when needed.
     */
    @NonNull
    public final AgendaBean buildAgenda() {
        AgendaBean agenda = new AgendaBean();
        agenda.setTitle(titleEdit.getText().toString().trim());
        agenda.setLocation(locationEdit.getText().toString().trim());
        agenda.setFullDay(fullDaySwitch.switchButton.isChecked());
        agenda.setType(type);
        agenda.setRepeats(repeats);
        agenda.setRemind(remind);
        agenda.setImportance(importance);
        agenda.setRemark(remarkEdit.getText().toString().trim());
        if((startTime == 0) && (endTime == 0)){
            agenda.setAgendaType(1);
        }
        agenda.setStartTime(startTime);
        agenda.setEndTime(endTime);
        agenda.setCustomRemind(customRemind);
        return agenda;
    }

    /**
     * Shows a toast for the first failing rule and returns false: empty title, an end without a
     * start, a start after the end, or a repeating entry whose day span reaches its limit. A start
     * with no end passes. Example: repeats 2 gives a limit of 7, so a span counted as 7 or more by
     * TimeUtils.daysBetween is rejected.
     */
    private static boolean isValidAgenda(AgendaBean agendaBean) {
        if (TextUtils.isEmpty(agendaBean.getTitle())) {
            ToastUtils.show("标题不能为空");
            return false;
        }
        if (agendaBean.getStartTime() == 0 && agendaBean.getEndTime() != 0) {
            ToastUtils.show("请选择开始时间");
            return false;
        }
        if (agendaBean.getStartTime() != 0 && agendaBean.getEndTime() != 0 && agendaBean.getStartTime() > agendaBean.getEndTime()) {
            ToastUtils.show("起始时间应小于结束时间");
            return false;
        }
        int interval = TimeUtils.daysBetween(agendaBean.getStartTime(), agendaBean.getEndTime());
        // repeats must lie in 0..5, the indices of REPEAT_INTERVALS.
        int maxInterval = REPEAT_INTERVALS[agendaBean.getRepeats()];
        if (agendaBean.getRepeats() != 0 && interval >= maxInterval) {
            ToastUtils.show("该重复日程持续时间过长，请重新设置");
            return false;
        }
        return true;
    }

    /**
     * Deletes through a popup. Repeating entries offer deleting this occurrence only, via
     * CalendarDataManager.delOnce with its result passed to onUpdateResult, or deleting all future
     * ones. Other entries get a single confirm that deletes the entry.
     */
    public void onDeleteClick(View view) {
        List<String> chooseList = new ArrayList<>();
        List<View.OnClickListener> actionList = new ArrayList<>();
        if(agenda.getRepeats() > 0){
            chooseList.add("仅删除此日程");
            chooseList.add("删除所有将来日程");
            actionList.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateAgendaPresenter presenter = (CreateAgendaPresenter) mPresenter;
                    CalendarDataManager.getInstance(presenter.context).delOnce(agenda, new BaseHttpCallback<Integer>() {
                        @Override
                        public void afterReq(Integer result) {
                            onUpdateResult(result);
                        }
                    });
                }
            });
            actionList.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateAgendaPresenter presenter = (CreateAgendaPresenter) mPresenter;
                    AgendaBean current = agenda;
                    // From the first occurrence the whole series is deleted; from a later one the
                    // series is instead ended at this occurrence's start and saved.
                    if (current.getRaw() != null && current.getRaw().getStartTime() == current.getStartTime()) {
                        presenter.deleteAgenda(current);
                    } else {
                        AgendaBean raw = current.getRaw();
                        raw.setRepeatEndTime(current.getStartTime());
                        presenter.saveAgenda(raw);
                    }
                }
            });
        }else{
            chooseList.add("确定");
            actionList.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CreateAgendaPresenter) mPresenter).deleteAgenda(agenda);
                }
            });
        }
        new CommonListPopup(this, chooseList, actionList);
    }

    /**
     * 0 means success: a refresh event is posted, the current form is returned under the same key
     * this screen reads its entry from, and the screen closes. Any other value keeps it open with
     * a failure toast.
     */
    public final void onUpdateResult(int result){
        if(result == 0){
            EventBusHelper.getInstance().post("refresh");
            Intent data = new Intent();
            data.putExtra("key_calender_content", buildAgenda());
            setResult(Activity.RESULT_OK, data);
            finish();
        }else{
            ToastUtils.show("修改失败");
        }
    }

    /**
     * Applies choices from the option screens when the result is OK, keyed by request code; a
     * missing current_select (-1) changes nothing. A voice result without data closes this screen.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data == null && requestCode == 1114) {
                finish();
            } else {
                int result = data.getIntExtra("current_select", -1);
                if (result != -1) {
                    switch (requestCode) {
                        case 1110: {
                            setRepeatType(result);
                            break;
                        }
                        case 1111: {
                            //任何提醒動作都標記為非自動重置模式
                            autoRemind = true;
                            setRemindType(result);
                            break;
                        }
                        // To-do reminder: a non-zero custom time counts as a chosen reminder and
                        // blocks setDateRange's default, while 0 lets the defaults back in.
                        case 1112: {
                            remind = result;
                            customRemind = data.getLongExtra("custom_time", 0);
                            autoRemind = customRemind != 0;
                            showTodoRemindText(result);
                            break;
                        }
                        case 1113: {
                            type = result;
                            typeText.setText(AgendaOptHelper.getTypeText(this)[result]);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A custom time takes precedence over the preset; result indexes the to-do preset list.
     */
    private void showTodoRemindText(int result){
        remindText.setText((customRemind != 0)? AgendaTimeFormat.formatCompactDateTime(customRemind): AgendaOptHelper.getNotifyTodoText()[result]);
    }

    /**
     * Stores the index and shows its text from the full-day or timed preset list chosen by the
     * switch at call time, so the index must be valid for that list.
     */
    private void setRemindType(int result){
        remind = result;
        String[] items = fullDaySwitch.switchButton.isChecked() ? AgendaOptHelper.getNotifyFullDayText() : AgendaOptHelper.getNotifyText();
        String text = items[result];
        remindText.setText(text);
    }

    /**
     * Stores the repeat index, which isValidAgenda later uses to look up REPEAT_INTERVALS.
     */
    private void setRepeatType(int result){
        repeats = result;
        repeatText.setText(AgendaOptHelper.getRepeatText()[result]);
    }

    /**
     * Keeps save enabled only with a non-empty title and, until pickerUsed is set, reads a date
     * and/or time out of the title to set the start.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable etWhat) {
            String what = etWhat.toString().trim();
            saveButton.setEnabled(!TextUtils.isEmpty(what));
            if (!pickerUsed) {
                String date = DateParser.parseDate(what);
                String time = DateParser.parseTime(what);
                // When nothing is recognised, the start is cleared but the end is kept.
                if (TextUtils.isEmpty(date) && TextUtils.isEmpty(time)) {
                    setDateRange(0L, endTime);
                    return;
                }

                // A date without a time means a full-day entry; its start is that date parsed with
                // no clock part.
                boolean fullDay = !TextUtils.isEmpty(date) && TextUtils.isEmpty(time);
                long newStart;
                if (fullDay) {
                    Date dateVal = TimeUtils.parseDate(date, "yyyy年M月d日");
                    if (dateVal == null)
                        newStart = selectedStart;
                    else
                        newStart = dateVal.getTime();
                } else if (TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                    // A time alone is placed on the day of selectedStart, or of defaultStartTime
                    // when none is selected yet, by formatting that day and parsing it again with
                    // the time appended. Whenever a parse fails, selectedStart is used.
                    long base = selectedStart == 0 ? defaultStartTime : selectedStart;
                    String prefix = TimeUtils.formatTime(base, "yyyy年M月d日");
                    Date dateVal = TimeUtils.parseDate(prefix + time, "yyyy年M月d日HH:mm");
                    if (dateVal == null)
                        newStart = selectedStart;
                    else
                        newStart = dateVal.getTime();
                } else {
                    Date dateVal = TimeUtils.parseDate(date + time, "yyyy年M月d日HH:mm");
                    if (dateVal == null)
                        newStart = selectedStart;
                    else
                        newStart = dateVal.getTime();
                }
                // Only timed results update selectedStart, so a full-day guess keeps the clock
                // time to restore later.
                if (!fullDay) {
                    selectedStart = newStart;
                }
                // The switch is set to match before setDateRange so the labels use the matching
                // layout.
                fullDaySwitch.setSwitchChecked(fullDay);
                setDateRange(newStart, endTime);
            }
        }
    };

    /**
     * Validates and colours the end, stores the new times, redraws both label pairs and, while
     * autoRemind is false, resets the reminder. Needs the views and saveButton to exist.
     */
    final void setDateRange(long startDate, long endDate) {
        int endTextColor = R.color.calendar_add_agenda_text_color;
        // Worked cases: (0,0) and (start,0) pass; (10,5) fails; (5,5) fails on a timed entry but
        // passes with full day on. (0,5) passes here and is rejected later by isValidAgenda.
        if( startDate >= endDate && (startDate == 0 || endDate != 0) &&
                (startDate != 0 || endDate != 0) &&
                (!fullDaySwitch.switchButton.isChecked() || startDate != endDate)){
            endTextColor = R.color.calendar_text_color_agenda_item_timeout;
            saveButton.setEnabled(false);
        }else{
            boolean valid = !TextUtils.isEmpty(titleEdit.getText().toString().trim());
            saveButton.setEnabled(valid);
        }
        endDateText.setTextColor(getResources().getColor(endTextColor));
        endTimeText.setTextColor(getResources().getColor(endTextColor));
        // Compares the old and new to-do state before the fields are overwritten; flipping between
        // having times and having none lets the default reminder be recomputed.
        if(((startTime == 0) && (endTime == 0)) != ((startDate == 0) && (endDate == 0))){
            autoRemind = false;
        }
        startTime = startDate;
        endTime = endDate;
        // Dates in the current year drop the year; dates in other years put it on its own line
        // before month and day.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        if (startDate == 0) {
            // Unset sides show dash placeholders laid out like the full-day or timed text.
            String dateText = fullDaySwitch.switchButton.isChecked() ? "星期-" : "--月--日   星期-";
            String timeText = fullDaySwitch.switchButton.isChecked() ? "--月--日" : "--:--";
            startDateText.setText(dateText);
            startTimeText.setText(timeText);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startDate);
            int yearNum = calendar.get(Calendar.YEAR);
            int monthNum = calendar.get(Calendar.MONTH) + 1;
            int dayNum = calendar.get(Calendar.DAY_OF_MONTH);
            int wNum = calendar.get(Calendar.DAY_OF_WEEK);
            int hourNum = calendar.get(Calendar.HOUR_OF_DAY);
            int minuteNum = calendar.get(Calendar.MINUTE);
            String hour = hourNum < 10 ? "0" + hourNum : String.valueOf(hourNum);
            String minute = minuteNum < 10 ? "0" + minuteNum : String.valueOf(minuteNum);
            String date = (currentYear == yearNum ? "" : yearNum + "年\r\n") + monthNum + "月" + dayNum + "日";
            String week = weekNames[wNum - 1];
            String time = hour + ":" + minute;
            // Timed layout shows date and weekday above and time below; full day shows the weekday
            // above and the date below.
            String dateText = !fullDaySwitch.switchButton.isChecked() ? date + "   " + week : week;
            String timeText = !fullDaySwitch.switchButton.isChecked() ? time : date;
            startDateText.setText(dateText);
            startTimeText.setText(timeText);
        }
        if (endDate == 0) {
            String dateText = fullDaySwitch.switchButton.isChecked() ? "星期-" : "--月--日   星期-";
            String timeText = fullDaySwitch.switchButton.isChecked() ? "--月--日" : "--:--";
            endDateText.setText(dateText);
            endTimeText.setText(timeText);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(endDate);
            int yearNum = calendar.get(Calendar.YEAR);
            int monthNum = calendar.get(Calendar.MONTH) + 1;
            int dayNum = calendar.get(Calendar.DAY_OF_MONTH);
            int wNum = calendar.get(Calendar.DAY_OF_WEEK);
            int hourNum = calendar.get(Calendar.HOUR_OF_DAY);
            int minuteNum = calendar.get(Calendar.MINUTE);
            String hour = hourNum < 10 ? "0" + hourNum : String.valueOf(hourNum);
            String minute = minuteNum < 10 ? "0" + minuteNum : String.valueOf(minuteNum);
            String date = (currentYear == yearNum ? "" : yearNum + "年\r\n") + monthNum + "月" + dayNum + "日";
            String week = weekNames[wNum - 1];
            String time = hour + ":" + minute;
            String dateText = !fullDaySwitch.switchButton.isChecked() ? date + "   " + week : week;
            String timeText = !fullDaySwitch.switchButton.isChecked() ? time : date;
            endDateText.setText(dateText);
            endTimeText.setText(timeText);
        }

        clearTimeView.setEnabled(!(startTime == 0 && endTime == 0));

        // Default reminder: index 0 for a to-do, 2 when TimeUtils.daysBetween from now to the
        // start is under 2, otherwise 7, each read from the list matching the switch.
        if (!autoRemind) {
            if (startTime == 0)
                setRemindType(0);
            else {
                int dayInterval = TimeUtils.daysBetween(System.currentTimeMillis(), startTime);
                setRemindType(dayInterval < 2 ? 2 : 7);
            }
        }
    }

    /**
     * Built with the application context; the listeners cast mPresenter back to
     * CreateAgendaPresenter.
     */
    @Override
    public BasePresenter2 initPresenter() {
        return new CreateAgendaPresenter(getApplicationContext());
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    /**
     * Sets editMode from mode and creates the save button with its handler; onCreate, bindAgenda
     * and setDateRange rely on both.
     */
    @Override
    protected View createRightView() {
        editMode = mode == 110;
        saveButton = generateTextRightView(editMode ? "保存" : "确定");
        saveButton.setOnClickListener(rightClickListener);
        return saveButton;
    }


}
