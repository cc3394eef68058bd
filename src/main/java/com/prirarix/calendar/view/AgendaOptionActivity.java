/*
 * Lets the user pick one option from a label list chosen by the injected pickerType, and hands the
 * pick back to the caller. onCreate picks the label array and builds one checkable row per label.
 * For reminders, label 0 goes in the header row. Every row goes into itemViews, so a row's
 * position there equals its label index. The shared click listener leaves only the clicked row
 * checked and stores its index in currentSelect; for to-do reminders, option 1 also opens a time
 * picker that sets customTime. finish packs currentSelect and customTime into the result intent.
 */
package com.prirarix.calendar.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsCheckBox;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.timeselector.CalendarTimePickerView;
import com.prirarix.baselib.widget.timeselector.TimeSelector;
import com.prirarix.calendar.R;
import com.prirarix.calendar.model.AgendaOptHelper;
import com.prirarix.calendar.parse.AgendaTimeFormat;
import com.prirarix.calendar.parse.TimePickerHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 日程选项设置
 */

@Route(path = "/app/calendar/createAgenda/agendaOpt")
public class AgendaOptionActivity extends TitleBarActivity {

    // 0 重复, 1 提醒, 2 类型, 3 待办提醒
    @Autowired(name = "is_for")
    int pickerType;


    /**
     * Index of the selected label: it starts as the caller's value, is overwritten on each click
     * and is returned as current_select.
     */
    @Autowired(name = "current_select")
    int currentSelect;

    @Autowired(name = "full_day")
    boolean fullDay;

    /**
     * Custom reminder time in epoch milliseconds; 0 means no time is set when labels are drawn.
     */
    @Autowired(name = "custom_time")
    long customTime;

    /**
     * Rows in label order, so indexOf on a clicked row gives the label index used for
     * currentSelect.
     */
    private List<LinearLayout> itemViews = new ArrayList<>();

    private String[] optionTexts;

    private LinearLayout headerView;
    private LinearLayout contentView;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This works only because rows were added to itemViews in label order; for reminders
            // the header is index 0 and the first inflated row is index 1.
            currentSelect = itemViews.indexOf(view);
            // Every row is cleared first so that, once the clicked row is checked below, only one
            // check box is on.
            for (LinearLayout itemView : itemViews) {
                IconicsCheckBox box = (IconicsCheckBox) itemView.findViewById(R.id.agenda_opt_item_cb);
                styleCheckBox(box);
                box.setChecked(false);
            }
            IconicsCheckBox checkBox = (IconicsCheckBox) view.findViewById(R.id.agenda_opt_item_cb);
            styleCheckBox(checkBox);
            checkBox.setChecked(true);

            //待办判断
            if ((3 == pickerType) && (currentSelect == 1)) {
                // The picker starts at the current customTime. Its callback parses the chosen
                // string; on a ParseException customTime keeps its old value, but the label is
                // still rewritten with it.
                TimePickerHelper.getInstance().showTimePicker(context, "请选择提醒时间", false, customTime, new CalendarTimePickerView.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(String str) {
                        try {
                            customTime = TimeSelector.DATE_FORMAT.parse(str).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String timeStr = AgendaTimeFormat.formatDateTime(customTime);
                        TextView agenda_opt_item_tv_text = (TextView) view.findViewById(R.id.agenda_opt_item_tv_text);
                        // view is the clicked row, which here is option 1, so its label becomes
                        // that option's text followed by the formatted time.
                        agenda_opt_item_tv_text.setText(optionTexts[1] + timeStr);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity_agenda_opt);

        // Any unknown pickerType falls back to the repeat labels, the same as case 0.
        switch (pickerType) {
            case 1:
                setIphoneTitle("");
                optionTexts = fullDay ? AgendaOptHelper.getNotifyFullDayText() : AgendaOptHelper.getNotifyText();
                break;
            case 3:
                setIphoneTitle("");
                optionTexts = AgendaOptHelper.getNotifyTodoText();
                break;
            case 0:
                setIphoneTitle("");
                optionTexts = AgendaOptHelper.getRepeatText();
                break;
            case 2:
                setIphoneTitle("");
                optionTexts = AgendaOptHelper.getTypeText(this);
                break;
            default:
                setIphoneTitle("");
                optionTexts = AgendaOptHelper.getRepeatText();
                break;
        }

        headerView = (LinearLayout) findViewById(R.id.agenda_opt_header);
        contentView = (LinearLayout) findViewById(R.id.agenda_opt_content);

        //提醒选项的第一项单独显示在头部
        if (1 == pickerType) {
            itemViews.add(headerView);
            bindItem(headerView, optionTexts[0], currentSelect == 0);
        } else {
            headerView.setVisibility(View.GONE);
        }

        // Starts at 1 for reminders because label 0 already sits in the header; with five labels
        // that gives the header plus four inflated rows, itemViews indices 0 to 4.
        for (int i = (1 == pickerType ? 1 : 0); i < optionTexts.length; i++) {
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.calendar_item_agenda_option, null);
            bindItem(itemView, optionTexts[i], currentSelect == i);
            itemViews.add(itemView);
            contentView.addView(itemView);
        }
    }

    private void bindItem(LinearLayout view, String text, boolean check) {
        view.setOnClickListener(itemClickListener);
        TextView textView = (TextView) view.findViewById(R.id.agenda_opt_item_tv_text);
        // The match is on label text, not on pickerType, so any row whose text equals the second
        // to-do label gets the saved time appended when customTime is not 0.
        if (text.equals(AgendaOptHelper.getNotifyTodoText()[1])) {  //待办  添加时间处理
            textView.setText((customTime != 0L) ? (text + AgendaTimeFormat.formatDateTime(customTime)) : text);
        } else {
            textView.setText(text);
        }

        IconicsCheckBox checkBox = (IconicsCheckBox) view.findViewById(R.id.agenda_opt_item_cb);
        // Styling comes before setChecked so the themed checked icon is in place when the state is
        // drawn.
        styleCheckBox(checkBox);
        checkBox.setChecked(check);
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("current_select", currentSelect);
        if (3 == pickerType) {
            // For to-do reminders, option 0 reports custom_time 0 even if a time was picked
            // earlier; other picker types return customTime unchanged.
            customTime = (currentSelect == 0) ? 0L : customTime;
        }
        intent.putExtra("custom_time", customTime);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Builds a new 16dp check icon in the app theme color on each call and sets it only as the
     * checked icon.
     */
    private void styleCheckBox(IconicsCheckBox checkBox) {
        IconicsDrawable iconicsDrawable = new IconicsDrawable(this);
        iconicsDrawable.icon(WhistleIconFont.Icon.ico_check_gou).color(getResources().getColor(R.color.app_theme_color)).sizeDp(16);
        checkBox.setCheckedIcon(iconicsDrawable);
    }
}
