/*
 * Drives a calendar screen that shows a month grid, the agendas of the selected day and a to-do
 * list. A month change asks CalendarListPresenter to load that month, and the loaded agendas are
 * bucketed into agendaMap by groupAgendasByDate using their yyyyMMdd start date. updateSchemeDates
 * then marks those days on the grid and re-selects the current day, so onDateSelected rebuilds the
 * heading, the day list and the to-do list. EventBus events (filters, refresh strings, agenda
 * beans, calendars, settings objects, to-do row views) re-enter these same paths, which is why the
 * fragment registers in onCreate and unregisters in onDestroy. The selected date, current month
 * and the selected day's list are state shared across these methods.
 */
package com.prirarix.calendar.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.prirarix.baselib.http.BaseDataObject;
import com.prirarix.baselib.http.BaseHttpCallback;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.util.LocalDataStore;
import com.prirarix.baselib.view.BasePresenter;
import com.prirarix.baselib.view.BaseView;
import com.prirarix.baselib.view.LoadingFragment;
import com.prirarix.baselib.widget.RoundTagSpan;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.calendarview.CalendarView;
import com.prirarix.calendar.R;
import com.prirarix.calendar.action.AgendaCheckClickListener;
import com.prirarix.calendar.action.AgendaItemClickListener;
import com.prirarix.calendar.action.CreateAgendaClickListener;
import com.prirarix.calendar.parse.AgendaTimeFormat;
import com.prirarix.calendar.parse.ImportanceStyles;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.CalendarDataManager;
import com.prirarix.calendar.model.CalendarFilterBean;
import com.prirarix.calendar.presenter.CalendarListPresenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

/**
 * 日历-日程列表
 */
public class CalendarListFragment extends LoadingFragment implements View.OnClickListener, BaseView, CalendarView.OnDateSelectedListener, CalendarView.OnMonthChangeListener {

    private TextView dateTextView;
    private LinearLayout todoContainer;
    private LinearLayout agendaContainer;

    /**
     * Agendas grouped by start day, keyed by a yyyyMMdd string. LinkedHashMap keeps days in
     * insertion order, which is the order updateSchemeDates hands dates to the calendar widget.
     */
    public Map<String, List<AgendaBean>> agendaMap = new LinkedHashMap<>();

    /**
     * Copied into agendaMap before the pending agendas are bucketed. putAll shares the list
     * instances, so adding to a day bucket also changes the list held here.
     */
    private Map<String, List<AgendaBean>> cachedAgendaMap = new LinkedHashMap<>();

    CalendarView calendarView;
    public List<AgendaBean> agendaList;
    private List<AgendaBean> todoDoneList = new ArrayList<>();
    /**
     * Flat list of loaded agendas waiting to be bucketed by groupAgendasByDate; cleared on every
     * month change so an old month's items are not regrouped.
     */
    public List<AgendaBean> pendingAgendas = new ArrayList<>();
    /**
     * Day currently shown in the list, with a 1-based month as used by the calendar widget.
     */
    private com.prirarix.baselib.widget.calendarview.Calendar selectedDate;

    /**
     * Year and month last passed to onMonthChange; refreshData and filterTodayFinished use them
     * instead of selectedDate's month.
     */
    private int curYear, curMonth;
    /**
     * Day to scroll to once the reload started by refreshDataAndScroll has been rendered;
     * updateSchemeDates consumes it and sets it back to null.
     */
    private Calendar pendingScrollCalendar;

    /**
     * The selected day's list taken straight from agendaMap, not a copy, so reordering it in
     * showAgendaList also reorders the map's bucket.
     */
    private List<AgendaBean> dayAgendas;
    private CalendarFilterBean filterBean;
    private View scrollChildView;
    /**
     * Empty-state view, inflated once and reused each time the day has no agendas; the to-do
     * refresh checks it by identity.
     */
    private View emptyView;

    @Override
    public final BasePresenter getPresenter() {
        // Builds a new presenter on each call; the casts of presenter to CalendarListPresenter
        // below depend on it being this type.
        return new CalendarListPresenter(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; without it none of the @Subscribe methods below
        // would receive events.
        EventBusHelper.register(this);
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.calendar_fragment_calendar_list, null);
        calendarView = contentView.findViewById(R.id.calendarView);
        dateTextView = contentView.findViewById(R.id.tv_calendar_list_date);
        agendaContainer = contentView.findViewById(R.id.ll_calendar_item_container);
        todoTitleView = contentView.findViewById(R.id.tv_calendar_list_todo_title);
        todoContainer = contentView.findViewById(R.id.ll_calendar_todo_item_container);
        dividerTop = contentView.findViewById(R.id.divider1);
        dividerBottom = contentView.findViewById(R.id.divider2);
        calendarView.setOnDateSelectedListener(this);
        calendarView.setOnMonthChangeListener(this);
        // Keeps the widget from forcing today as the selection; the fragment tracks the selection
        // itself in selectedDate.
        calendarView.setSelectToday(false);

        // Applies week start and lunar display from stored preferences before the first draw;
        // getSettingEvent reruns it later.
        applyCalendarSettings();

        contentView.findViewById(R.id.tv_todo_finish).setOnClickListener(this);

        scrollChildView = contentView.findViewById(R.id.scroll_child_view);

        // Starts the selection on today. java.util.Calendar months are 0-based while the widget's
        // are 1-based, hence the +1 (March is 2 in Java, 3 here).
        selectedDate = new com.prirarix.baselib.widget.calendarview.Calendar();
        selectedDate.setYear(Calendar.getInstance().get(Calendar.YEAR));
        selectedDate.setMonth(Calendar.getInstance().get(Calendar.MONTH) + 1);
        selectedDate.setDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        return contentView;
    }

    /**
     * 选择日期回调
     *
     * 当前界面的一些组件:<br>
     * 1. 顶部日期显示;<br>
     * 2. 某一天的日程列表;<br>
     * 3. 待办清单
     *
     * @param calendar
     * @param isClick  点击或滑动(是否选中)
     */
    @Override
    public void onDateSelected(com.prirarix.baselib.widget.calendarview.Calendar calendar, boolean isClick) {
        selectedDate = calendar;
        // Broadcasts the widget's Calendar type. scrollTo below subscribes to java.util.Calendar,
        // a different class, so this post does not loop back into it.
        EventBusHelper.getInstance().post(calendar);

        boolean isToday = isToday(calendar);
        int week = calendar.getWeek();
        // week indexes a seven-entry table, so it must lie in 0..6 or the lookup throws.
        String weekStr = "  " + (new String[]{"", "", "", "", "", "", ""})[week];
        String text;

        // Heading text is chosen by case: today, exactly one day ahead, exactly two days ahead,
        // another day in the current year (month and day), or a day in another year (year, month
        // and day).
        if (isToday) {
            text = "";
        } else {
            // Each branch rebuilds a java.util.Calendar from the widget date; the time of day
            // stays at the current clock time, which daysFromToday receives with the date.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.set(Calendar.YEAR, calendar.getYear());
            tomorrow.set(Calendar.MONTH, calendar.getMonth() - 1);
            tomorrow.set(Calendar.DAY_OF_MONTH, calendar.getDay());
            boolean isTomorrow = TimeUtils.daysFromToday(tomorrow.getTimeInMillis()) == 1;
            if (isTomorrow) {
                text = "" + weekStr;
            } else {
                Calendar afterTomorrow = Calendar.getInstance();
                afterTomorrow.set(Calendar.YEAR, calendar.getYear());
                afterTomorrow.set(Calendar.MONTH, calendar.getMonth() - 1);
                afterTomorrow.set(Calendar.DAY_OF_MONTH, calendar.getDay());
                boolean isTwoDaysAfter = TimeUtils.daysFromToday(afterTomorrow.getTimeInMillis()) == 2;
                if (isTwoDaysAfter) {
                    text = "" + weekStr;
                } else {
                    Calendar curDt = Calendar.getInstance();
                    curDt.set(Calendar.YEAR, calendar.getYear());
                    curDt.set(Calendar.MONTH, calendar.getMonth() - 1);
                    curDt.set(Calendar.DAY_OF_MONTH, calendar.getDay());
                    long calTime = curDt.getTimeInMillis();
                    boolean isSameYear = TimeUtils.isSameYear(System.currentTimeMillis(), calTime);
                    if (isSameYear) {
                        text = calendar.getMonth() + "" + calendar.getDay() + "" + weekStr;
                    } else {
                        text = calendar.getYear() + "" + calendar.getMonth() + "" + calendar.getDay() + "" + weekStr;
                    }
                }
            }
        }
        dateTextView.setText(text);

        // Looks up the day's bucket with the same key shape groupAgendasByDate writes, with month
        // and day zero-padded to two digits (3 becomes "03"). A day with no agendas yields null,
        // which showAgendaList turns into the empty view.
        dayAgendas = agendaMap.get(calendar.getYear() + "" + (calendar.getMonth() > 9 ? calendar.getMonth() + "" : "0" + (calendar.getMonth() + "")) + (calendar.getDay() > 9 ? calendar.getDay() + "" : "0" + (calendar.getDay() + "")));

        List<AgendaBean> waitShowAgendas;
        // Reapplies the last stored filter when the date changes, so switching days keeps the
        // user's type filter.
        if (null == filterBean || filterBean.isNoFilter() || filterBean.getFilterList() == null) {
            waitShowAgendas = dayAgendas;
        } else {
            waitShowAgendas = filterAgendas(filterBean.getFilterList());
        }
        // 处理某一天日程列表
        showAgendaList(waitShowAgendas);

        // The to-do list depends on selectedDate, so it is rebuilt on every selection, not only on
        // data reloads.
        refreshTodoList();

    }

    /**
     * Compares the device's current date with a widget date field by field, converting Java's
     * 0-based month before comparing.
     */
    private static boolean isToday(com.prirarix.baselib.widget.calendarview.Calendar calendar) {
        Calendar calendar1 = Calendar.getInstance();
        int year1 = calendar1.get(Calendar.YEAR);
        int month1 = calendar1.get(Calendar.MONTH) + 1;
        int day1 = calendar1.get(Calendar.DAY_OF_MONTH);

        return year1 == calendar.getYear() &&
                month1 == calendar.getMonth() &&
                day1 == calendar.getDay();
    }

    @Subscribe
    public void filterData(CalendarFilterBean calendarFilterBean) {
        filterBean = calendarFilterBean;
        List<AgendaBean> waitShowAgendas;
        if (null == calendarFilterBean || calendarFilterBean.isNoFilter() || calendarFilterBean.getFilterList() == null) {
            waitShowAgendas = dayAgendas;
        } else {
            waitShowAgendas = filterAgendas(calendarFilterBean.getFilterList());
        }
        // 处理某一天日程列表
        showAgendaList(waitShowAgendas);
    }

    /**
     * Keeps the selected day's agendas whose type is in the given list, in their existing order. A
     * null day list gives an empty result, which shows the empty view.
     */
    private List<AgendaBean> filterAgendas(List<Integer> integers) {
        List<AgendaBean> beans = new ArrayList<>();
        if (dayAgendas == null) {
            return beans;
        }
        for (AgendaBean agendaBean : dayAgendas) {
            if (integers.contains(agendaBean.getType())) {
                beans.add(agendaBean);
            }
        }
        return beans;
    }

    /**
     * 处理某一天日程列表
     */
    private void showAgendaList(List<AgendaBean> agendas) {
        // Clears the previous rows first; otherwise each redraw would append below the old day's
        // items.
        agendaContainer.removeAllViews();

        if (null == agendas || agendas.size() == 0) {
            dividerTop.setVisibility(View.GONE);
            if (emptyView == null) {
                // Tapping the empty state opens the create-agenda route with a default start time
                // taken from the calendar widget.
                emptyView = LayoutInflater.from(activity).inflate(R.layout.calendar_empty_calendar, null);
                emptyView.setOnClickListener(new ContinuousClickListener() {
                    @Override
                    public void onContinuousClick(View v) {
                        ARouter.getInstance().build("/app/calendar/createAgenda")
                                .withLong("key_calender_start_time", AgendaTimeFormat.getDefaultStartTime(calendarView)).navigation();
                    }
                });
            }
            // The cached emptyView is reattached each time; removeAllViews above detached it, so
            // adding it again does not fail on an existing parent.
            agendaContainer.addView(emptyView);
        } else {
            dividerTop.setVisibility(View.VISIBLE);
            // Splits the day by isFinish so unfinished rows are drawn before finished ones.
            List<AgendaBean> agendaNotFinish = new ArrayList<>();
            List<AgendaBean> agendaFinish = new ArrayList<>();

            for (AgendaBean agendaItem : agendas) {
                if (agendaItem.isFinish()) {
                    agendaFinish.add(agendaItem);
                } else {
                    agendaNotFinish.add(agendaItem);
                }
            }
            // Rewrites the passed list in place, unfinished entries first and finished ones after.
            // When that list is dayAgendas, the bucket stored in agendaMap changes too. The rows
            // below are added from the two partition lists after their own sort.
            agendas.clear();
            agendas.addAll(agendaNotFinish);
            Collections.sort(agendaNotFinish);
            agendas.addAll(agendaFinish);
            Collections.sort(agendaFinish);

            for (AgendaBean agendaItem : agendaNotFinish) {
                addAgendaItem(agendaItem);
            }
            for (AgendaBean agendaItem : agendaFinish) {
                addAgendaItem(agendaItem);
            }
        }
    }

    private void addAgendaItem(final AgendaBean agenda) {

        boolean isFinish = agenda.isFinish();

        View item = LayoutInflater.from(context).inflate(R.layout.calendar_item_calendar_list, null);

        TextView timeView = item.findViewById(R.id.tv_end_time);

        // Treated as a single-day item when there is no end time or the end falls on or before the
        // start day; spanning items take the else branch and show both ends.
        if (agenda.getEndTime() == 0 || TimeUtils.daysBetween(agenda.getStartTime(), agenda.getEndTime()) <= 0) {

            if (agenda.isFullDay()) {
                timeView.setText("");
            } else {
                // An end time of 0 means there is no end, so only the start is shown; otherwise
                // the text is start, a dash, then end.
                timeView.setText(TimeUtils.formatTime(agenda.getStartTime(), "") + (agenda.getEndTime() == 0 ? "" : ("-" + TimeUtils.formatTime(agenda.getEndTime(), ""))));
            }

        } else {
            long startTime = agenda.getStartTime();
            long endTime = agenda.getEndTime();
            long currentTime = System.currentTimeMillis();

            String dateFormatStart = agenda.isFullDay() ? "" : "";
            String dateFormatEnd = agenda.isFullDay() ? "" : "";

            // Despite the name, this tests whether the start lies in the current calendar year and
            // picks one of two format strings from that; the end time gets the same test.
            boolean startTimeIsToday = TimeUtils.isSameYear(startTime, currentTime);

            String startTimeStr = (startTimeIsToday ? TimeUtils.formatTime(startTime, dateFormatStart) : TimeUtils.formatTime(startTime, dateFormatEnd));
            boolean endTimeIsToday = TimeUtils.isSameYear(currentTime, endTime);
            String endTimeStr = (endTimeIsToday ? TimeUtils.formatTime(endTime, dateFormatStart) : TimeUtils.formatTime(endTime, dateFormatEnd));
            timeView.setText(startTimeStr + "-" + endTimeStr);

        }

        TextView titleView = item.findViewById(R.id.tv_agenda_item_title);
        // Finished items get a grey title, unfinished ones dark text.
        titleView.setTextColor(isFinish ? Color.parseColor("#ffb2b2b2") : Color.parseColor("#ff333333"));
        if (agenda.getImportance() == 0) {
            titleView.setText(formatTitle(agenda));
        } else {
            // Importance 0 means no tag. Otherwise the label is appended after the title and a
            // RoundTagSpan covers just the label: for a 6-character title and a 2-character label
            // the span runs from index 6 to 8.
            String tag = ImportanceStyles.getImportanceLabel(agenda.getImportance());
            String title = formatTitle(agenda);
            SpannableString content = new SpannableString(title + tag);
            int startIndex = title.length();
            int endIndex = startIndex + tag.length();
            int tintColor = Color.parseColor(ImportanceStyles.getTintColor(agenda.getImportance()));
            int textColor = Color.parseColor(ImportanceStyles.getTextColor(agenda.getImportance()));
            content.setSpan(new RoundTagSpan(tintColor, textColor), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            titleView.setText(content);
        }

        String locationStr = agenda.getLocation();
        if (TextUtils.isEmpty(locationStr)) {
            // INVISIBLE rather than GONE keeps the location slot's space, so rows with and without
            // a location keep the same layout.
            item.findViewById(R.id.tv_agenda_item_location).setVisibility(View.INVISIBLE);
        } else {
            TextView locationView = item.findViewById(R.id.tv_agenda_item_location);
            locationView.setText(locationStr);
        }

        View birthdayCake = item.findViewById(R.id.iv_agenda_list_cake);
        TextView from = item.findViewById(R.id.tv_agenda_list_from);
        CheckBox rbFinish = item.findViewById(R.id.cb_agenda_list_finish);
        final View delete = item.findViewById(R.id.delete_item);


        if (agenda.getType() == 1) {
            // 普通手动创建日程
            long checkTime = agenda.getEndTime() == 0 ? agenda.getStartTime() : agenda.getEndTime();
            if (agenda.getState() != 1) { // 状态不是已完成的日程判断当前时间大于结束时间时显示灰色字体(即已失效)
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(checkTime);
                Calendar curCal = Calendar.getInstance();
                // Overdue means the check date's year is earlier than this year, or its
                // day-of-year is earlier within an equal or earlier year. Example: check day 40
                // with today day 41 of the same year is overdue; same day is not.
                boolean isTimeOut = calendar.get(Calendar.YEAR) < curCal.get(Calendar.YEAR) || (calendar.get(Calendar.YEAR) <= curCal.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) < curCal.get(Calendar.DAY_OF_YEAR));
                if (isTimeOut) {
                    TextView tvEndTime = item.findViewById(R.id.tv_end_time);
                    tvEndTime.setTextColor(activity.getResources().getColor(R.color.calendar_text_color_agenda_item_timeout));
                }
            }
            from.setVisibility(View.GONE);
            birthdayCake.setVisibility(View.GONE);
            rbFinish.setVisibility(View.VISIBLE);
            rbFinish.setChecked(isFinish);
            // The checkbox carries the row view as its tag while the row carries the agenda, so
            // onTodoFinish can reach the agenda from a posted row view.
            rbFinish.setOnClickListener(new AgendaCheckClickListener(activity, agenda));
            rbFinish.setTag(item);
            // 日程数据tag
            item.setTag(agenda);

            delete.setEnabled(true);
            delete.setBackgroundColor(0xFFFF4B41);
            delete.setOnClickListener(new AgendaDeleteListener(activity, agenda));
        } else {
            // Non-type-1 items get a greyed, disabled delete button with a click listener that
            // does nothing.
            delete.setEnabled(false);
            delete.setBackgroundColor(0xFFDCDCDC);

            delete.setOnClickListener(new ContinuousClickListener() {
                @Override
                public void onContinuousClick(View v) {

                }
            });

            rbFinish.setVisibility(View.GONE);
            birthdayCake.setVisibility(View.GONE);
            // Type 2 shows its source text, type 3 shows the cake icon instead of the source
            // label, and type 0 and any other value show the source label with fixed text.
            switch (agenda.getType()) {
                case 0:
                    from.setVisibility(View.VISIBLE);
                    from.setText("");
                    break;
                case 2:
                    from.setVisibility(View.VISIBLE);
                    from.setText(agenda.getSourceFrom());
                    break;
                case 3:
                    from.setVisibility(View.GONE);
                    birthdayCake.setVisibility(View.VISIBLE);
                    break;
                default:
                    from.setVisibility(View.VISIBLE);
                    from.setText("");
                    break;

            }
        }

        // Tapping the row body opens the agenda through AgendaItemClickListener, which also
        // receives the calendar widget.
        item.findViewById(R.id.ll_item_agenda).setOnClickListener(new AgendaItemClickListener(activity, agenda, calendarView));
        agendaContainer.addView(item);
    }

    private View dividerTop;
    private View dividerBottom;
    private TextView todoTitleView;

    /**
     * 待办清单
     *
     * 刷新要做2件事:<br>
     * 1.今天的,未完成的;<br>
     * 2.点击当前日的已完成的;
     */
    public void refreshTodoList() {
        // Holds what the to-do section will show: unfinished items (only when the selected day is
        // today) followed by items finished on the selected day.
        List<AgendaBean> waitShowTodoList = new ArrayList<>();

        if (null != agendaList && agendaList.size() != 0) {

            List<AgendaBean> todoList = new ArrayList<>();
            List<AgendaBean> finishedList = new ArrayList<>();

            for (AgendaBean agendaItem : agendaList) {
                // State 1 counts as finished here, unlike the day list, which splits on isFinish.
                if (agendaItem.getState() == 1) {
                    finishedList.add(agendaItem);
                } else {
                    todoList.add(agendaItem);
                }
            }

            Collections.sort(finishedList);
            Collections.sort(todoList);

            if (isToday(selectedDate)) {
                waitShowTodoList.addAll(todoList);
            }
            // Finished items are shown for any selected day, narrowed to those whose finish time
            // falls on that day.
            waitShowTodoList.addAll(filterTodayFinished(finishedList));
        }

        if (waitShowTodoList.size() == 0) {
            todoTitleView.setVisibility(View.GONE);
            todoContainer.setVisibility(View.GONE);
            dividerBottom.setVisibility(View.GONE);

            // With both sections empty, a tap anywhere in the scroll area creates an agenda,
            // matching the empty view's action. Otherwise a no-op listener replaces any earlier
            // one so stray taps do nothing.
            if (agendaContainer.getChildAt(0) == emptyView) {
                scrollChildView.setOnClickListener(new ContinuousClickListener(500) {
                    @Override
                    public void onContinuousClick(View v) {
                        ARouter.getInstance().build("/app/calendar/createAgenda")
                                .withLong("key_calender_start_time", AgendaTimeFormat.getDefaultStartTime(calendarView)).navigation();
                    }
                });
            } else {
                scrollChildView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }
        } else {
            todoTitleView.setVisibility(View.VISIBLE);
            todoContainer.setVisibility(View.VISIBLE);
            dividerBottom.setVisibility(View.VISIBLE);
            // With to-dos shown, the scroll area's create shortcut is swapped for a no-op so taps
            // between rows do not start a new agenda.
            scrollChildView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Old rows are removed before the new set is added so refreshes do not duplicate
            // items.
            todoContainer.removeAllViews();
            for (AgendaBean agendaItem : waitShowTodoList) {
                boolean isFinish = agendaItem.getState() == 1;

                View item = LayoutInflater.from(context).inflate(R.layout.calendar_item_to_do_list, null);
                // The tip view's background must be a GradientDrawable for this cast to succeed;
                // its colour is set on every row.
                GradientDrawable drawable = (GradientDrawable) item.findViewById(R.id.view_tips).getBackground();
                drawable.setColor(Color.parseColor("#ff5896ff"));

                TextView titleView = item.findViewById(R.id.tv_todo_list_title);
                titleView.setTextColor(isFinish ? Color.parseColor("#ffb2b2b2") : Color.parseColor("#ff333333"));
                if (agendaItem.getImportance() == 0) {
                    titleView.setText(formatTitle(agendaItem));
                } else {
                    String tag = ImportanceStyles.getImportanceLabel(agendaItem.getImportance());
                    String title = formatTitle(agendaItem);
                    SpannableString content = new SpannableString(title + tag);
                    int startIndex = title.length();
                    int endIndex = startIndex + tag.length();
                    int tintColor = Color.parseColor(ImportanceStyles.getTintColor(agendaItem.getImportance()));
                    int textColor = Color.parseColor(ImportanceStyles.getTextColor(agendaItem.getImportance()));
                    content.setSpan(new RoundTagSpan(tintColor, textColor), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    titleView.setText(content);
                }

                CheckBox isFinishView = item.findViewById(R.id.cb_todo_list);
                isFinishView.setChecked(isFinish);
                isFinishView.setVisibility(View.VISIBLE);
                isFinishView.setTag(item);
                isFinishView.setOnClickListener(new AgendaCheckClickListener(context, agendaItem));

                // Row taps go to CreateAgendaClickListener, unlike day-list rows, which use
                // AgendaItemClickListener.
                item.findViewById(R.id.rl_todo_item).setOnClickListener(new CreateAgendaClickListener(agendaItem, calendarView));

                item.setTag(agendaItem);
                // Delete here uses the same listener as the day list, which posts "refresh" on
                // success and so reloads the month through refreshData.
                item.findViewById(R.id.tv_todo_delete_item).setOnClickListener(new AgendaDeleteListener(activity, agendaItem));
                todoContainer.addView(item);
            }
        }

    }

    /**
     * Titles longer than 24 characters are cut to 24 with nothing appended; shorter ones get two
     * tabs appended, which spaces them from any importance tag added after them.
     */
    private static String formatTitle(AgendaBean agendaItem) {
        String text = agendaItem.getTitle();
        String appendText = "\t\t";
        if (text.length() > 24) {
            text = text.substring(0, 24);
            appendText = "";
        }
        return text + appendText;
    }

    /**
     * 待办清单事项做了某个操作[完成和删除] 发送通知通知刷新
     * @param todoItem 根据agendaType来刷新
     */
    @Subscribe
    public void onTodoFinish(View todoItem) {
        // Relies on the posted view carrying its AgendaBean as tag, as set on both day-list and
        // to-do rows; agendaType 0 reloads the whole month, any other value only rebuilds the
        // to-do section.
        AgendaBean agenda = (AgendaBean) todoItem.getTag();
        if (agenda.getAgendaType() == 0) {
            refreshData("");
        } else {
            refreshTodoList();
        }
    }

    /**
     * 月份切换通知
     * @param year
     * @param month
     */
    @Override
    public void onMonthChange(final int year, final int month) {

        // If the widget's idea of today differs from the device date, for example after midnight,
        // it is updated before loading.
        if(isNotToday()) {
            calendarView.updateCurrentDate();
        }

        // Both clears are needed before loading, or the new month's agendas would be merged with
        // the previous month's buckets and pending items.
        agendaMap.clear();
        pendingAgendas.clear();

        ((CalendarListPresenter) presenter).loadMonth(year, month);

        // System calendar entries are loaded only when the stored preference allows it, and only
        // after both calendar permissions are granted.
        boolean checkSystemAgenda = LocalDataStore.getBoolean2(context, "sp_key_allow_read_system_agenda");
        if (checkSystemAgenda) {
            ((PermissionActivity) activity).requestPermission(new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"}, new PermissionActivity.PermissionHandler() {
                @Override
                public void onGranted() {
                    ((CalendarListPresenter) presenter).loadMonthSystemData(year, month);
                }
            });
        }

        // Stored last, after the loads have been requested; refreshData and filterTodayFinished
        // read these values.
        this.curYear = year;
        this.curMonth = month;
    }

    private boolean isNotToday() {
        Calendar chooseDate = Calendar.getInstance();
        int currentYear = chooseDate.get(Calendar.YEAR);
        int currentMonth = chooseDate.get(Calendar.MONTH) + 1;
        int currentDay = chooseDate.get(Calendar.DAY_OF_MONTH);

        // True when any of year, month or day in the widget's current date differs from the
        // device's date.
        return currentYear != calendarView.getCurYear() ||
                currentMonth != calendarView.getCurMonth()
                || currentDay != calendarView.getCurDay();
    }

    /**
     * 数据放入map装配好
     */
    public void groupAgendasByDate() {

        // Starts from the cached map, then appends each pending agenda to the bucket for its start
        // day, creating the bucket the first time that day is seen.
        agendaMap.putAll(cachedAgendaMap);

        // HashMap<日期, 对应日程列表>
        for (AgendaBean agenda : pendingAgendas) {
            String dateKey = TimeUtils.formatTime(agenda.getStartTime(), "yyyyMMdd");
            List<AgendaBean> agendas = agendaMap.get(dateKey);
            if (agendas == null) {
                agendas = new ArrayList<>();
                agendaMap.put(dateKey, agendas);
            }
            agendas.add(agenda);
        }

    }

    /**
     * 更新日历上日期的点
     */
    public void updateSchemeDates() {
        // One dot per key in agendaMap: each yyyyMMdd key is parsed back into a date and copied
        // into a widget Calendar with a 1-based month.
        List<com.prirarix.baselib.widget.calendarview.Calendar> schemes = new ArrayList<>();
        for (Map.Entry<String, List<AgendaBean>> entry : agendaMap.entrySet()) {
            Date date = TimeUtils.parseDate(entry.getKey(), "yyyyMMdd");
            com.prirarix.baselib.widget.calendarview.Calendar scheme;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            scheme = new com.prirarix.baselib.widget.calendarview.Calendar();
            scheme.setYear(calendar.get(Calendar.YEAR));
            scheme.setMonth(calendar.get(Calendar.MONTH) + 1);
            scheme.setDay(calendar.get(Calendar.DAY_OF_MONTH));
            schemes.add(scheme);
        }

        calendarView.setSchemeDate(schemes);

        // After a reload requested by refreshDataAndScroll, the widget scrolls to the remembered
        // day and the request is cleared. Otherwise the current selection is re-run so the lists
        // reflect the new data.
        if (pendingScrollCalendar != null) {
            int year = pendingScrollCalendar.get(Calendar.YEAR);
            int month = pendingScrollCalendar.get(Calendar.MONTH) + 1;
            int day = pendingScrollCalendar.get(Calendar.DAY_OF_MONTH);
            calendarView.scrollToCalendar(year, month, day);
            pendingScrollCalendar = null;
        } else {
            onDateSelected(selectedDate, true);
        }
    }

    @Subscribe
    public void onLoadFinishTodoDone(List<AgendaBean> agendaList) {
        // Stores the posted list, then rebuilds the to-do section; the rebuild reads agendaList
        // and selectedDate.
        todoDoneList = agendaList;

        refreshTodoList();
    }

    /**
     * 过滤一下当天完成的
     *
     * @param list
     */
    private List<AgendaBean> filterTodayFinished(List<AgendaBean> list) {
        List<AgendaBean> todoDone = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Midnight of the selected day, built from curYear and curMonth with selectedDate's day.
        // Times are compared in seconds: with beginTime B, a finish time of B+3600 is kept and
        // B+86400 falls into the next day and is dropped.
        calendar.set(curYear, curMonth - 1, selectedDate.getDay(), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long beginTime = calendar.getTimeInMillis() / 1000;
        long endTime = beginTime + 24 * 3600;
        for (AgendaBean agendaBean : list) {
            if (agendaBean.getFinishTime() >= beginTime && agendaBean.getFinishTime() < endTime) {
                todoDone.add(agendaBean);
            }
        }
        return todoDone;
    }

    /**
     * 刷新数据(目前刷新停留当前月)
     *
     * @param data
     */
    @Subscribe
    public void refreshData(String data) {
        // A String event reaches this method; AgendaDeleteListener posts "refresh" after a
        // successful delete. Only the current month is reloaded, and the selection is kept.
        agendaMap.clear();
        ((CalendarListPresenter) presenter).loadMonth(curYear, curMonth);
    }

    /**
     * 刷新数据(目前刷新停留当前月)
     *
     * @param agendaBean
     */
    @Subscribe
    public void refreshDataAndScroll(AgendaBean agendaBean) {
        // A start time of 0 falls back to the current time, so the target day becomes today.
        long dateTime = agendaBean.getStartTime() == 0 ? System.currentTimeMillis() : agendaBean.getStartTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // When the agenda lies in the month already shown, the month is reloaded and the scroll is
        // deferred to updateSchemeDates so it happens after the new data is drawn. For another
        // month the widget scrolls directly.
        if (selectedDate.getYear() == year && selectedDate.getMonth() == month) {
            agendaMap.clear();
            ((CalendarListPresenter) presenter).loadMonth(curYear, curMonth);
            pendingScrollCalendar = calendar;
        } else {
            calendarView.scrollToCalendar(year, month, day);
        }

    }

    @Subscribe
    public void scrollTo(Calendar calendar) {
        if(isNotToday()) {
            calendarView.updateCurrentDate();
        }
        calendarView.scrollToCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_todo_finish) {
            // The finish label opens the to-do list route.
            ARouter.getInstance().build("/app/calendar/todoList").navigation();
        }
    }

    /**
     * 设置变更
     *
     * @param calendarSettingActivity
     */
    @Subscribe
    public void getSettingEvent(CalendarSettingActivity calendarSettingActivity) {
        applyCalendarSettings();
    }

    private void applyCalendarSettings() {
        // Week start and lunar display come from stored booleans, so this can be re-run at any
        // time to match the current settings.
        boolean weekBeginWithSunday = LocalDataStore.getBoolean2(activity, "sp_key_week_begin_with_sunday");
        if (weekBeginWithSunday) {
            calendarView.setWeekStarWithSun();
        } else {
            calendarView.setWeekStarWithMon();
        }
        boolean showChineseCalendar = LocalDataStore.getBoolean2(activity, "sp_key_show_chinese_calendar");
        calendarView.showLunar(showChineseCalendar);
    }

    /**
     * Deletes one agenda on click. Single-type items (agendaType 1) and non-repeating ones are
     * deleted outright; repeating ones go through delOnce. On success it posts "refresh" so the
     * fragment reloads the current month; a null result shows a toast instead.
     */
    private static final class AgendaDeleteListener implements View.OnClickListener {

        private AgendaBean agenda;
        private Context context;

        public AgendaDeleteListener(Context context, AgendaBean agenda) {
            this.context = context;
            this.agenda = agenda;
        }

        @Override
        public void onClick(View view) {

            if (agenda.getAgendaType() == 1 || agenda.getRepeats() == 0) {
                CalendarDataManager.getInstance(context).delAgenda(agenda, new BaseHttpCallback() {
                    @Override
                    public void afterReq(Object result) {
                        // The delAgenda callback result is checked against null as a
                        // BaseDataObject, while the delOnce callback below checks it as an
                        // Integer.
                        if (null == (BaseDataObject) result) {
                            ToastUtils.show("");
                        } else {
                            EventBusHelper.getInstance().post("refresh");
                        }
                    }
                });
            } else {
                CalendarDataManager.getInstance(context).delOnce(agenda, new BaseHttpCallback() {
                    @Override
                    public void afterReq(Object result) {
                        if (null == (Integer) result) {
                            ToastUtils.show("");
                        } else {
                            EventBusHelper.getInstance().post("refresh");
                        }
                    }
                });

            }

        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before the base teardown so no EventBus event reaches the fragment while it
        // is being destroyed.
        EventBusHelper.unregister(this);
        super.onDestroy();
    }

}
