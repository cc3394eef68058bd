/*
 * Asks the step-count service for recorded steps and returns up to seven daily counts, newest
 * first, with a status flag. execute installs a listener on the shared StepCountManager and then
 * sends a request message whose replyTo is the manager's reply messenger. The listener drops
 * entries later than the current time, pads missing days with zero-step entries, sorts the list
 * and trims it.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.os.Message;
import android.os.RemoteException;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.manager.StepCountManager;
import com.prirarix.whistle.module.stepcount.AutoSaveAlarmHelper;
import com.prirarix.whistle.module.stepcount.StepBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPedometerStatusCommand extends BrowserCommand {

    public GetPedometerStatusCommand(BrowserProxy browserProxy, String actionId, String callBackId) {
        super(browserProxy, actionId, callBackId);
    }

    @Override
    public void execute(JSONObject arg) {
        StepCountManager manager = application.stepCounterManagerRef;
        // Set before the message is sent so it is in place when the service answers; it replaces
        // any listener another caller left on the shared manager.
        manager.listener = new StepCountManager.StepCountListener() {
            @Override
            public void onStepsReceived(boolean status, List<StepBean> steps) {
                if (steps.size() != 0) {
                    sortSteps(steps);

                    List<StepBean> tempDatas = new ArrayList<>();
                    for (StepBean stepBean : steps) {
                        // Entries stamped after AutoSaveAlarmHelper's current time are dropped
                        // before padding.
                        if (stepBean.getTime().getTime() <= AutoSaveAlarmHelper.getCurrentTime()) {
                            tempDatas.add(stepBean);
                        }
                    }

                    steps.clear();
                    steps.addAll(tempDatas);
                    tempDatas.clear();

                    for (StepBean stepBean : steps) {
                        long subTime = AutoSaveAlarmHelper.getCurrentTime() - stepBean.getTime().getTime();
                        tempDatas.add(stepBean);
                        // Adds a zero-step entry for each whole day between the entry and now,
                        // counting back from now; an entry three days old (subTime / 86,400,000 =
                        // 3) yields candidates at now, now minus one day and now minus two days.
                        for (int i = 0; i < subTime / (1000 * 60 * 60 * 24); i++) {
                            StepBean stepBean1 = new StepBean();
                            stepBean1.setSteps(0);
                            stepBean1.setTime(AutoSaveAlarmHelper.getCurrentTime() - (i * 1000L * 60 * 60 * 24));
                            // A candidate is skipped when an equal entry by StepBean.equals is
                            // already present, so padding from several real entries is not
                            // doubled.
                            if (!tempDatas.contains(stepBean1)) {
                                tempDatas.add(stepBean1);
                            }
                        }
                    }

                    steps.clear();
                    steps.addAll(tempDatas);
                    sortSteps(steps);
                }

                JSONObject result = new JSONObject();

                JSONArray stepsJson = new JSONArray();
                // After the descending sort the first seven entries are the most recent; an empty
                // list gives an empty steps array.
                for (int i = 0; i < (steps.size() > 7 ? 7 : steps.size()); i++) {
                    StepBean bean = steps.get(i);
                    stepsJson.put(bean.getSteps());
                }
                JsonHelper.putObject(result, "status", Boolean.valueOf(status));
                JsonHelper.putObject(result, "steps", stepsJson);

                sendSucceedResult(result);
            }

            private void sortSteps(List<StepBean> steps) {
                Collections.sort(steps, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        StepBean stepBean1 = (StepBean) lhs;
                        StepBean stepBean2 = (StepBean) rhs;
                        long diff = stepBean1.getTime().getTime() - stepBean2.getTime().getTime();
                        // Reversed comparison: a later time sorts first, so the list runs from
                        // newest to oldest.
                        return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
                    }
                });
            }
        };

        Message message = Message.obtain(null, 10002);
        message.replyTo = manager.replyMessenger;
        try {
            manager.serviceMessenger.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged, and the page gets no reply.
            e.printStackTrace();
        }
    }
}
