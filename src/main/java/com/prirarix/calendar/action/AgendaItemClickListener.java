/*
 * Keeps the activity and agenda it was built with, and when onContinuousClick runs it routes to
 * the calendar detail page with that agenda attached.
 */
package com.prirarix.calendar.action;

import android.app.Activity;
import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.calendarview.CalendarView;
import com.prirarix.calendar.model.AgendaBean;

/**
 * Opens the detail of an agenda of the day list.
 */
public final class AgendaItemClickListener extends ContinuousClickListener {
    private Activity activity;
    private AgendaBean agenda;

    public AgendaItemClickListener(Activity activity, AgendaBean agendaBean, CalendarView calendarView) {
        this.activity = activity;
        this.agenda = agendaBean;
    }

    @Override
    public final void onContinuousClick(View view) {
        // The agenda travels under the key "key_calender_content", spelled as here, so the
        // receiving page has to read it back under that same key. The stored activity is the
        // context the navigation starts from.
        ARouter.getInstance().build("/app/calendar/calendarDetail").withObject("key_calender_content", this.agenda).navigation(this.activity);
    }
}
