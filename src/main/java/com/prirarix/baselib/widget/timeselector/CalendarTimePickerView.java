/*
 * Builds a year/date/hour/minute wheel picker and reports each change as a "yyyy-MM-dd HH:mm"
 * string. The constructor rounds the initial time and sets the selectable range in minCalendar and
 * maxCalendar. It then inflates five PickerViews, narrows the range to a daily window when one is
 * given, calls initData to fill the wheels and attaches one select listener per wheel. Every
 * listener writes its field into the shared selectedCalendar. The constructor sets rangeMode to
 * true; in that mode the year, month, hour and minute listeners update and notify, while the other
 * mode rebuilds the lower wheels in 90 ms delayed steps. Labels are parsed back by character
 * position, so their formats and the parsers must change together.
 */
package com.prirarix.baselib.widget.timeselector;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.prirarix.baselib.R;
import com.prirarix.baselib.util.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Calendar Time Picker View
 */
@SuppressWarnings("unused")
public final class CalendarTimePickerView extends RelativeLayout {
    private Context context;
    private OnTimeChangedListener listener;
    private boolean rangeMode;
    private boolean dateOnly;
    private float textSize;   //text size

    /**
     * Holds the full "yyyy-MM-dd HH:mm" value for the dateLabels entry at the same index; the
     * month listener uses it to turn a label back into a year and date.
     */
    private List<String> dateTimeValues;
    /**
     * Filled only in range mode, with one "yyyy-MM-dd" per month-wheel entry, and handed to
     * monthPicker so the wheel's current index can be turned back into a year.
     */
    private List<String> dateValues; //为查找当前选中Label的时间值提供辅助
    /**
     * minDate and maxDate are "yyyy-MM-dd HH:mm" strings for now and for now plus 180 days; each
     * initData call sets them, and the month listener clamps to them outside range mode.
     */
    private String minDate;
    private String maxDate;
    /**
     * Position of the initial date in the month wheel; it is -1 when that date lies outside the
     * built list.
     */
    private int selectedDateIndex;
    private int selectedYearIndex;

    /**
     * Outer bounds of the selectable range; the start and end fields below are read from them
     * after any narrowing.
     */
    private Calendar minCalendar;
    private Calendar maxCalendar;
    /**
     * Epoch milliseconds of the initial selection, rounded up to whole five minutes; 0 means no
     * initial time, and initData then starts from the current time.
     */
    private long initialTime;

    private String minTime;
    private String maxTime;

    /**
     * The five flag values are distinct powers of two, so this sum equals their bitwise OR: 1 + 2
     * + 4 + 8 + 16 = 31, one bit for every wheel.
     */
    private int scrollMask = SCROLL_TYPE.YEAR.value + SCROLL_TYPE.MONTH.value + SCROLL_TYPE.DAY.value
            + SCROLL_TYPE.HOUR.value + SCROLL_TYPE.MINUTE.value;

    public PickerView yearPicker;
    public PickerView monthPicker;
    PickerView dayPicker;
    PickerView hourPicker;
    PickerView minutePicker;

    // pick values
    private ArrayList<String> years;
    private ArrayList<String> months;
    /**
     * The listeners clear and refill these same list objects and then pass them to setData again.
     */
    ArrayList<String> days;
    ArrayList<String> hours;
    ArrayList<String> minutes;

    /**
     * yearLabels mirrors years and is only searched for the current year; dateLabels mirrors
     * months as initData first builds it, and it stays aligned with dateTimeValues.
     */
    private ArrayList<String> yearLabels;
    private ArrayList<String> dateLabels;

    /**
     * Formatting with this pattern drops seconds. Later code reads fixed positions in its output:
     * 0-4 year, 5-7 month, 8-10 day, 11-13 hour and 14-16 minute.
     */
    private final String dateTimePattern = "yyyy-MM-dd HH:mm";
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateTimePattern);
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Hour and minute of the daily window parsed from minTime and maxTime. With no window they
     * stay 0, and hour 0 then takes the limit-start branch with minutes 00-59, which is the full
     * list.
     */
    int limitStartHour;
    int limitStartMinute;
    int limitEndHour;
    int limitEndMinute;

    /**
     * Fields of minCalendar and maxCalendar, with months 1-based; the listeners compare the
     * selection against them to trim the first and last day, hour and minute lists.
     */
    int startYear;
    int startMonth;
    int startDay;
    int startHour;
    private int startMinute;
    /**
     * Minute bounds within one hour; the minute lists run to 59 on every hour except the range's
     * last hour and the window's end hour.
     */
    private final int maxMinute = 59, minMinute = 0;
    int endYear;
    int endMonth;
    int endDay;
    int endHour;
    int endMinute;
    
    /**
     * Hour bounds within one day, narrowed to the daily window when minTime and maxTime are set.
     */
    int maxHour = 23, minHour = 0;
    private final int maxMonth = 12;

    private final long defaultDelay = 200L;
    /**
     * The chained rebuilds in the listeners post with the literal 90, the same value as
     * refreshDelay.
     */
    private final long refreshDelay = 90L;

    private boolean yearDiffers;
    private boolean monthDiffers;
    private boolean dayDiffers;
    private boolean hourDiffers;
    private boolean minuteDiffers;

    /**
     * Length in days of the selectable range outside range mode, counted from now.
     */
    private static int maxDayOffset = 180;//180天


    /**
     * select callback
     */
    public interface OnTimeChangedListener {
        /**
         * Receives the selection as a "yyyy-MM-dd HH:mm" string.
         */
        void onTimeChanged(String dateTime);
    }

    /**
     * One bit flag per wheel; flags can be combined by adding or OR-ing because each uses a
     * separate bit.
     */
    public enum SCROLL_TYPE {
        YEAR(1), MONTH(2), DAY(4), HOUR(8), MINUTE(16);

        public int value;

        SCROLL_TYPE(int value) {
            this.value = value;
        }
    }

    /**
     * dateOnly hides the hour and minute wheels, initialTime is epoch milliseconds or 0, and
     * listener must be non-null because notifyListener calls it unchecked. selectedCalendar,
     * though declared at the end of the class, already exists here, because field initializers run
     * before the constructor body.
     */
    public CalendarTimePickerView(Context context, boolean dateOnly, long initialTime, OnTimeChangedListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.rangeMode = true;
        this.dateOnly = dateOnly;
        // Whole minutes since the epoch, with seconds floored away. A remainder of 3 adds 2,
        // giving the next five-minute mark with zero seconds; a value already on a mark is left as
        // passed, seconds included.
        long currentInitialTime = initialTime / 1000 / 60;
        if (currentInitialTime != 0 && currentInitialTime % 5 != 0) {
            //时间戳不是整5分钟的倍数，向上取整到5分钟
            initialTime = (currentInitialTime + (5 - currentInitialTime % 5)) * 1000 * 60;
        }
        this.initialTime = initialTime;
        // The biggest scope that selected time.
        Calendar calendarTemp = Calendar.getInstance();
        // Range start is 1 January of last year at 00:00, since month argument 0 is January; set
        // leaves seconds and milliseconds as getInstance gave them.
        calendarTemp.set(Calendar.getInstance().get(Calendar.YEAR) - 1, 0, 1, 0, 0);
        minCalendar = Calendar.getInstance();
        minCalendar.setTime(calendarTemp.getTime());
        calendarTemp = Calendar.getInstance();
        // Range end is 31 December two years ahead at 23:59, since month argument 11 is December.
        calendarTemp.set(calendarTemp.get(Calendar.YEAR) + 2, 11, 31, 23, 59);
        maxCalendar = Calendar.getInstance();
        maxCalendar.setTime(calendarTemp.getTime());
        // Inflated without a parent and added to this view below; the five wheels come from fixed
        // ids in that layout.
        View view = LayoutInflater.from(this.context).inflate(R.layout.layout_time_picker_view, null);
        yearPicker = (PickerView) view.findViewById(R.id.year_pv);
        monthPicker = (PickerView) view.findViewById(R.id.month_pv);
        dayPicker = (PickerView) view.findViewById(R.id.day_pv);
        hourPicker = (PickerView) view.findViewById(R.id.hour_pv);
        minutePicker = (PickerView) view.findViewById(R.id.minute_pv);

        //如有必要，修改文字size,每个PickerView中size都要改
        if (textSize != 0) {
            yearPicker.textSize = textSize;
            monthPicker.textSize = textSize;
            dayPicker.textSize = textSize;
            hourPicker.textSize = textSize;
            minutePicker.textSize = textSize;
        }
        //仅显示日期模式
        if (rangeMode && this.dateOnly) {
            // Only the date wheels remain, and formatDateLabel then adds a day description to each
            // date label.
            hourPicker.setVisibility(GONE);
            minutePicker.setVisibility(GONE);
        }
        addView(view);

        // 按每日起止时间限制可选范围
        boolean inputOk = true;
        // Both values must be "HH:mm" strings; each is split on ':' and parsed, so any other shape
        // throws.
        if (!TextUtils.isEmpty(minTime) && !TextUtils.isEmpty(maxTime)) {
            String[] startTempTime = minTime.split(":");
            String[] endTempTime = maxTime.split(":");
            limitStartHour = Integer.parseInt(startTempTime[0]);
            limitStartMinute = Integer.parseInt(startTempTime[1]);
            limitEndHour = Integer.parseInt(endTempTime[0]);
            limitEndMinute = Integer.parseInt(endTempTime[1]);
            // Copies of the range ends with their time of day replaced by the window's start and
            // end; below they replace the bounds only where they narrow the range.
            Calendar minCalendarTemp = Calendar.getInstance();
            Calendar maxCalendarTemp = Calendar.getInstance();
            minCalendarTemp.setTime(minCalendar.getTime());
            maxCalendarTemp.setTime(maxCalendar.getTime());
            minCalendarTemp.set(Calendar.HOUR_OF_DAY, limitStartHour);
            minCalendarTemp.set(Calendar.MINUTE, limitStartMinute);
            maxCalendarTemp.set(Calendar.HOUR_OF_DAY, limitEndHour);
            maxCalendarTemp.set(Calendar.MINUTE, limitEndMinute);

            // All four calendars carry today's date, so comparing them compares times of day only:
            // the range's own start and end times against the window's.
            Calendar minNowCalendarTemp = Calendar.getInstance();
            Calendar maxNowCalendarTemp = Calendar.getInstance();
            Calendar minCalendarTemp1 = Calendar.getInstance();
            Calendar maxCalendarTemp1 = Calendar.getInstance();
            minNowCalendarTemp.set(Calendar.HOUR_OF_DAY, minCalendar.get(Calendar.HOUR_OF_DAY));
            minNowCalendarTemp.set(Calendar.MINUTE, minCalendar.get(Calendar.MINUTE));
            maxNowCalendarTemp.set(Calendar.HOUR_OF_DAY, maxCalendar.get(Calendar.HOUR_OF_DAY));
            maxNowCalendarTemp.set(Calendar.MINUTE, maxCalendar.get(Calendar.MINUTE));
            minCalendarTemp1.set(Calendar.HOUR_OF_DAY, minCalendarTemp.get(Calendar.HOUR_OF_DAY));
            minCalendarTemp1.set(Calendar.MINUTE, minCalendarTemp.get(Calendar.MINUTE));
            maxCalendarTemp1.set(Calendar.HOUR_OF_DAY, maxCalendarTemp.get(Calendar.HOUR_OF_DAY));
            maxCalendarTemp1.set(Calendar.MINUTE, maxCalendarTemp.get(Calendar.MINUTE));

            // Rejected when the range's start and end times of day are equal, or when both window
            // times fall before the range's start time. The user then sees a long toast, and
            // neither data nor listeners are set up.
            if (minNowCalendarTemp.getTime().getTime() == maxNowCalendarTemp.getTime().getTime()
                    || (minCalendarTemp1.getTime().getTime() < minNowCalendarTemp.getTime().getTime()
                    && maxCalendarTemp1.getTime().getTime() < minNowCalendarTemp.getTime().getTime())) {
                Toast.makeText(this.context, "时间参数错误", Toast.LENGTH_LONG).show();
                inputOk = false;
            } else {
                // Keeps the later start and the earlier end and takes the hour bounds from the
                // window. A window of 08:30-18:15 turns a 00:00 start into 08:30, an end of 23:59
                // into 18:15, and minHour and maxHour into 8 and 18.
                minCalendar.setTime(minCalendar.getTime().getTime() < minCalendarTemp.getTime().getTime() ? minCalendarTemp.getTime() : minCalendar.getTime());
                maxCalendar.setTime(maxCalendar.getTime().getTime() > maxCalendarTemp.getTime().getTime() ? maxCalendarTemp.getTime() : maxCalendar.getTime());
                minHour = minCalendarTemp.get(Calendar.HOUR_OF_DAY);
                maxHour = maxCalendarTemp.get(Calendar.HOUR_OF_DAY);
            }
        }

        if (inputOk) {
            //非范围模式：可选范围为当前时间起maxDayOffset天内
            if (!this.rangeMode) {
                // Formatting and re-parsing with the minute pattern drops the seconds from both
                // bounds.
                long now = System.currentTimeMillis();
                String defaultStartTimeConvert = dateTimeFormat.format(new Date(now));
                String defaultEndTimeConvert = dateTimeFormat.format(new Date(now + (long)maxDayOffset * (long)1000 * 60 * 60 * 24));
                minCalendar.setTime(TimeUtils.parseDate(defaultStartTimeConvert, dateTimePattern));
                maxCalendar.setTime(TimeUtils.parseDate(defaultEndTimeConvert, dateTimePattern));
            }
            //默认值
            this.startYear = minCalendar.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based; the +1 makes these values comparable with the 1-based
            // months the listeners compute.
            this.startMonth = minCalendar.get(Calendar.MONTH) + 1;
            this.startDay = minCalendar.get(Calendar.DAY_OF_MONTH);
            this.startHour = minCalendar.get(Calendar.HOUR_OF_DAY);
            this.startMinute = minCalendar.get(Calendar.MINUTE);
            this.endYear = maxCalendar.get(Calendar.YEAR);
            this.endMonth = maxCalendar.get(Calendar.MONTH) + 1;
            this.endDay = maxCalendar.get(Calendar.DAY_OF_MONTH);
            this.endHour = maxCalendar.get(Calendar.HOUR_OF_DAY);
            this.endMinute = maxCalendar.get(Calendar.MINUTE);
            this.yearDiffers = this.startYear != this.endYear;
            this.monthDiffers = !yearDiffers && this.startMonth != this.endMonth;
            this.dayDiffers = !monthDiffers && this.startDay != this.endDay;
            this.hourDiffers = !dayDiffers && this.startHour != this.endHour;
            this.minuteDiffers = !hourDiffers && this.startMinute != this.endMinute;
            //默认选中时间
            selectedCalendar.setTime(minCalendar.getTime());
            // Initialize data.
            initData();
            //添加change listener
            yearPicker.onSelectListener = new PickerView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String item) {
                    selectedCalendar.set(Calendar.YEAR, Integer.parseInt(item));
                    // In range mode only the year changes and the listener is told. Otherwise the
                    // month wheel is rebuilt at once, then days, hours and minutes each in a step
                    // posted 90 ms after the last, so the minute wheel is refilled about 270 ms
                    // after the year changes.
                    if (rangeMode) {
                        notifyListener();
                    } else {
                        months.clear();
                        int y = selectedCalendar.get(Calendar.YEAR);
                        // The range's first year starts at startMonth and its last year ends at
                        // endMonth; any other year takes all twelve months.
                        if (y == startYear) {
                            for (int i = startMonth; i <= 12; i++) {
                                months.addAll(buildDayLabels(i));
                            }
                        } else if (y == endYear) {
                            for (int i = 1; i <= endMonth; i++) {
                                months.addAll(buildDayLabels(i));
                            }
                        } else {
                            for (int i = 1; i <= 12; i++) {
                                months.addAll(buildDayLabels(i));
                            }
                        }
                        // Each rebuilt wheel is reset to index 0, and selectedCalendar takes the
                        // value of that first entry, so the selection never points past a
                        // shortened list.
                        selectedCalendar.set(Calendar.MONTH,
                                Integer.parseInt(months.get(0).substring(0, 2)) - 1);//切换年的时候月会变为本年的第一个月
                        monthPicker.setData(months);
                        monthPicker.setSelected(0);
                        monthPicker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                days.clear();
                                int y = selectedCalendar.get(Calendar.YEAR);
                                int m = selectedCalendar.get(Calendar.MONTH) + 1;
                                // The day list starts at startDay in the range's first month and
                                // ends at endDay in its last month; any other month runs to
                                // getActualMaximum for the selected year and month.
                                if (y == startYear && m == startMonth) {
                                    for (int i = startDay; i <= selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                                        days.add(formatDay(i));
                                    }
                                } else if (y == endYear && m == endMonth) {
                                    for (int i = 1; i <= endDay; i++) {
                                        days.add(formatDay(i));
                                    }
                                } else {
                                    for (int i = 1; i <= selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                                        days.add(formatDay(i));
                                    }
                                }
                                selectedCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(item.substring(3, 5)));
                                dayPicker.setData(days);
                                dayPicker.setSelected(0);
                                dayPicker.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hours.clear();
                                        int y1 = selectedCalendar.get(Calendar.YEAR);
                                        int m1 = selectedCalendar.get(Calendar.MONTH) + 1;
                                        int d1 = selectedCalendar.get(Calendar.DAY_OF_MONTH);
                                        int i = 0;
                                        Calendar calendar1 = Calendar.getInstance();
                                        String day1 = padTwoDigits(calendar1.get(Calendar.DAY_OF_MONTH));
                                        boolean isToday = item.substring(3, 5).equals(day1);
                                        if (isToday) {
                                            i = calendar1.get(Calendar.HOUR_OF_DAY);
                                        }
                                        // On the range's first day, hours run from i (0, or the
                                        // current hour when isToday is set) to maxHour. On its
                                        // last day they run from minHour to endHour, and on any
                                        // other day from minHour to maxHour.
                                        if (y1 == startYear && m1 == startMonth && d1 == startDay) {
                                            for (; i <= maxHour; i++) {
                                                hours.add(formatHour(i));
                                            }
                                        } else if (y1 == endYear && m1 == endMonth && d1 == endDay) {
                                            for (i = minHour; i <= endHour; i++) {
                                                hours.add(formatHour(i));
                                            }
                                        } else {
                                            for (i = minHour; i <= maxHour; i++) {
                                                hours.add(formatHour(i));
                                            }
                                        }

                                        selectedCalendar.set(Calendar.HOUR_OF_DAY,
                                                Integer.parseInt(hours.get(0).substring(0, 2)));
                                        hourPicker.setData(hours);
                                        hourPicker.setSelected(0);
                                        hourPicker.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                minutes.clear();
                                                int y2 = selectedCalendar.get(Calendar.YEAR);
                                                int m2 = selectedCalendar.get(Calendar.MONTH) + 1;
                                                int d2 = selectedCalendar.get(Calendar.DAY_OF_MONTH);
                                                int h2 = selectedCalendar.get(Calendar.HOUR_OF_DAY);
                                                int j = 0;
                                                Calendar calendar = Calendar.getInstance();
                                                if (isToday) {
                                                    j = calendar.get(Calendar.MINUTE);
                                                }
                                                // On the range's first hour, minutes run from j (0,
                                                // or the current minute when isToday is set) to 59,
                                                // and on its last hour from 0 to endMinute. On any
                                                // other hour the window trims only its own start and
                                                // end hours: 08:30-18:15 gives 30-59 at hour 08 and
                                                // 00-15 at hour 18.
                                                if (y2 == startYear && m2 == startMonth && d2 == startDay
                                                        && h2 == startHour) {
                                                    for (; j <= maxMinute; j++) {
                                                        minutes.add(formatMinute(j));
                                                    }
                                                } else if (y2 == endYear && m2 == endMonth && d2 == endDay
                                                        && h2 == endHour) {
                                                    for (j = 0; j <= endMinute; j++) {
                                                        minutes.add(formatMinute(j));
                                                    }
                                                } else {
                                                    if (h2 == limitStartHour) {
                                                        for (j = limitStartMinute; j <= maxMinute; j++) {
                                                            minutes.add(formatMinute(j));
                                                        }
                                                    } else if (h2 == limitEndHour) {
                                                        for (j = minMinute; j <= limitEndMinute;
                                                             j++) {
                                                            minutes.add(formatMinute(j));
                                                        }
                                                    } else {
                                                        for (j = minMinute; j <= maxMinute; j++) {
                                                            minutes.add(formatMinute(j));
                                                        }
                                                    }
                                                }
                                                selectedCalendar.set(Calendar.MINUTE,
                                                        Integer.parseInt(minutes.get(0)
                                                                .substring(0, 2)));
                                                minutePicker.setData(minutes);
                                                minutePicker.setSelected(0);
                                                notifyListener();
                                            }
                                        }, 90);

                                        // This notification goes out before the minute step runs,
                                        // so the listener hears the new hour with the old minute
                                        // and is told again once the minute wheel is rebuilt.
                                        notifyListener();
                                    }
                                }, 90);
                            }
                        }, 90);
                    }
                }
            };
            monthPicker.onSelectListener = new PickerView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String item) {
                    // Maps the label through dateLabels to its full value in dateTimeValues and
                    // reads the date as a yyyyMMdd number; year Y, month 03 and day 05 give Y *
                    // 10000 + 305. The item must be present in dateLabels, since indexOf would
                    // return -1 and get(-1) throws.
                    int itemPosition = Integer.valueOf(dateTimeValues.get(dateLabels.indexOf(item)).substring(0, 10).replaceAll("-", ""));
                    int minDatePosition = Integer.valueOf(CalendarTimePickerView.this.minDate.substring(0, 10).replaceAll("-", ""));

                    if (!CalendarTimePickerView.this.rangeMode) {
                        //判断同一天比较大小
                        int maxDatePosition = Integer.valueOf(CalendarTimePickerView.this.maxDate.substring(0, 10).replaceAll("-", ""));
                        // Outside range mode, a date before minDate or after maxDate snaps back to
                        // that bound, and the wheel moves to the bound's label.
                        if (itemPosition < minDatePosition) {
                            item = formatDateLabel(CalendarTimePickerView.this.minDate);
                            monthPicker.setSelected(months.indexOf(item));
                        } else if (itemPosition > maxDatePosition) {
                            item = formatDateLabel(CalendarTimePickerView.this.maxDate);
                            monthPicker.setSelected(months.indexOf(item));
                        }
                    }
                    if(CalendarTimePickerView.this.rangeMode) {
                        // In range mode the year is the first four characters of the "yyyy-MM-dd"
                        // value at the wheel's current index in monthPicker.dateValues.
                        selectedCalendar.set(
                                Calendar.YEAR,
                                Integer.parseInt((monthPicker.dateValues != null && monthPicker.dateValues.size() > 0
                                        ? monthPicker.dateValues.get(monthPicker.currentSelected) : "").substring(0, 4)));
                    } else {
                        selectedCalendar.set(
                                Calendar.YEAR,
                                Integer.parseInt(dateTimeValues.get(dateLabels.indexOf(item)).substring(0, 4)));
                    }
                    // Labels start with "MM月dd日", so characters 0-2 hold the month and 3-5 the
                    // day; "03月05日" sets month index 2 (March) and day 5.
                    selectedCalendar.set(Calendar.MONTH, Integer.parseInt(item.substring(0, 2)) - 1);
                    selectedCalendar.set(Calendar.DATE, Integer.parseInt(item.substring(3, 5)));
                    if (rangeMode) {
                        notifyListener();
                    } else {
                        // item is reassigned above, so it is not effectively final and the
                        // anonymous Runnables below cannot capture it; this final copy can.
                        final String selectDay = item;
                        days.clear();
                        int y = selectedCalendar.get(Calendar.YEAR);
                        int m = selectedCalendar.get(Calendar.MONTH) + 1;
                        if (y == startYear && m == startMonth) {
                            for (int i = startDay; i <= selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                                days.add(formatDay(i));
                            }
                        } else if (y == endYear && m == endMonth) {
                            for (int i = 1; i <= endDay; i++) {
                                days.add(formatDay(i));
                            }
                        } else {
                            for (int i = 1; i <= selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                                days.add(formatDay(i));
                            }
                        }
                        selectedCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(item.substring(3, 5)));
                        dayPicker.setData(days);
                        dayPicker.setSelected(0);
                        dayPicker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hours.clear();
                                int y1 = selectedCalendar.get(Calendar.YEAR);
                                int m1 = selectedCalendar.get(Calendar.MONTH) + 1;
                                int d1 = selectedCalendar.get(Calendar.DAY_OF_MONTH);
                                int i = 0;
                                Calendar calendar = Calendar.getInstance();
                                String day = padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
                                // isToday holds whenever the label's day number equals today's day
                                // of month, in whatever month.
                                boolean isToday = selectDay.substring(3, 5).equals(day);
                                if (isToday) {
                                    i = calendar.get(Calendar.HOUR_OF_DAY);
                                }
                                if (y1 == startYear && m1 == startMonth && d1 == startDay) {
                                    for (; i <= maxHour; i++) {
                                        hours.add(formatHour(i));
                                    }
                                } else if (y1 == endYear && m1 == endMonth && d1 == endDay) {
                                    for (i = minHour; i <= endHour; i++) {
                                        hours.add(formatHour(i));
                                    }
                                } else {
                                    for (i = minHour; i <= maxHour; i++) {
                                        hours.add(formatHour(i));
                                    }
                                }
                                selectedCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours.get(0).substring(0, 2)));
                                hourPicker.setData(hours);
                                hourPicker.setSelected(0);
                                // The minute step uses the same bounds as the year listener's
                                // minute step and runs 90 ms after the hour wheel is refilled.
                                hourPicker.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        minutes.clear();
                                        int y2 = selectedCalendar.get(Calendar.YEAR);
                                        int m2 = selectedCalendar.get(Calendar.MONTH) + 1;
                                        int d2 = selectedCalendar.get(Calendar.DAY_OF_MONTH);
                                        int h2 = selectedCalendar.get(Calendar.HOUR_OF_DAY);
                                        int j = 0;
                                        Calendar calendar = Calendar.getInstance();
                                        if (isToday) {
                                            j = calendar.get(Calendar.MINUTE);
                                        }
                                        if (y2 == startYear && m2 == startMonth && d2 == startDay && h2 == startHour) {
                                            for (; j <= maxMinute; j++) {
                                                minutes.add(formatMinute(j));
                                            }
                                        } else if (y2 == endYear && m2 == endMonth && d2 == endDay && h2 == endHour) {
                                            for (j = 0; j <= endMinute; j++) {
                                                minutes.add(formatMinute(j));
                                            }
                                        } else {
                                            if (h2 == limitStartHour) {
                                                for (j = limitStartMinute; j <= maxMinute; j++) {
                                                    minutes.add(formatMinute(j));
                                                }
                                            } else if (h2 == limitEndHour) {
                                                for (j = 0; j <= limitEndMinute; j++) {
                                                    minutes.add(formatMinute(j));
                                                }
                                            } else {
                                                for (j = minMinute; j <= maxMinute; j++) {
                                                    minutes.add(formatMinute(j));
                                                }
                                            }
                                        }
                                        selectedCalendar.set(Calendar.MINUTE, Integer.parseInt(minutes.get(0).substring(0, 2)));
                                        minutePicker.setData(minutes);
                                        minutePicker.setSelected(0);
                                        notifyListener();
                                    }
                                }, 90);
                                // The listener hears the new date and hour here and again after
                                // the minute step above.
                                notifyListener();
                            }
                        }, 90);
                    }
                }
            };
            dayPicker.onSelectListener = new PickerView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String item) {
                    // Day labels read "dd日", so the first two characters give the day; this
                    // listener updates selectedCalendar without notifying.
                    selectedCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(item.substring(0, 2)));
                }
            };
            hourPicker.onSelectListener = new PickerView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String item) {
                    selectedCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(item.substring(0, 2)));
                    Calendar minCalendarTemp = Calendar.getInstance();
                    // Compares only the day of month of the range start with today's day of month.
                    boolean isToday = minCalendar.get(Calendar.DAY_OF_MONTH) == minCalendarTemp.get(Calendar.DAY_OF_MONTH);
                    if (rangeMode) {
                        notifyListener();
                    } else {
                        // Outside range mode the minute wheel is rebuilt with the same bounds as
                        // in the month listener's minute step, then reset to its first entry.
                        minutes.clear();
                        int y = selectedCalendar.get(Calendar.YEAR);
                        int m = selectedCalendar.get(Calendar.MONTH) + 1;
                        int d = selectedCalendar.get(Calendar.DAY_OF_MONTH);
                        int h = selectedCalendar.get(Calendar.HOUR_OF_DAY);
                        int minute = 0;
                        Calendar calendar = Calendar.getInstance();
                        if (isToday) {
                            minute = calendar.get(Calendar.MINUTE);
                        }
                        if (y == startYear && m == startMonth && d == startDay && h == startHour) {
                            for (; minute <= maxMinute; minute++) {
                                minutes.add(formatMinute(minute));
                            }
                        } else if (y == endYear && m == endMonth && d == endDay && h == endHour) {
                            for (minute = 0; minute <= endMinute; minute++) {
                                minutes.add(formatMinute(minute));
                            }
                        } else {
                            if (h == limitStartHour) {
                                for (minute = limitStartMinute; minute <= maxMinute; minute++) {
                                    minutes.add(formatMinute(minute));
                                }
                            } else if (h == limitEndHour) {
                                for (minute = 0; minute <= limitEndMinute; minute++) {
                                    minutes.add(formatMinute(minute));
                                }
                            } else {
                                for (minute = 0; minute <= maxMinute; minute++) {
                                    minutes.add(formatMinute(minute));
                                }
                            }
                        }
                        selectedCalendar.set(Calendar.MINUTE, Integer.parseInt(minutes.get(0).substring(0, 2)));
                        minutePicker.setData(minutes);
                        minutePicker.setSelected(0);
                        notifyListener();
                    }
                }
            };
            minutePicker.onSelectListener = new PickerView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String item) {
                    // Minute labels read "mm分"; the first two characters give the minute.
                    selectedCalendar.set(Calendar.MINUTE, Integer.parseInt(item.substring(0, 2)));
                    notifyListener();
                }
            };
        }
    }

    /**
     * Initialize picker data.
     */
    private void initData() {
        // Rebuilds every wheel from minCalendar, maxCalendar and the current time, then positions
        // each wheel on the initial selection. The five pick lists are created once and cleared on
        // every call, while the label and value lists are replaced with new ones.
        if (years == null) {
            years = new ArrayList<>();
        }
        if (months == null) {
            months = new ArrayList<>();
        }
        if (days == null) {
            days = new ArrayList<>();
        }
        if (hours == null) {
            hours = new ArrayList<>();
        }
        if (minutes == null) {
            minutes = new ArrayList<>();
        }
        // year
        years.clear();
        months.clear();
        days.clear();
        hours.clear();
        minutes.clear();
        yearLabels = new ArrayList<>();
        dateLabels = new ArrayList<>();
        dateTimeValues = new ArrayList<>();
        dateValues = new ArrayList<>();
        //集合Data、label
        long now = Calendar.getInstance().getTime().getTime();
        String minDate = dateTimeFormat.format(now);
        this.minDate = minDate;
        // 6 * 30 = 180 days. The cast to long comes before the product exceeds int range, which
        // matters because 180 days is 15,552,000,000 ms.
        String maxDate = dateTimeFormat.format(now + 6 * 30 * (long) 24 * 60 * 60 * 1000);  //暂定180天内的日期
        this.maxDate = maxDate;

        // Years run from the range's first year up to, but not including, its last; with the
        // constructor's range and current year Y, that is Y-1, Y and Y+1.
        for (int i = this.minCalendar.get(Calendar.YEAR); i < this.maxCalendar.get(Calendar.YEAR); i++) { //years
            years.add(formatYear(i));
            yearLabels.add(formatYear(i));
        }
        //月份和天是联动的---装配天和月的集合
        if (rangeMode) {
            // One month-wheel entry per day starting at minCalendar, each keeping minCalendar's
            // time of day.
            long startTimeLong = this.minCalendar.getTime().getTime();
            long dayOffset = 0;
            do {
                Date startDate = this.minCalendar.getTime();
                Date endDate = this.maxCalendar.getTime();
                long start = startDate.getTime();
                long end = endDate.getTime();
                // Day numbers count whole days since the epoch in local time using the raw zone
                // offset, which leaves out daylight saving; their difference is the number of
                // entries built.
                long tz = TimeZone.getDefault().getRawOffset();//时区偏移毫秒数
                long startDay = (start + tz) / (1000 * 3600 * 24) + 1;
                long endDay = (end + tz) / (1000 * 3600 * 24) + 1;
                System.out.println(new Date(start));
                System.out.println(new Date(end));
                System.out.println(startDay);
                System.out.println(endDay);
                int diffDay = (int) (endDay - startDay);
                // Offsets 0 to diffDay-1 are added, so the day of maxCalendar itself gets no
                // entry; a range from day 1 to day 4 yields days 1, 2 and 3.
                if (dayOffset >= diffDay) {
                    break;
                }
                // dayOffset is a long, so the whole product is computed as a long.
                long currentDate = startTimeLong + (1000 * dayOffset * 60 * 60 * 24);
                String monthValue = dateTimeFormat.format(currentDate);
                dateTimeValues.add(monthValue);
                months.add(formatDateLabel(monthValue));
                dateLabels.add(formatDateLabel(monthValue));
                dateValues.add(dateFormat.format(currentDate));
                dayOffset++;
            } while (true);
        } else {
            // Today and the next 300 days are appended, then 100 earlier days are inserted at the
            // front, nearest first. The list ends up in date order with 401 days and today at
            // index 100; dateValues stays empty in this branch.
            for (long i = 0; i <= 300; i++) {
                long currentDate = now + (1000 * i * 60 * 60 * 24);
                String monthValue = dateTimeFormat.format(currentDate);
                dateTimeValues.add(monthValue);
                months.add(formatDateLabel(monthValue));
                dateLabels.add(formatDateLabel(monthValue));
            }
            for (long i = 1; i <= 100; i++) {
                long currentDate = now - (1000 * i * 60 * 60 * 24);
                String monthValue = dateTimeFormat.format(currentDate);
                dateTimeValues.add(0, monthValue);
                months.add(0, formatDateLabel(monthValue));
                dateLabels.add(0, formatDateLabel(monthValue));
            }
        }
        //日
        for (int i = startDay; i <= this.minCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            // The day wheel starts with the rest of minCalendar's month, from startDay to that
            // month's last day.
            days.add(formatDay(i));
        }
        // Hours run from the range's start hour to maxHour.
        for (int i = startHour; i <= this.maxHour; i++) {
            hours.add(formatHour(i));
        }
        for (int i = startMinute; i <= maxMinute; i++) {
            //范围模式下分钟按5分钟间隔
            if (rangeMode) {
                // Only minutes divisible by 5 are listed; from startMinute 0 that gives 00, 05,
                // ..., 55, twelve entries.
                if (i % 5 == 0) {
                    minutes.add(formatMinute(i));
                }
            } else {
                minutes.add(formatMinute(i));
            }

        }
        if (rangeMode) {
            if (this.initialTime == 0) {
                // Index of today's date, or of initialTime's date, in dateValues; -1 when the date
                // lies outside the built days.
                selectedDateIndex = dateValues.indexOf(dateFormat.format(now));
            } else {
                selectedDateIndex = dateValues.indexOf(dateFormat.format(this.initialTime));
            }
        } else {
            // Finds the plain label of minDate (now); the 100 earlier days put it at index 100.
            selectedDateIndex = dateLabels.indexOf(formatDateLabel(minDate));
        }
        // Index of the current year among the year labels; -1 when the range leaves that year out.
        selectedYearIndex = yearLabels.indexOf(formatYear(Calendar.getInstance().get(Calendar.YEAR)));
        //picker赋值初始化时间
        yearPicker.setData(years);
        monthPicker.setData(months);
        // Lets the month listener turn the wheel's current index back into a full date in range
        // mode.
        monthPicker.dateValues = dateValues;
        dayPicker.setData(days);
        hourPicker.setData(hours);
        minutePicker.setData(minutes);
        //定位到选中选项
        monthPicker.setSelected(selectedDateIndex);
        dayPicker.setSelected(0);

        if (rangeMode) {
            // selectedCalendar still holds minCalendar here, so the year wheel shows the range's
            // first year.
            yearPicker.setSelected(formatYear(selectedCalendar.get(Calendar.YEAR)));

            Calendar calTemp = Calendar.getInstance();
            int minute = calTemp.get(Calendar.MINUTE);
            // The current time is rounded up to the next five-minute mark with its seconds kept;
            // 10:07 becomes 10:10, and 10:57 rolls over to 11:00.
            if (minute % 5 != 0) {  //分钟不是整5的倍数，向上取整到5分钟
                long currentTime = (5 - minute % 5) * 60 * 1000 + calTemp.getTime().getTime();
                selectedCalendar.setTime(new Date(currentTime));
            } else {
                selectedCalendar.setTime(calTemp.getTime());
            }

            if (initialTime != 0) {
                String defaultTimeConvert = dateTimeFormat.format(initialTime);
                // Positions 11-13 and 14-16 of "yyyy-MM-dd HH:mm" are hour and minute. Adding 时
                // and 分 gives the same text that formatHour and formatMinute produce, so the
                // wheels can be selected by label. The constructor's rounding to five minutes
                // lines the minute up with the five-minute list.
                String defaultHour = defaultTimeConvert.substring(11, 13) + "时";
                String defaultMinute = defaultTimeConvert.substring(14, 16) + "分";
                hourPicker.setSelected(defaultHour);
                minutePicker.setSelected(defaultMinute);
                // initialTime replaces the rounded current time as the selection.
                selectedCalendar.setTime(new Date(initialTime));
            } else {
                hourPicker.setSelected(formatHour(selectedCalendar.get(Calendar.HOUR_OF_DAY)));
                minutePicker.setSelected(formatMinute(selectedCalendar.get(Calendar.MINUTE)));
            }
        } else {
            yearPicker.setSelected(selectedYearIndex);
            hourPicker.setSelected(startHour);
            minutePicker.setSelected(startMinute);
            // selectedCalendar goes back to the range start.
            selectedCalendar.setTime(minCalendar.getTime());
        }
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm" value into "MM月dd日" from positions 5-7 and 8-10. When range mode
     * and dateOnly are both set, it appends four tabs and the TimeUtils day description for that
     * instant; if parsing fails, the trace is printed and the plain label is returned.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    private String formatDateLabel(String param) {
        StringBuilder sb = new StringBuilder();
        sb.append(param.substring(5, 7)).append("月").append(param.substring(8, 10)).append("日");
        if (rangeMode && dateOnly) {
            try {
                sb.append("\t\t\t\t" + TimeUtils.getDayDescription(dateTimeFormat.parse(param).getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static String formatYear(int year) {
        // Four-digit years pass through padTwoDigits unchanged and gain a trailing 年.
        return padTwoDigits(year) + "年";
    }

    static String padTwoDigits(int val) {
        // Values below 10 get a leading zero, so 7 gives "07" and 12 stays "12"; the label parsers
        // depend on these fixed two-character fields.
        return (val < 10) ? "0" + val : String.valueOf(val);
    }

    static String formatDay(int day) {
        // "dd日" labels are parsed back from their first two characters by the day listener.
        return padTwoDigits(day) + "日";
    }

    static String formatHour(int hour) {
        // "HH时" labels are parsed back from their first two characters by the hour listener and
        // the rebuild steps.
        return padTwoDigits(hour) + "时";
    }

    static String formatMinute(int minute) {
        return padTwoDigits(minute) + "分";
    }

    /**
     * Builds labels up to TimeUtils.getDaysOfMonth(month). They start at selectedCalendar's day
     * when month equals the selected 1-based month, and at 1 otherwise.
     */
    private ArrayList<String> buildDayLabels(int month) {
        String label;
        ArrayList<String> dayList = new ArrayList<>();
        int monthOfDays = TimeUtils.getDaysOfMonth(month);
        for (int i = ((month == (selectedCalendar.get(Calendar.MONTH) + 1)) ? selectedCalendar
                .get(Calendar.DATE) : 1); i <= monthOfDays; i++) {
            month /= 12;
            label = padTwoDigits(month) + "月" + padTwoDigits(i) + "日";
            dayList.add(label);
        }
        return dayList;
    }

    /**
     * Currently selected date and time.
     */
    public Calendar selectedCalendar = Calendar.getInstance();

    /**
     * Notify the listener, the selected time is changing.<br>
     * Ignore the second and millisecond of selected time.<br>
     */
    public final void notifyListener() {
        // Uses the same pattern as dateTimePattern, so the string can be parsed back with
        // dateTimeFormat.
        listener.onTimeChanged(
                TimeUtils.formatDate(selectedCalendar.getTime(), "yyyy-MM-dd HH:mm"));
    }
}
