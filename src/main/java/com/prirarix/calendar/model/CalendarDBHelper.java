/*
 * Keeps one process-wide SQLiteOpenHelper over calendar.db at version 1, whose single calendar
 * table holds most AgendaBean fields as snake_case columns. Callers reach it through getInstance,
 * then read to-dos a page at a time or drop every row of a calendar type.
 */
package com.prirarix.calendar.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local calendar table: agendas and to-dos kept on the device.
 */
public class CalendarDBHelper extends SQLiteOpenHelper {

    /**
     * Rows per page of queryTodoList; page 2 skips 40 rows and returns up to 20.
     */
    private static final int PAGE_SIZE = 20;

    private static CalendarDBHelper instance;

    /**
     * Synchronized so two threads can't each build an instance. The application context is kept so
     * that the static instance doesn't hold on to an activity.
     */
    public static synchronized CalendarDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private CalendarDBHelper(Context context) {
        super(context, "calendar.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. The defaults match AgendaBean: type 1
        // (own) and agenda_type 0 (agenda).
        db.execSQL("create table calendar (id integer primary key autoincrement, title text, location text, "
                + "full_day integer default 0, start_time integer default 0, end_time integer default 0, "
                + "repeat integer default 0, repeat_end_time integer default 0, remind integer default 0, "
                + "custom_remind integer default 0, type integer default 1, remark text, "
                + "agenda_type integer default 0, state integer default 0, todo_finish_time integer default 0, "
                + "importance integer default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes the agendas of a calendar type and returns how many were deleted.
     */
    public int delCalendarByType(int type) {
        return getWritableDatabase().delete("calendar", "type = ?", new String[]{String.valueOf(type)});
    }

    /**
     * One page of the to-dos, open ones first.
     */
    public Cursor queryTodoList(int page) {
        // Sorting by state puts open to-dos (state 0) before finished ones (1), each group by
        // start time. The limit string is "offset,count", so page 0 gives "0,20" and page 1 gives
        // "20,20".
        return getReadableDatabase().query("calendar", null, "agenda_type = 1", null, null, null,
                "state asc, start_time asc", page * PAGE_SIZE + "," + PAGE_SIZE);
    }
}
