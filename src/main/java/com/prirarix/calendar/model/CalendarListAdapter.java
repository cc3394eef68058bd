/*
 * Shows agendas in a sectioned list, one section per key of a day map, with that day's agendas as
 * its rows. notifyDataSetChanged(Map) swaps in the map and rebuilds the header keys from its
 * iteration order before the base adapter redraws, so a map must be set before any count or view
 * is requested. Each row shows the end time, the title and an optional location. A swipe delete
 * button posts a "refresh" event after a step on the io scheduler. Header keys are parsed with the
 * pattern yyyy年MM月dd日, shown as month, day and weekday, and highlighted when they fall on today.
 */
package com.prirarix.calendar.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.widget.SectionAdapter;
import com.prirarix.calendar.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarListAdapter extends SectionAdapter {

    // key 是每个section的标题（日期），value 是该section内部的子项
    private Map<String, List<AgendaBean>> dataList;
    /**
     * Maps a section index to its day key, rebuilt by parseList; passing a LinkedHashMap keeps the
     * caller's day order.
     */
    private List<String> headers = new ArrayList<>();

    private Context context;

    @Override public Object getItem(int section, int position) {
        return null;
    }

    @Override public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        // Needs dataList to have been set through notifyDataSetChanged(Map) first.
        return dataList.size();
    }

    /**
     * 计算每个section的长度
     */
    @Override
    public int getCountForSection(int i) {
        return dataList.get(headers.get(i)).size();
    }


    @Override
    public View getItemView(int section, int position, View view, ViewGroup viewGroup) {
        // The context is taken again from the parent on each call, so inflation uses the current
        // parent's context.
        context = viewGroup.getContext();
        if (view == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.calendar_item_calendar_list,null);
        }
        // 绘制内部的item
        final AgendaBean agenda = dataList.get(headers.get(section)).get(position);
        int colorType = agenda.getType();
        List<String> list = CalendarTypeManager.getInstance(context).getCustomColorList();
        list.get(colorType);

        TextView decorator = view.findViewById(R.id.tv_end_time);
        decorator.setText(TimeUtils.formatTime(agenda.getEndTime(), "HH:mm"));

        TextView title = view.findViewById(R.id.tv_agenda_item_title);
        title.setText(agenda.getTitle());
        String location = agenda.getLocation();
        if (TextUtils.isEmpty(location)) {
            // In a recycled view, the other branch makes a previously hidden location visible
            // again.
            view.findViewById(R.id.tv_agenda_item_location).setVisibility(View.INVISIBLE);
        } else {
            TextView locationTv = view.findViewById(R.id.tv_agenda_item_location);
            locationTv.setVisibility(View.VISIBLE);
            locationTv.setText(location);
        }

        SwipeMenuLayout layout = view.findViewById(R.id.sml_calendar_list_item);
        // A recycled view may carry a swipe menu left open on another row, so it is closed before
        // reuse.
        layout.quickClose();
        View deleteTv = view.findViewById(R.id.delete_item);
        deleteTv.setOnClickListener(new ContinuousClickListener() {
            @Override
            public void onContinuousClick(View view) {
                Observable.create(new ObservableOnSubscribe<Integer>() {
                    /**
                     * Called for each @{link Observer} that subscribes.
                     *
                     * @param e the safe emitter instance, never null
                     */
                    @Override
                    public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                        agenda.getRepeats();

                        e.onNext(0);

                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    /**
                     * Consume the given value.
                     *
                     * @param integer the value
                     * @throws Exception on error
                     */
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // The bare "refresh" string is the event; subscribers decide how to
                        // reload.
                        EventBusHelper.getInstance().post("refresh");
                    }
                });
            }
        });

        return view;
    }

    @Override
    public View getSectionHeaderView(int i, View view, ViewGroup viewGroup) {
        context = viewGroup.getContext();
        LinearLayout layout;
        if (view == null) {
            layout = (LinearLayout) (LayoutInflater.from(context)
                    .inflate(R.layout.calendar_header_calendar_list,null));
        } else {
            layout = (LinearLayout) view;
        }

        String formatDate = headers.get(i);
        formatDate = formatDate(formatDate);
        TextView text = layout.findViewById(R.id.header_calendar_list);
        text.setText(formatDate);

        // The key is parsed again to a timestamp so its year, month and day can be compared with
        // today's.
        long date = TimeUtils.parseDate(headers.get(i), "yyyy年MM月dd日").getTime();
        Calendar calendar = Calendar.getInstance();
        int yearToday = calendar.get(Calendar.YEAR);
        int monthToday = calendar.get(Calendar.MONTH);
        int dayToday = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeInMillis(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        boolean isToday = yearToday == year&& monthToday == month && dayToday == day;

        // Both branches set a background, so a recycled header never keeps the wrong highlight.
        text.setBackgroundResource(isToday?R.drawable.calendar_shape_bg_list_title_current:R.drawable.calendar_shape_bg_list_title_other);

        return layout;
    }

    /**
     * For example, the key 2024年03月05日 becomes 03月05日, a space, and the weekday text from
     * formatWeekDay.
     */
    private String formatDate(String date) {
        Date _date = TimeUtils.parseDate(date, "yyyy年MM月dd日");
        return TimeUtils.formatDate(_date, "MM月dd日") + " " + TimeUtils.formatWeekDay(_date.getTime());
    }

    /**
     * 数据源变动后需要重新组织一下数据以备使用
     */
    private void parseList() {
        // Clearing first stops repeated notifications from piling up stale keys.
        headers.clear();
        for (Map.Entry<String, List<AgendaBean>> entry : dataList.entrySet()) {
            headers.add(entry.getKey());
        }

    }

    /**
     * 数据源变动后需要重新组织一下数据以备使用
     */
    @Override
    public void notifyDataSetChanged() {

        // The headers must be rebuilt before the base class redraws, or section counts would use
        // the old keys.
        parseList();
        super.notifyDataSetChanged();
    }

    /**
     * 刷新adapter
     */
    public void notifyDataSetChanged(Map<String, List<AgendaBean>> data) {
        dataList = data;
        notifyDataSetChanged();
    }



}
