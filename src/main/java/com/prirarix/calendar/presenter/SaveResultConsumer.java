/*
 * Handles the flag from CreateAgendaPresenter.addAgenda on the main thread. On success it posts an
 * agenda from the activity on the event bus and closes the activity; otherwise it shows a toast
 * and leaves the screen open.
 */
package com.prirarix.calendar.presenter;

import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.view.CreateAgendaActivity;

import io.reactivex.functions.Consumer;

public final class SaveResultConsumer implements Consumer<Boolean> {
    final CreateAgendaPresenter presenter;

    public SaveResultConsumer(CreateAgendaPresenter createAgendaPresenter) {
        this.presenter = createAgendaPresenter;
    }

    public final void accept(Boolean bool) throws Exception {
        CreateAgendaActivity createAgendaActivity = (CreateAgendaActivity) this.presenter.view;
        if (bool.booleanValue()) {
            // The posted agenda comes from the activity's buildAgenda, because the save stream
            // carries only the flag.
            AgendaBean agenda = createAgendaActivity.buildAgenda();
            EventBusHelper.getInstance().post(agenda);
            createAgendaActivity.finish();
            return;
        }
        ToastUtils.show("");
    }
}
