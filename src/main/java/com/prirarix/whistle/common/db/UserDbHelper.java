/*
 * Wraps a one-table account database opened through the given context, with plain query, update
 * and insert calls on the account table. Callers own and must close each returned cursor; update
 * and insert take ContentValues keyed by the column names created in onCreate.
 */
package com.prirarix.whistle.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The accounts that have logged in on this device (user_name, auto_save, my_info), newest login
 * first. Shared by all users, so it lives in the app's own databases directory.
 */
public class UserDbHelper extends SQLiteOpenHelper {

    public UserDbHelper(Context context) {
        super(context, "account.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_name is not unique, so inserting an existing user adds a second row; autoincrement
        // never reuses ids of deleted rows.
        db.execSQL("create table account(_id integer primary key autoincrement, user_name varchar(128), "
                + "auto_save integer default 0, my_info text, login_time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final Cursor queryAccount(String user) {
        return getReadableDatabase().query("account", null, "user_name=?", new String[]{user}, null, null, null);
    }

    public final Cursor queryAccounts() {
        // Rows with a null login_time come last, since SQLite sorts nulls lowest.
        return getReadableDatabase().query("account", null, null, null, null, null, "login_time desc");
    }

    public final void updateAccount(String user, ContentValues values) {
        // Changes every row with that user name; when none matches, nothing is written and no row
        // is added.
        getWritableDatabase().update("account", values, "user_name=?", new String[]{user});
    }

    public final void insertAccount(ContentValues values) {
        getWritableDatabase().insert("account", null, values);
    }
}
