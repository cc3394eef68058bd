/*
 * Opens the agenda editor through ARouter on each accepted tap. It passes the held agenda, the
 * fixed value 110 under key_calender_is4, and a default start time that AgendaTimeFormat derives
 * from the calendar view.
 */
package com.prirarix.calendar.action;

import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.calendarview.CalendarView;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.parse.AgendaTimeFormat;

public final class CreateAgendaClickListener extends ContinuousClickListener {
    private AgendaBean agenda;
    private CalendarView calendarView;

    public CreateAgendaClickListener(AgendaBean agendaBean, CalendarView calendarView2) {
        this.agenda = agendaBean;
        this.calendarView = calendarView2;
    }

    public final void onContinuousClick(View view) {
        // The start time is computed when the tap happens, not when the listener is built, so it
        // reflects the calendar view at that moment.
        ARouter.getInstance().build("/app/calendar/createAgenda").withSerializable("key_calender_content", this.agenda).withInt("key_calender_is4", 110).withLong("key_calender_start_time", AgendaTimeFormat.getDefaultStartTime(this.calendarView)).navigation();
    }
}
