/*
 * Bridges the calendar screens to a remote agenda service, a local database helper and the Android
 * system calendar provider. Agendas are sent to the service with times in seconds and are read
 * back as milliseconds. getAgendaList merges plain, app, birthday and expanded repeating agendas,
 * sorts them, and files a copy under every day key an agenda touches. A repeating series is
 * expanded by stepping a start cursor by getRepeatDay until the query end or the series end,
 * skipping starts recorded in the raw series' delDays. addAgenda, getAgendaList and modifyAgenda
 * block the calling thread, while delAgenda and delOnce do their work on the io scheduler and
 * report on the main thread.
 */
package com.prirarix.calendar.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.prirarix.baselib.http.BaseDataObject;
import com.prirarix.baselib.http.BaseHttpCallback;
import com.prirarix.baselib.http.RetrofitHelper;
import com.prirarix.baselib.util.GsonUtils;
import com.prirarix.baselib.util.TimeUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CalendarDataManager {

    private Context context;

    /**
     * Created lazily by the first getInstance call; the context passed then is kept for content
     * resolver queries and the database helper, and later contexts are ignored.
     */
    private static CalendarDataManager manager;

    private CalendarDBHelper dbHelper;

    /**
     * Days between occurrences for repeat codes 0 through 3, indexed by the agenda's repeats
     * value; codes 4 and 5 are computed per instance in getRepeatDay, and any other code steps one
     * day.
     */
    private static final int[] REPEAT_DAY = {0, 1, 7, 14};

    public static CalendarDataManager getInstance(Context context) {
        if (manager == null) {
            manager = new CalendarDataManager(context);
        }
        return manager;
    }

    private CalendarDataManager(Context context) {
        this.context = context;
        dbHelper = CalendarDBHelper.getInstance(context);
    }

    /**
     * 创建日程，返回接口状态码，失败时返回-1
     */
    public int addAgenda(AgendaBean agenda) {
        // 上传时间戳时均为秒 需要转化一下
        parseTime(agenda);
        // parseTime above has already divided the caller's own bean in place, so its times stay in
        // seconds after this returns; the whole bean goes to the service as one JSON string.
        Map<String, String> map = new HashMap<>();
        map.put("schedule_info", GsonUtils.toJson(agenda));
        int status = -1;
        AgendaDataHelper helper = RetrofitHelper.getBaseRetrofit().create(AgendaDataHelper.class);
        try {
            // execute() runs the call synchronously on the current thread; an IOException is
            // printed and leaves the status at -1.
            Response<BaseDataObject> response = helper.createAgenda(map).execute();
            // an HTTP error has no body: the status stays -1
            if (response.body() != null) {
                status = response.body().getStatus();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * 接口需要传递秒时间戳，所以修改毫秒时间
     */
    private void parseTime(AgendaBean agenda) {
        // Zero means the field is unset and is left as zero; integer division drops the
        // milliseconds, e.g. 1700000000999 becomes 1700000000.
        if (agenda.getStartTime() != 0) {
            agenda.setStartTime(agenda.getStartTime() / 1000);
        }
        if (agenda.getEndTime() != 0) {
            agenda.setEndTime(agenda.getEndTime() / 1000);
        }
        if (agenda.getCustomRemind() != 0) {
            agenda.setCustomRemind(agenda.getCustomRemind() / 1000);
        }
        if (agenda.getRepeatEndTime() != 0) {
            agenda.setRepeatEndTime(agenda.getRepeatEndTime() / 1000);
        }
    }

    /**
     * 接口拉回的时间是以秒为单位，需要转换为毫秒
     */
    private void parserTime2Millisecond(List<AgendaBean> list) {
        // The reverse of parseTime, done in place on each bean, so converting the same list twice
        // multiplies its times by 1000 twice; zero stays zero.
        for (AgendaBean agenda : list) {
            if (agenda.getStartTime() != 0) {
                agenda.setStartTime(agenda.getStartTime() * 1000);
            }
            if (agenda.getEndTime() != 0) {
                agenda.setEndTime(agenda.getEndTime() * 1000);
            }
            if (agenda.getCustomRemind() != 0) {
                agenda.setCustomRemind(agenda.getCustomRemind() * 1000);
            }

            if (agenda.getRepeatEndTime() != 0) {
                agenda.setRepeatEndTime(agenda.getRepeatEndTime() * 1000);
            }
        }
    }

    /**
     * 通过查询日程接口获取到数据
     * @param startTime 传递给接口的时间是秒
     */
    public AgendaListBean getAgendaList(long startTime, long endTime) {

        // The bounds are sent as given, in seconds; the repeat expansion below multiplies them by
        // 1000 to compare with millisecond times.
        Map<String, String> map = new HashMap<>();
        map.put("start_time", String.valueOf(startTime));
        map.put("end_time", String.valueOf(endTime));

        BaseDataObject<AgendaListBean> responseBody = null;
        AgendaDataHelper helper = RetrofitHelper.getBaseRetrofit().create(AgendaDataHelper.class);
        try {
            Response<BaseDataObject<AgendaListBean>> response = helper.getAgendaList(map).execute();
            responseBody = response.body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AgendaListBean data;
        // A thrown IOException, a null body or a not-ok status all end in a fresh empty
        // AgendaListBean.
        if (responseBody != null && responseBody.isOk()) {
            data = responseBody.getData();
            if (data != null) {
                // 总数合并：日程、应用日程、生日日程以及重复日程的实例

                List<AgendaBean> allDate = new ArrayList<>();

                // 数据转换时间
                parserTime2Millisecond(data.getAgenda());
                parserTime2Millisecond(data.getAppList());
                parserTime2Millisecond(data.getBirthday());

                allDate.addAll(data.getAgenda());
                allDate.addAll(data.getAppList());
                allDate.addAll(data.getBirthday());

                // repeatList is the same list that is converted on the next line, so the loop
                // below sees millisecond times.
                List<AgendaBean> repeatList = data.getAgendaRepeat();
                parserTime2Millisecond(data.getAgendaRepeat());
                for (AgendaBean agend : repeatList) {
                    // Each series adds only the instances whose start falls in [startTime,
                    // endTime) after both bounds are turned into milliseconds.
                    allDate.addAll(getCloneAgenda(startTime * 1000, endTime * 1000, agend));
                }

                // Sorting before grouping fixes the order of each day's list, and the
                // LinkedHashMap keeps day keys in the order they are first reached.
                Collections.sort(allDate);

                // 按天分组，跨天的日程在每一天都放一份拷贝
                Map<String, List<AgendaBean>> formatData = new LinkedHashMap<>();
                for (AgendaBean agend : allDate) {
                    long millisecond = agend.getStartTime();
                    // An agenda without an end time is treated as ending at its start, so it lands
                    // on its start day only.
                    long endmillisecond  = agend.getEndTime() == 0 ? millisecond : agend.getEndTime();

                    // endZero is midnight after the end day. For example, 10:00 on the 3rd to
                    // 09:00 on the 5th gives 00:00 on the 6th, so copies go under the 3rd, 4th and
                    // 5th. A day past the month's end rolls into the next month because Calendar
                    // is lenient by default.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(endmillisecond);
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1 );
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    long endZero = calendar.getTimeInMillis();
                    while (millisecond < endZero) {
                        String day = TimeUtils.formatTime(millisecond, "yyyyMMdd");
                        List<AgendaBean> list = formatData.get(day);
                        if (list == null) {
                            list = new ArrayList<>();
                            formatData.put(day, list);
                        }
                        try {
                            // Each day gets a separate clone rather than the shared bean.
                            list.add((AgendaBean) agend.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        millisecond += ( 1000 * 3600 * 24);
                    }

                }

                data.setFormatData(formatData);

            }

            if (data != null) {
                // To-do items are not grouped by day; their times are only converted to
                // milliseconds, and only when the list is non-empty.
                List<AgendaBean> todoList = data.getTodo();
                if (todoList != null && todoList.size() > 0) {
                    parserTime2Millisecond(data.getTodo());
                }
            }

        } else {
            data = new AgendaListBean();
        }


        // An ok reply without data gives the same empty list as a failed one.
        return data != null ? data : new AgendaListBean();

    }

    /**
     * DB记录转AgendaBean
     */
    private AgendaBean getAgenda(Cursor c) {
        // Maps one local database row to a bean by column name; full_day holds 1 for true, and
        // times are copied as stored with no unit change.
        AgendaBean agenda = new AgendaBean();
        agenda.setId (c.getInt(c.getColumnIndex("id")));
        agenda.setTitle(c.getString(c.getColumnIndex("title")));
        agenda.setLocation(c.getString(c.getColumnIndex("location")));
        agenda.setFullDay(c.getInt(c.getColumnIndex("full_day")) == 1);
        agenda.setStartTime(c.getLong(c.getColumnIndex("start_time")));
        agenda.setEndTime(c.getLong(c.getColumnIndex("end_time")));
        agenda.setRepeats(c.getInt(c.getColumnIndex("repeat")));
        agenda.setRepeatEndTime(c.getLong(c.getColumnIndex("repeat_end_time")));
        agenda.setRemind(c.getInt(c.getColumnIndex("remind")));
        agenda.setCustomRemind(c.getLong(c.getColumnIndex("custom_remind")));
        agenda.setType(c.getInt(c.getColumnIndex("type")));
        agenda.setRemark(c.getString(c.getColumnIndex("remark")));
        agenda.setAgendaType(c.getInt(c.getColumnIndex("agenda_type")));
        agenda.setState(c.getInt(c.getColumnIndex("state")));
        agenda.setFinishTime(c.getLong(c.getColumnIndex("todo_finish_time")));
        agenda.setImportance(c.getInt(c.getColumnIndex("importance")));

        return agenda;
    }

    /**
     * 获取重复事件实例
     */
    private List<AgendaBean> getCloneAgenda(long start, long end, AgendaBean agenda) {
        List<AgendaBean> list = new ArrayList<>();
        // Every instance keeps the series' length, and a series with no end time gives instances
        // with end 0. Example: a weekly series starting on day 0 with a window from day 10 puts
        // the cursor on days 0, 7 and 14. Days 0 and 7 are stepped over, and day 14 is added if it
        // is before the end.
        long duration = agenda.getEndTime() == 0 ? 0 : agenda.getEndTime() - agenda.getStartTime();
        long startCursor = agenda.getStartTime();

        // delDays holds the starts of deleted occurrences in seconds, matching the startCursor /
        // 1000 check below and the value delOnce adds.
        List<Long> delDays = agenda.getDelDays();

        // The query end bounds the loop, and so does the series end when repeatEndTime is
        // non-zero; both are exclusive.
        while (startCursor < end
                && (agenda.getRepeatEndTime() == 0 || startCursor < agenda.getRepeatEndTime())) {

            AgendaBean clone = null;

            try {
                clone = (AgendaBean) agenda.clone();
                clone.setStartTime(startCursor);
                clone.setEndTime(agenda.getEndTime() == 0 ? 0 : startCursor + duration);

                // The instance keeps a link to its series bean; delOnce and getSeriesDay read it
                // through getRaw.
                clone.setRaw(agenda);

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            // Instances before the window are still generated so that the cursor advances over the
            // right dates, but they are not returned.
            if (startCursor >= start && !delDays.contains(startCursor / 1000)) {
                list.add(clone);
            }

            // The step is taken from the clone, so monthly and yearly steps are measured from this
            // instance's date.
            startCursor += getRepeatDay(clone) * 24 * 3600 * 1000L;
        }
        return list;
    }

    /**
     * Deletes on the server by id only; the callback runs on the main thread with the response, or
     * with null on any error.
     */
    public void delAgenda(AgendaBean bean, final BaseHttpCallback<BaseDataObject> callback) {
        Map<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(bean.getId()));
        RetrofitHelper.getBaseRetrofit().create(AgendaDataHelper.class).delAgenda(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseDataObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseDataObject baseDataObject) {
                        callback.afterReq(baseDataObject);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.afterReq(null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Deletes local database rows of the given type and returns whatever the database helper
     * reports.
     */
    public int delAgendaByType(int type) {
        return dbHelper.delCalendarByType(type);
    }

    /**
     * Removes one occurrence of a repeating series. It records the occurrence start, in seconds,
     * in the raw series' delDays and resends the whole series through modifyAgenda on the io
     * scheduler. agendaBean must be an instance from getCloneAgenda so that getRaw is set; the
     * callback gets the status, or -1 if anything throws.
     */
    public void delOnce(final AgendaBean agendaBean, final BaseHttpCallback<Integer> callback) {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            /**
             * Called for each @{link Observer} that subscribes.
             *
             * @param e the safe emitter instance, never null
             */
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                AgendaBean rawEvent = agendaBean.getRaw();
                // Mutates the shared raw bean.
                rawEvent.getDelDays().add(agendaBean.getStartTime() / 1000);
                // Only one value is emitted and no completion follows; the observer only needs
                // onNext.
                e.onNext(CalendarDataManager
                        .getInstance(context)
                        .modifyAgenda(rawEvent));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Integer integer) {
                callback.afterReq(integer);
            }

            @Override
            public void onError(Throwable e) {
                callback.afterReq(-1);
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Blocks on the network and sends a copy of the bean with its times in seconds; the caller's
     * bean stays as it was. Returns -1 on IOException or an HTTP error.
     */
    public int modifyAgenda(AgendaBean agenda) {
        AgendaBean copy;
        try {
            // Cloning keeps the raw series held by displayed instances in milliseconds while the
            // copy is converted to seconds.
            copy = (AgendaBean) agenda.clone();
        } catch (CloneNotSupportedException e) {
            return -1;
        }
        parseTime(copy);

        int status = -1;

        Map<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(copy.getId()));
        map.put("schedule_info", GsonUtils.toJson(copy));
        AgendaDataHelper helper = RetrofitHelper.getBaseRetrofit().create(AgendaDataHelper.class);
        try {
            Response<BaseDataObject> response = helper.updateAgenda(map).execute();
            if (response.body() != null) {
                status = response.body().getStatus();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * 已完成的待办，最近完成的在前
     */
    public List<AgendaBean> getAgendaItemsFinishedAndAfterToday() {
        // The window is zero-width at the current second, and only the to-do list of the reply is
        // used; the day grouping built by getAgendaList is not read.
        long now = System.currentTimeMillis() / 1000;
        List<AgendaBean> list = new ArrayList<>();
        List<AgendaBean> todos = getAgendaList(now, now).getTodo();
        for (AgendaBean todo : todos != null ? todos : Collections.<AgendaBean>emptyList()) {
            // Only to-dos with state 1 are kept.
            if (todo.getState() == 1) {
                list.add(todo);
            }
        }
        Collections.sort(list, new Comparator<AgendaBean>() {
            @Override
            public int compare(AgendaBean o1, AgendaBean o2) {
                // o2 is compared first, so finish times sort newest first, e.g. 300 before 200;
                // ties keep their order because Collections.sort is stable.
                return Long.compare(o2.getFinishTime(), o1.getFinishTime());
            }
        });
        return list;
    }

    public List<AgendaBean> getTodoList(int page) {
        List<AgendaBean> list = new ArrayList<>();
        // page is passed to the database helper unchanged; each row is mapped through getAgenda,
        // and the cursor is closed after the last row.
        Cursor c = dbHelper.queryTodoList(page);
        while (c.moveToNext()) {
            AgendaBean agend = getAgenda(c);
            list.add(agend);
        }
        c.close();
        return  list;
    }

    private int getRepeatDay(AgendaBean agenda) {
        int repeatDay;
        int repeat = agenda.getRepeats();
        // Codes 0 through 3 index REPEAT_DAY directly; code 4 is monthly and code 5 is yearly.
        if (repeat <= REPEAT_DAY.length - 1) { // 简单重复事件
            repeatDay = REPEAT_DAY[repeat];
        } else if (repeat == REPEAT_DAY.length) { // 每月重复事件
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(agenda.getStartTime());
            // HOUR is the 12-hour field, so a PM time stays at noon. The day count is rounded, so
            // a month with a DST shift keeps its days.
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long beginMonth = calendar.getTimeInMillis();
            // The step is taken from this instance's start to the series' day of the next month,
            // or to its last day when that month is shorter: from Jan 31, Feb 28 or 29 and then Mar 31.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Setting the day to 1 before adding a month keeps a 31st from spilling over. Without
            // it, Jan 31 would become Feb 31, which rolls into early March.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(getSeriesDay(agenda), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            long nextMonth = calendar.getTimeInMillis();
            // The millisecond span is divided by one day and rounded to a whole day count.
            repeatDay = Math.round((nextMonth - beginMonth) / (24 * 3600 * 1000f));
        } else if (repeat == REPEAT_DAY.length+ 1) { // 每年重复事件
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(agenda.getStartTime());
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long beginMonth = calendar.getTimeInMillis();
            // A series from Feb 29 falls on Feb 28 in other years.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Example: from Mar 15 2023 the next start is Mar 15 2024, a step of 366 days because
            // the span includes Feb 29 2024.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(getSeriesDay(agenda), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            long nextMonth = calendar.getTimeInMillis();
            repeatDay = Math.round((nextMonth - beginMonth) / (24 * 3600 * 1000f));
        } else {
            repeatDay = 1;
        }
        return repeatDay;
    }

    /**
     * The day of the month of the series' first start; an instance's raw event holds it.
     */
    private int getSeriesDay(AgendaBean agenda) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((agenda.getRaw() != null ? agenda.getRaw() : agenda).getStartTime());
        return calendar.get(Calendar.DAY_OF_MONTH);
    }





    //  获取系统日历的数据
    public List<AgendaBean> getSystemAgendaByDate(int year, int month) {
        // 起始时间是查询月的一号的0点0分
        Calendar monthFrist = Calendar.getInstance();
        Calendar monthLast = Calendar.getInstance();
        // month is 1-based here and Calendar months are 0-based, hence month - 1.
        monthFrist.set(year, month - 1, 1, 0, 0, 0);
        monthFrist.set(Calendar.MILLISECOND, 0);
        // getDaysOfMonth counts the month's days in the current year, so February of another year
        // may end a day off.
        monthLast.set(year, month - 1, TimeUtils.getDaysOfMonth(month), 23, 59, 59);
        monthLast.set(Calendar.MILLISECOND, 999);
        long start = monthFrist.getTimeInMillis();
        long end = monthLast.getTimeInMillis();
        // 把日期转换成URI
        Cursor cursor = null;
        List<AgendaBean> list = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
                .buildUpon();
        // The Instances URI takes the begin and end milliseconds as path segments, and the
        // provider expands recurring system events into instances in that range.
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);
        try {
            cursor = contentResolver.query(builder.build(), null, null,
                    null, CalendarContract.Instances.BEGIN + " ASC");
            while (cursor.moveToNext()) {
                AgendaBean instance = createInstanceBean(cursor);
                list.add(instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The bean's id is the event id rather than the instance id read first, so instances of one
     * recurring system event share an id. Times stay in milliseconds and the type is 0.
     */
    private AgendaBean createInstanceBean(Cursor instancesCursor) {

        int instancesId = instancesCursor.getInt(instancesCursor
                .getColumnIndex(CalendarContract.Instances._ID));
        int eventId = instancesCursor.getInt(instancesCursor
                .getColumnIndex(CalendarContract.Instances.EVENT_ID));
        String title = instancesCursor.getString(instancesCursor
                .getColumnIndex(CalendarContract.Instances.TITLE));
        long start = instancesCursor.getLong(instancesCursor
                .getColumnIndex(CalendarContract.Instances.BEGIN));
        long end = instancesCursor.getLong(instancesCursor
                .getColumnIndex(CalendarContract.Instances.END));
        int allDay = instancesCursor.getInt(instancesCursor
                .getColumnIndex(CalendarContract.Instances.ALL_DAY));
        String description = instancesCursor.getString(instancesCursor
                .getColumnIndex(CalendarContract.Instances.DESCRIPTION));
        String eventLocation = instancesCursor.getString(instancesCursor
                .getColumnIndex(CalendarContract.Instances.EVENT_LOCATION));

        AgendaBean agenda = new AgendaBean();
        agenda.setId(eventId);
        agenda.setTitle(title);
        agenda.setStartTime(start);
        agenda.setEndTime(end);
        agenda.setFullDay(1 == allDay);
        agenda.setRemark(description);
        agenda.setLocation(eventLocation);
        agenda.setType(0);
        agenda.setSourceFrom("系统日程");

        return agenda;

    }

}
