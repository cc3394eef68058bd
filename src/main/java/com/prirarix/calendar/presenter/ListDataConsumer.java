/*
 * Receives the system agenda list from loadMonthSystemData on the main thread and stores it in the
 * fragment's pendingAgendas. It then has the fragment regroup its agendas by date and update its
 * scheme dates.
 */
package com.prirarix.calendar.presenter;

import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.view.CalendarListFragment;

import io.reactivex.functions.Consumer;

import java.util.List;

public final class ListDataConsumer implements Consumer<List<AgendaBean>> {
    final CalendarListPresenter presenter;

    public ListDataConsumer(CalendarListPresenter calendarListPresenter) {
        this.presenter = calendarListPresenter;
    }

    public final void accept(List<AgendaBean> list) throws Exception {
        // The presenter's view is cast to the fragment, so it must be attached before the list
        // arrives.
        CalendarListFragment calendarListFragment = (CalendarListFragment) this.presenter.view;
        calendarListFragment.pendingAgendas = list;
        calendarListFragment.groupAgendasByDate();
        calendarListFragment.updateSchemeDates();
    }
}
