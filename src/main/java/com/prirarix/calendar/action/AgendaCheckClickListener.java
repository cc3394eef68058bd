/*
 * Handles a tap on an agenda's check box by marking the agenda done or not done, saving that
 * through CalendarDataManager.modifyAgenda on an io thread and then setting the box on the main
 * thread. Without a network the tap is undone at once and nothing is saved. A single or
 * non-repeating agenda gets a state and a finish time. An occurrence of a repeating agenda instead
 * adds or removes its day in two finish-day lists, its own and the one on its getRaw() bean. The
 * shared agenda is changed in place on both threads: its times are put in seconds before the save
 * and turned back into milliseconds in the result handler.
 */
package com.prirarix.calendar.action;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.CalendarDataManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.List;

public final class AgendaCheckClickListener extends ContinuousClickListener {
    /**
     * Occurrence shown by the box; both the io-thread save and the main-thread result handler
     * change it in place.
     */
    private AgendaBean agenda;
    private CalendarDataManager dataManager;

    public AgendaCheckClickListener(Context context, AgendaBean agendaBean) {
        this.agenda = agendaBean;
        this.dataManager = CalendarDataManager.getInstance(context);
    }

    @Override
    public final void onContinuousClick(View view) {
        // Offline, the box is flipped back so it keeps showing the stored state, and no save is
        // started.
        if (!NetworkUtils.isNetworkAvailable(view.getContext())) {
            CheckBox checkBox = (CheckBox) view;
            checkBox.setChecked(!checkBox.isChecked());
        } else {
            // The box already shows the tapped state, so z is the wanted state: true means mark as
            // done.
            final boolean z = ((CheckBox) view).isChecked();
            Observable.create(new ObservableOnSubscribe<Integer>() {
                public final void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                    // Type 1 or a repeat count of 0 is saved as one record: either state 1 with
                    // the current time in seconds as finish time, or state 0 with finish time 0.
                    if (agenda.getAgendaType() == 1 || agenda.getRepeats() == 0) {
                        int state = 0;
                        if (z) {
                            state = 1;
                        }
                        long finishTime = 0;
                        if (z) {
                            finishTime = System.currentTimeMillis() / 1000;
                        }
                        agenda.setState(state);
                        agenda.setFinishTime(finishTime);
                        emitter.onNext(dataManager.modifyAgenda(agenda));
                        return;
                    }
                    // For a repeating agenda, done days are kept in seconds in two finish-day
                    // lists, one on the getRaw() bean and one on this occurrence. Both lists are
                    // changed the same way so that they stay alike.
                    AgendaBean raw = agenda.getRaw();
                    List<Long> finishDays = raw.getFinishDays();
                    List<Long> finishDays2 = agenda.getFinishDays();
                    if (z) {
                        // startTime is still in milliseconds here, so an occurrence starting at
                        // 90,000,000 ms is recorded as 90,000.
                        finishDays.add(agenda.getStartTime() / 1000);
                        finishDays2.add(agenda.getStartTime() / 1000);
                    } else {
                        // -1 means that no entry falls on the occurrence's day. Entries are
                        // multiplied back into milliseconds for TimeUtils.isSameDay, and only the
                        // first match is taken.
                        long j = -1;
                        if (!(finishDays == null || finishDays.size() <= 0)) {
                            Iterator it = finishDays.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                Long next = (Long) it.next();
                                if (TimeUtils.isSameDay(agenda.getStartTime(), next.longValue() * 1000)) {
                                    j = next.longValue();
                                    break;
                                }
                            }
                        }
                        if (j != -1) {
                            // Long.valueOf makes this call remove(Object), so it drops the stored
                            // value rather than an index.
                            finishDays.remove(Long.valueOf(j));
                            finishDays2.remove(Long.valueOf(j));
                        }
                    }
                    // milliseconds to seconds
                    AgendaBean bean2 = agenda;
                    // Zero times are left as they are. Other times lose their millisecond part
                    // through integer division, so 90,500 becomes 90. The result handler below
                    // multiplies them back.
                    if (bean2.getStartTime() != 0) {
                        bean2.setStartTime(bean2.getStartTime() / 1000);
                    }
                    if (bean2.getEndTime() != 0) {
                        bean2.setEndTime(bean2.getEndTime() / 1000);
                    }
                    if (bean2.getCustomRemind() != 0) {
                        bean2.setCustomRemind(bean2.getCustomRemind() / 1000);
                    }
                    if (bean2.getRepeatEndTime() != 0) {
                        bean2.setRepeatEndTime(bean2.getRepeatEndTime() / 1000);
                    }
                    // In this branch the saved bean is the getRaw() one with its updated finish
                    // days. Its result code is emitted just as in the single-record branch.
                    emitter.onNext(dataManager.modifyAgenda(raw));
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                public final void accept(Integer num) throws Exception {
                    // seconds back to milliseconds, for the occurrence of a series turned into seconds above
                    if (agenda.getAgendaType() != 1 && agenda.getRepeats() != 0) {
                        AgendaBean bean = agenda;
                        if (bean.getStartTime() != 0) {
                            bean.setStartTime(bean.getStartTime() * 1000);
                        }
                        if (bean.getEndTime() != 0) {
                            bean.setEndTime(bean.getEndTime() * 1000);
                        }
                        if (bean.getCustomRemind() != 0) {
                            bean.setCustomRemind(bean.getCustomRemind() * 1000);
                        }
                        if (bean.getRepeatEndTime() != 0) {
                            bean.setRepeatEndTime(bean.getRepeatEndTime() * 1000);
                        }
                    }
                    // A result of 0 counts as saved: the box is set to the wanted state and the
                    // view's tag is posted on the event bus.
                    if (num.intValue() == 0) {
                        ((CheckBox) view).setChecked(z);
                        EventBusHelper.getInstance().post(view.getTag());
                    } else {
                        // nothing was saved: the box goes back, as without a network
                        ((CheckBox) view).setChecked(!z);
                    }
                }
            });
        }
    }
}
