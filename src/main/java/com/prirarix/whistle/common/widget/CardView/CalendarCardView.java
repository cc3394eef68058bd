/*
 * Shows a week or month calendar with days that have events marked, and under it the event rows of
 * the selected day. bindData indexes the items that have events by their yyyyMMdd day in eventMap,
 * and setSchemeDates marks those days on calendarView. Selecting a date rebuilds contentLayout
 * from eventMap and calls updateState, which sets expanded and notifies callback. Moving to
 * another month requests that month's span from the card URL through CardInfoRequester and binds
 * the reply. Week or month mode follows parentCard, and toggleWeekMode moves the arrows and month
 * label to match. Methods that touch the views need createContentView to have run first.
 */
package com.prirarix.whistle.common.widget.CardView;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirarix.baselib.widget.calendarview.Calendar;
import com.prirarix.baselib.widget.calendarview.CalendarUtil;
import com.prirarix.baselib.widget.calendarview.CalendarView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.CalendarCardItemBean;
import com.prirarix.whistle.common.entity.CardInfoBean;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 日历类型卡片
 */
public final class CalendarCardView extends ExpandableCardContentView<CalendarCardItemBean> {

    /**
     * Shared by every instance, it turns event days into eventMap keys in the device's default
     * time zone, the same zone java.util.Calendar.getInstance() uses in setSchemeDates, so marks
     * and keys agree on the day.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    CalendarView calendarView;

    TextView monthMarkView;
    ImageView leftArrowView;
    private ImageView rightArrowView;

    TextView dateTextView;
    LinearLayout contentLayout;

    /**
     * Field initializers run right after super(context), so these four pixel heights are already
     * read when the constructor body copies the week values; def is the collapsed and exp the
     * expanded height of each mode.
     */
    private final int weekDefHeight = getResources().getDimensionPixelSize(R.dimen.card_calendar_height_week_def);
    private final int weekExpHeight = getResources().getDimensionPixelSize(R.dimen.card_calendar_height_week_exp);
    private final int monthDefHeight = getResources().getDimensionPixelSize(R.dimen.card_calendar_height_month_def);
    private final int monthExpHeight = getResources().getDimensionPixelSize(R.dimen.card_calendar_height_month_exp);

    private int arrowMarginTopWeek; //日历为周模式下向左右箭头的顶边距
    private int arrowMarginTopMonth; //日历为月模式下向左右箭头的顶边距

    /**
     * Rebuilt on each bindData and null before the first one, which onDateSelected treats like a
     * day with no events.
     */
    HashMap<String, CalendarCardItemBean> eventMap; //以日历中日期为key

    /**
     * Starts from week sizing, although getCollapsedHeight and getExpandedHeight choose by
     * parentCard's mode each time they are called.
     */
    public CalendarCardView(@NonNull Context context) {
        super(context);
        collapsedHeight = weekDefHeight;
        expandedHeight = weekExpHeight;
        arrowMarginTopWeek = getResources().getDimensionPixelSize(R.dimen.calendar_arrow_margin_top_week);
        arrowMarginTopMonth = getResources().getDimensionPixelSize(R.dimen.calendar_arrow_margin_top_month);

        // 初始化日历最多显示事务个数
        maxItemCount = 5;
    }

    /**
     * Inflates the calendar layout, wires the month, date and arrow listeners, scales the arrows
     * and date text, marks event days, then brings the mode and the selected date in line with
     * parentCard.
     */
    @NonNull
    @Override
    public View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.card_calendar_layout, null);
        calendarView = (CalendarView) view.findViewById(R.id.calendarView);
        calendarView.setScale(scale);
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                monthMarkView.setText(month + "月");
                // The first and last entries of this day list bound the span sent to the server,
                // so the request covers every day from the first to the last cell.
                List<Calendar> calendarList = CalendarUtil.initCalendarForMonthView(year, month, null, 1);
                Calendar calendarFirst = calendarList.get(0);
                // Month and day are zero-padded to two digits, so month 3 and day 7 become 03 and
                // 07 and the span takes the form yyyyMMdd-yyyyMMdd.
                String stringMonthFirst = calendarFirst.getMonth() < 10 ? "0" + calendarFirst.getMonth() : "" + calendarFirst.getMonth();//获取月
                String stringDayFirst = calendarFirst.getDay() < 10 ? "0" + calendarFirst.getDay() : "" + calendarFirst.getDay();//获取日
                String stringFirst = calendarFirst.getYear() + stringMonthFirst + stringDayFirst;

                Calendar calendar = calendarList.get(calendarList.size() - 1);
                String stringMonth = calendar.getMonth() < 10 ? "0" + calendar.getMonth() : "" + calendar.getMonth();//获取月
                String stringDay = calendar.getDay() < 10 ? "0" + calendar.getDay() : "" + calendar.getDay();//获取日
                String string = calendar.getYear() + stringMonth + stringDay;
                String span = stringFirst + "-" + string;
                HashMap<String, String> param = new HashMap<>();
                param.put("tab", "" + parentCard.getCurrentTab());
                param.put("span", span);
                // Only onResponse is overridden; a reply whose data is not a CardInfoBean, or that
                // has no items, leaves the current events and marks in place.
                CardInfoRequester.getInstance().requestCardInfo(card.getCard_url(), param, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse2 response) {
                        // The month's events replace the shown ones, and the days with events
                        // are marked again.
                        if (response.data instanceof CardInfoBean) {
                            List<CalendarCardItemBean> items = ((CardInfoBean) response.data).getData(CalendarCardItemBean.class);
                            if (items != null) {
                                bindData(items);
                                setSchemeDates();
                            }
                        }
                    }
                });
            }
        });
        calendarView.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Calendar calendar, boolean isClick) {
                parentCard.setSelectDate(calendar); //保存日历最后被点击的日期

                int year = calendar.getYear();
                int month = calendar.getMonth();
                int day = calendar.getDay();

                // The label uses unpadded numbers, unlike the padded key built below.
                String date = year + "年" + month + "月" + day + "日";
                dateTextView.setText(date);

                // Rows from the previously selected day are removed before the new day's rows are
                // added.
                if (contentLayout.getChildCount() != 0) {
                    contentLayout.removeAllViews();
                }

                String stringMonth = month < 10 ? "0" + month : "" + month;//获取月
                String stringDay = day < 10 ? "0" + day : "" + day;//获取日
                // Built in the same yyyyMMdd form as dateFormat, so it finds the entries bindData
                // stored.
                final String dayDate = year + "" + stringMonth + "" + stringDay;
                // The placeholder is shown when nothing is bound yet, the day has no entry, or its
                // event list is empty.
                if (eventMap == null || !eventMap.containsKey(dayDate) || eventMap.get(dayDate).getEvents().size() == 0) {
                    //没有日程
                    LinearLayout parent = contentLayout;
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    TextView textView = new TextView(context);
                    textView.setLayoutParams(layoutParams);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * scale);
                    textView.setTextColor(Color.parseColor("#666666"));
                    textView.setText("暂无日程");

                    parent.addView(textView);
                } else {
                    CalendarCardItemBean feedEventCardInfoBean = eventMap.get(dayDate);
                    // index counts added rows and is checked before each event, so rows with index
                    // 0 through maxItemCount are added and the loop breaks at the next event.
                    int index = 0;
                    for (CalendarCardItemBean.EventBean bean : feedEventCardInfoBean.getEvents()) {
                        if (index <= maxItemCount) {
                            View itemView = LayoutInflater.from(context).inflate(R.layout.item_card_calendar, null);
                            ImageView iconView = (ImageView) itemView.findViewById(R.id.iv_calendar_icon);
                            TextView nameView = (TextView) itemView.findViewById(R.id.tv_calendar_title);
                            TextView timeView = (TextView) itemView.findViewById(R.id.tv_calendar_time);
                            TextView descView = (TextView) itemView.findViewById(R.id.tv_calendar_des);
                            // Each freshly inflated row is scaled from its layout defaults; adding
                            // 0.5 before the int cast rounds to nearest, e.g. a 46px icon at scale
                            // 0.8 gives 36.8, then 37.3, stored as 37.
                            if (scale != 1.0f) {
                                leftArrowView.getLayoutParams();
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                                layoutParams.width = (int) (layoutParams.width * scale + 0.5);
                                layoutParams.height = (int) (layoutParams.height * scale + 0.5);
                                layoutParams.leftMargin = (int) (layoutParams.leftMargin * scale + 0.5);
                                layoutParams.topMargin = (int) (layoutParams.topMargin * scale + 0.5);
                                iconView.requestLayout();
                                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() * scale);
                                timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeView.getTextSize() * scale);
                                descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descView.getTextSize() * scale);
                            }
                            //设置图标
                            if (!TextUtils.isEmpty(bean.getIcon())) {
                                ImageLoaderUtils.displayImage(iconView, bean.getIcon(), ImageLoaderUtils.defaultOptions);
                            }

                            nameView.setText(TextUtils.isEmpty(bean.getName()) ? "" : bean.getName());
                            //设置时间和地点
                            List<String> desList = bean.getDesc();
                            String time = "";
                            String desc = "";
                            if (desList != null && desList.size() != 0) {
                                time = desList.size() > 0 && !TextUtils.isEmpty(desList.get(0)) ? desList.get(0) : "";
                                desc = desList.size() > 1 && !TextUtils.isEmpty(desList.get(1)) ? desList.get(1) : "";
                            }
                            timeView.setText(time);
                            descView.setText(desc);

                            // Rows without a url get no click listener.
                            if (!TextUtils.isEmpty(bean.getUrl())) {
                                itemView.setOnClickListener(new UrlClickListener(context, bean.getUrl()));
                            }

                            if (itemView != null) {
                                contentLayout.addView(itemView);
                                index++;
                            }
                        } else {
                            break;
                        }
                    }
                }

                // The number of rows just changed, and with it whether the card counts as
                // expanded.
                updateState();
            }
        });

        // Both arrows route to this class's onClick, which pages the calendar.
        leftArrowView = (ImageView) view.findViewById(R.id.iv_card_left_arrow);
        leftArrowView.setOnClickListener(this);
        rightArrowView = (ImageView) view.findViewById(R.id.iv_card_right_arrow);
        rightArrowView.setOnClickListener(this);
        // Scales the layout's own arrow size and top margin once; toggleWeekMode later sets the
        // margin from the dimension values instead.
        if (scale != 1.0f) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftArrowView.getLayoutParams();
            layoutParams.width = (int) (layoutParams.width * scale + 0.5);
            layoutParams.height = (int) (layoutParams.height * scale + 0.5);
            layoutParams.topMargin = (int) (layoutParams.topMargin * scale + 0.5);
            leftArrowView.requestLayout();
            layoutParams = (RelativeLayout.LayoutParams) rightArrowView.getLayoutParams();
            layoutParams.width = (int) (layoutParams.width * scale + 0.5);
            layoutParams.height = (int) (layoutParams.height * scale + 0.5);
            layoutParams.topMargin = (int) (layoutParams.topMargin * scale + 0.5);
            rightArrowView.requestLayout();
        }

        monthMarkView = (TextView) view.findViewById(R.id.tv_month_mark);
        // The label starts at the calendar's current month, and onMonthChange rewrites it after
        // each month change.
        monthMarkView.setText(calendarView.getCurMonth() + "月");
        // The month label is shown only in month mode.
        boolean isInited = calendarView.isMonthViewMode();
        int visibility = isInited ? View.VISIBLE : View.GONE;
        monthMarkView.setVisibility(visibility);

        dateTextView = (TextView) view.findViewById(R.id.tv_card_calendar_date);
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextView.getTextSize() * scale);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_card_calendar_item_content);

        // Marks days from any items already bound, so a rebuilt view shows marks before a month
        // request returns.
        setSchemeDates();

        // Toggles once when parentCard's mode differs from the calendar's initial mode, which also
        // sets the arrow margins and label visibility for that mode.
        if (parentCard.isMonthViewMode() != isInited) {
            toggleWeekMode();
        }

        // The saved date is restored only at scale 1.
        if (parentCard.getSelectDate() != null && scale == 1) {
            Calendar calendar = parentCard.getSelectDate();
            calendarView.scrollToCalendar(calendar.getYear(), calendar.getMonth(), calendar.getDay());
        }

        return view;
    }

    /**
     * Month mode always counts as expanded; in week mode it takes more than two children, e.g.
     * three event rows expand it while the single placeholder does not.
     */
    void updateState() {
        expanded = calendarView.isMonthViewMode() || contentLayout.getChildCount() > 2;
        if (callback != null) {
            callback.onStateChanged();
        }
    }

    /**
     * Converts each item's day, in seconds, to year, month and day and hands the list to
     * calendarView for marking; items with null or empty events are skipped.
     */
    private void setSchemeDates() {
        List<Calendar> calendars = new ArrayList<>();
        for (CalendarCardItemBean i : cardItems) {
            if (i.getEvents() != null && i.getEvents().size() > 0) {
                java.util.Calendar tempCheckDate = java.util.Calendar.getInstance();
                // Multiplying by 1000L turns seconds into milliseconds in long arithmetic, so
                // large second counts do not overflow int.
                tempCheckDate.setTimeInMillis(i.getDay() * 1000L);
                // java.util.Calendar.MONTH counts from 0, so 1 is added to match the 1-based
                // months used elsewhere here.
                calendars.add(createCalendar(tempCheckDate.get(java.util.Calendar.YEAR), tempCheckDate.get
                        (java.util.Calendar.MONTH) + 1, tempCheckDate.get(java.util.Calendar.DAY_OF_MONTH)));
            }
        }
        calendarView.setSchemeDate(calendars);
    }

    static Calendar createCalendar(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    @Override
    public int getDisplayType() {
        // 日历类型不需要显示跟多了
        return 0;
    }

    /**
     * The left and right arrows page the calendar back and forward; clicks on any other view go to
     * the superclass handler.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_card_left_arrow) {
            calendarView.scrollToPre();
        } else if (view.getId() == R.id.iv_card_right_arrow) {
            calendarView.scrollToNext();
        } else {
            super.onClick(view);
        }
    }

    /**
     * 切换日历的周月模式
     *
     * @return 是否切换到月视图模式
     */
    public boolean toggleWeekMode() {
        boolean isInMonth = calendarView.toggleWeekOrMonth();
        int visibility = isInMonth ? View.VISIBLE : View.GONE;
        monthMarkView.setVisibility(visibility);

        // The margin is taken from the week or month dimension and scaled with rounding, replacing
        // the earlier margin rather than scaling it again, so repeated toggles do not compound the
        // scale.
        int marginTopDp = isInMonth ? arrowMarginTopMonth : arrowMarginTopWeek;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftArrowView.getLayoutParams();
        layoutParams.topMargin = (int) (marginTopDp * scale + 0.5);
        leftArrowView.requestLayout();
        layoutParams = (RelativeLayout.LayoutParams) rightArrowView.getLayoutParams();
        layoutParams.topMargin = (int) (marginTopDp * scale + 0.5);
        rightArrowView.requestLayout();

        // A mode change alters whether the card counts as expanded.
        updateState();
        return isInMonth;
    }

    /**
     * Only items that have events get a key; when two items fall on the same day, the later one
     * replaces the earlier. The full list, event-less items included, is still passed to the
     * superclass.
     */
    @Override
    public void bindData(List<CalendarCardItemBean> calendarCardItemBeen) {
        eventMap = new HashMap<>();
        for (CalendarCardItemBean calendarCardItemBean : calendarCardItemBeen) {
            if (calendarCardItemBean.getEvents() != null && calendarCardItemBean.getEvents().size() > 0) {
                // getDay() is in seconds; Date takes milliseconds.
                Date eventDate = new Date(calendarCardItemBean.getDay() * 1000L);//改为毫秒
                String key = dateFormat.format(eventDate);
                eventMap.put(key, calendarCardItemBean);
            }
        }
        super.bindData(calendarCardItemBeen);
    }

    @Override
    public int getCollapsedHeight() {
        // The mode's collapsed height is scaled with rounding, e.g. 200px at scale 0.5 gives 100.
        int baseValue = parentCard.isMonthViewMode() ? monthDefHeight : weekDefHeight;
        return (int) (baseValue * scale + 0.5);
    }

    @Override
    public int getExpandedHeight() {
        // Picks the month or week expanded dimension by parentCard's mode.
        return parentCard.isMonthViewMode() ? monthExpHeight : weekExpHeight;
    }
}
