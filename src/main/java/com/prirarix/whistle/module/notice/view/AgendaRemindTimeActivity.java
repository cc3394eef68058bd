/*
 * Lists the label of every ReminderTime in declaration order and, on a tap, returns that choice's
 * minutes as the "time" extra with RESULT_OK, then closes. ReminderTime.getInstance maps a stored
 * minute count back to its choice.
 */
package com.prirarix.whistle.module.notice.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;

/**
 * Picks how long before an agenda starts the phone reminds of it, and returns the minutes under
 * "time".
 */
public class AgendaRemindTimeActivity extends SwipeBackActivity {

    /**
     * The reminder choices; time is in minutes before the start, -1 for no reminder.
     */
    public enum ReminderTime {
        /**
         * -1 cannot clash with any real minute count, and getInstance also falls back to this
         * choice.
         */
        NONE("不提醒", -1),
        MINUTES_5("提前5分钟", 5),
        MINUTES_15("提前15分钟", 15),
        MINUTES_30("提前30分钟", 30),
        HOURS_1("提前1小时", 60),
        HOURS_2("提前2小时", 120),
        /**
         * One day expressed in minutes: 24 * 60 = 1440.
         */
        DAYS_1("提前1天", 24 * 60);

        public final String showText;
        public final int time;

        ReminderTime(String showText, int time) {
            this.showText = showText;
            this.time = time;
        }

        /**
         * The choice with the given minutes; no reminder for any other value.
         */
        public static ReminderTime getInstance(int time) {
            // Linear search over the declared choices; their times are distinct, so at most one
            // matches. getInstance(60) gives HOURS_1, while getInstance(45) matches nothing and
            // gives NONE.
            for (ReminderTime reminderTime : values()) {
                if (reminderTime.time == time) {
                    return reminderTime;
                }
            }
            return NONE;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle(R.string.agenda_remind_time);
        // values() keeps declaration order, so a list position is also the index into this array;
        // it is final so the click listener can read it.
        final ReminderTime[] reminderTimes = ReminderTime.values();
        String[] texts = new String[reminderTimes.length];
        for (int i = 0; i < reminderTimes.length; i++) {
            texts[i] = reminderTimes[i].showText;
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The row position indexes the same array the labels came from, e.g. the third row
                // (position 2) returns 15.
                data.putExtra("time", reminderTimes[position].time);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }
}
