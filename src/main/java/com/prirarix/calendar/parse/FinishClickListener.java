/*
 * Marks one reminder occurrence as done when the confirm button is clicked. It scales the item's
 * stored second values to milliseconds and records completion. It then saves the item through
 * CalendarDataManager on the io scheduler and posts a "refresh" event on the main thread. The
 * dialog is dismissed at once, without waiting for the save.
 */
package com.prirarix.calendar.parse;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.View;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.CalendarDataManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

final class FinishClickListener extends ContinuousClickListener {
    final AgendaBean bean;
    final long occurrence;
    final Dialog dialog;

    FinishClickListener(final AgendaBean bean, final long occurrence, final Dialog dialog) {
        super(500);
        this.bean = bean;
        this.occurrence = occurrence;
        this.dialog = dialog;
    }

    @SuppressLint("CheckResult")
    @Override
    public final void onContinuousClick(final View v) {
        // 秒转毫秒
        if (bean.getStartTime() != 0) {
            bean.setStartTime(bean.getStartTime() * 1000L);
        }
        if (bean.getEndTime() != 0) {
            bean.setEndTime(bean.getEndTime() * 1000L);
        }
        if (bean.getCustomRemind() != 0) {
            bean.setCustomRemind(bean.getCustomRemind() * 1000L);
        }
        if (bean.getRepeatEndTime() != 0) {
            bean.setRepeatEndTime(bean.getRepeatEndTime() * 1000L);
        }

        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public final void subscribe(final ObservableEmitter<Integer> e) throws Exception {
                // This runs on the io scheduler, so the save stays off the main thread.
                final CalendarDataManager calendarDataManager = CalendarDataManager.getInstance(v.getContext());
                // A repeating item is finished per occurrence by appending the occurrence seconds
                // to finishDays, which must be non-null and modifiable. A one-off item gets state
                // 1 and a finish time in seconds.
                if (bean.getAgendaType() != 1 && bean.getRepeats() != 0) {
                    bean.getFinishDays().add(occurrence);
                    e.onNext(calendarDataManager.modifyAgenda(bean));
                } else {
                    bean.setState(1);
                    bean.setFinishTime(System.currentTimeMillis() / 1000L);
                    e.onNext(calendarDataManager.modifyAgenda(bean));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public final void accept(final Object o) throws Exception {
                // The event is posted whatever modifyAgenda returned.
                EventBusHelper.getInstance().post("refresh");
            }
        });

        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
