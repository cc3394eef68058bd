/*
 * Keeps a step count per day in a one-table SQLite database, keyed by the day's start time. save
 * reads the day's current total through getSteps and writes back the sum with replace, so repeated
 * saves accumulate; getHistory reads every row newest first into beans.
 */
package com.prirarix.whistle.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prirarix.whistle.module.stepcount.StepBean;

import java.util.ArrayList;

/**
 * The step history: one row of steps per day, keyed by the start of the day.
 */
public class StepRecord extends SQLiteOpenHelper {

    public StepRecord(Context context) {
        super(context, "step_record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The time primary key allows one row per day value.
        db.execSQL("create table step_record(time integer primary key, steps integer)");
    }

    /**
     * With the version fixed at 1 there is nothing to upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds steps to the day that starts at dayTime.
     */
    public void save(int steps, long dayTime) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", dayTime);
        // Example: 300 stored for the day and a save of 120 writes 420; a day with no row counts
        // as 0.
        values.put("steps", getSteps(dayTime) + steps);
        // replace deletes the row with this time and inserts the new one, so the day never gets a
        // second row.
        db.replace("step_record", null, values);
    }

    public int getSteps(long dayTime) {
        // Matches the key exactly, so callers must pass the same start-of-day value used when
        // saving.
        Cursor cursor = getReadableDatabase().query("step_record", new String[]{"steps"}, "time = ?",
                new String[]{String.valueOf(dayTime)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every recorded day, newest first.
     */
    public ArrayList<StepBean> getHistory() {
        ArrayList<StepBean> history = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("step_record", new String[]{"time", "steps"}, null, null,
                null, null, "time desc");
        try {
            while (cursor.moveToNext()) {
                StepBean bean = new StepBean();
                bean.setTime(cursor.getLong(0));
                bean.setSteps(cursor.getInt(1));
                history.add(bean);
            }
        } finally {
            cursor.close();
        }
        return history;
    }
}
