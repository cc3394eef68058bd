/*
 * Loads a month's agendas into CalendarListFragment through two independent streams, each of which
 * reads on an io thread and hands its result over on the main thread. loadMonth fetches the app's
 * agenda list for a widened range given in epoch seconds and fills the fragment's agendaMap and
 * agendaList. loadMonthSystemData fetches the system agendas and passes them to ListDataConsumer,
 * which fills pendingAgendas. Each stream ends by having the fragment regroup its agendas by date
 * and update its scheme dates, and the two streams are not ordered against each other.
 */
package com.prirarix.calendar.presenter;

import android.content.Context;

import com.prirarix.baselib.view.BasePresenter;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.AgendaListBean;
import com.prirarix.calendar.model.CalendarDataManager;
import com.prirarix.calendar.view.CalendarListFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public final class CalendarListPresenter extends BasePresenter<CalendarListFragment> {
    CalendarDataManager dataManager;

    public CalendarListPresenter(Context context) {
        this.dataManager = CalendarDataManager.getInstance(context);
    }

    /**
     * month is 1-based: month - 1 is the Calendar index of this month, and month itself is the
     * index of the following month.
     */
    public final void loadMonth(final int year, final int month) {
        Observable.create(new ObservableOnSubscribe<AgendaListBean>() {
            public final void subscribe(ObservableEmitter<AgendaListBean> emitter) throws Exception {
                Calendar instance = Calendar.getInstance();
                instance.set(year, month - 1, 1, 0, 0, 0);
                // Calendar fields 14 and 5 are MILLISECOND and DAY_OF_MONTH, so the range starts
                // at midnight on the 1st and is then moved back ten days.
                instance.set(14, 0);
                instance.add(5, -10);
                long timeInMillis = instance.getTimeInMillis() / 1000;
                Calendar instance2 = Calendar.getInstance();
                // The end is midnight on the 15th of the next month. For month 12 the index is 12,
                // which a lenient Calendar rolls into January of the next year. Month 3 therefore
                // covers ten days before the 1st of March through the 15th of April.
                instance2.set(year, month, 15, 0, 0, 0);
                instance2.set(14, 0);
                long timeInMillis2 = instance2.getTimeInMillis() / 1000;
                HashMap hashMap = new HashMap();
                hashMap.put("start_time", String.valueOf(timeInMillis));
                hashMap.put("end_time", String.valueOf(timeInMillis2));
                // Both bounds are epoch seconds, taken from milliseconds by integer division.
                emitter.onNext(CalendarListPresenter.this.dataManager.getAgendaList(timeInMillis, timeInMillis2));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<AgendaListBean>() {
            public final void accept(AgendaListBean agendaListBean) throws Exception {
                if (agendaListBean != null) {
                    CalendarListFragment calendarListFragment = CalendarListPresenter.this.view;
                    calendarListFragment.agendaMap = agendaListBean.getFormatData();
                    calendarListFragment.groupAgendasByDate();
                    calendarListFragment.updateSchemeDates();
                    CalendarListFragment calendarListFragment2 = CalendarListPresenter.this.view;
                    calendarListFragment2.agendaList = (agendaListBean == null || agendaListBean.getTodo() == null) ? new ArrayList<>() : agendaListBean.getTodo();
                    calendarListFragment2.refreshTodoList();
                    return;
                }
                // A null result only shows a toast, and the fragment's data stays as it was.
                ToastUtils.show("");
            }
        });
    }

    public final void loadMonthSystemData(final int year, final int month) {
        Observable.create(new ObservableOnSubscribe<List<AgendaBean>>() {
            public final void subscribe(ObservableEmitter<List<AgendaBean>> emitter) throws Exception {
                // year and month are passed unchanged to getSystemAgendaByDate, and the list goes
                // to ListDataConsumer.
                emitter.onNext(dataManager.getSystemAgendaByDate(year, month));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ListDataConsumer(this));
    }
}
