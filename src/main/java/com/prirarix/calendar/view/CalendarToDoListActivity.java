/*
 * Shows finished agenda items as a list grouped under date headings. The items are fetched from
 * CalendarDataManager on an IO thread. On the main thread each item gets a divider row titled with
 * its finish date, and the combined rows go to a CalendarToDoAdapter. An empty result sets the
 * loading view to state 0 instead.
 */
package com.prirarix.calendar.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.calendar.R;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.CalendarDataManager;
import com.prirarix.calendar.model.CalendarToDoAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Route(path = "/app/calendar/todoList")
public class CalendarToDoListActivity extends TitleBarActivity {

    CalendarDataManager dataManager;
    /**
     * Date strings that already have a divider row, so each date gets at most one.
     */
    List<String> addedDates = new LinkedList<>();
    /**
     * Rows handed to the adapter: divider beans flagged with setIsTimeDivider mixed in among the
     * real items.
     */
    List<AgendaBean> agendaItems = new ArrayList<>();
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity_to_do_layout);
        setIphoneTitle("已完成待办");
        listView = findViewById(R.id.list_view);
        dataManager = CalendarDataManager.getInstance(CalendarToDoListActivity.this);
        Observable.create(new ObservableOnSubscribe<List<AgendaBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AgendaBean>> emitter) throws Exception {
                List<AgendaBean> data = new ArrayList<>();
                List<AgendaBean> result = new LinkedList<>();
                try {
                    data = dataManager.getAgendaItemsFinishedAndAfterToday();
                    // Copies the fetched items into a new list in the same order. On an exception
                    // the stack trace is printed and the error is passed to onError.
                    int index = 0, len = data.size();
                    while (index < len) {
                        result.add(data.get(index++));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
                emitter.onNext(result);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<AgendaBean>>() {
            @Override
            public void accept(List<AgendaBean> result) throws Exception {
                if (result == null || result.size() == 0) {
                    setLoadingViewState(0);
                } else {
                    for (AgendaBean agendaBean : result) {
                        // The finish time is multiplied by 1000 and formatted down to the day
                        // only, so two items finished on the same day give the same heading text.
                        String dividerTt = TimeUtils.formatTime(agendaBean.getFinishTime() * 1000, "yyyy年MM月dd日");
                        // A divider goes in only before the first item of each date. Rows under
                        // one heading therefore stay together only if the fetched list already
                        // keeps same-day items next to each other.
                        if (!addedDates.contains(dividerTt)) {
                            // 添加时间分隔符
                            addedDates.add(dividerTt);
                            AgendaBean divider = new AgendaBean();
                            divider.setTitle(dividerTt);
                            divider.setIsTimeDivider(true);
                            agendaItems.add(divider);
                        }
                        agendaItems.add(agendaBean);
                    }
                    // The adapter is built once, after every row has been added.
                    listView.setAdapter(new CalendarToDoAdapter(CalendarToDoListActivity.this, agendaItems));
                }
            }
        });
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

}
