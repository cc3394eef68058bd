/*
 * Supplies the schema for the local message store: the current version, the create statements for
 * the sent-message and received-notice tables, and the step-by-step upgrade from older versions.
 * The create statements already hold every my_send and notice column that the upgrade steps add. A
 * table built fresh therefore ends with the same columns as one brought up to date by upgrade.
 */
package com.fenvolix.school.db;

import android.database.sqlite.SQLiteDatabase;

import com.prirarix.whistle.common.db.DbSchema;
import com.prirarix.whistle.common.db.HistoryDbHelper;

public final class DatabaseSchema implements DbSchema {
    /**
     * Matches the last step in upgrade. A new step needs this raised along with it.
     */
    private static int VERSION = 15;
    /**
     * The read and receipt counters default to -1, and the two *_update_time char columns default
     * to -1 as well.
     */
    private String CREATE_MY_SEND_SQL = " create table " + " my_send"
            + "(_id integer primary key autoincrement, msg_id char(10),msg_content text,title text, create_time char(32),"
            + "msg_type integer, send_uid char(128),recv_time char(32),is_read integer, read_people_count integer default -1, "
            + "unread_people_count integer default -1, read_count integer default -1, "
            + "read_people_update_time char(32) default -1, is_cancel integer default 0, schedule_flag integer default 1, "
            + "real_send_time char(32), is_receipt integer default 0, receipt_count integer default -1, unreceipt_count integer default -1, "
            + "receipt_people_update_time char(32) default -1, receipt_opt text, is_official integer default 0) ";
    /**
     * Received notices use is_receipt default -1, while sent messages in my_send use default 0.
     */
    private String CREATE_NOTICE_SQL = " create table " + " notice"
            + "(_id integer primary key autoincrement, msg_id char(10),msg_content text,title text, create_time char(32),"
            + "msg_type integer, send_uid char(128),recv_time char(32),is_read integer, read_count integer, "
            + "is_cancel integer default 0, is_receipt integer default -1, receipt_state integer default 0, "
            + "receipt_opt text, checked_receipt text, receipt_note text, is_official integer default 0) ";

    @Override
    public final int getVersion() {
        return VERSION;
    }

    @Override
    public final String getCreateMySendSql() {
        return CREATE_MY_SEND_SQL;
    }

    @Override
    public final String getCreateNoticeSql() {
        return CREATE_NOTICE_SQL;
    }

    // 按版本号逐级升级
    @Override
    public final void upgrade(SQLiteDatabase db, int oldVersion) {
        // Each step sets oldVersion to the version it reaches, so one call runs every later step
        // in order. Example: from 12 it runs the 13, 14 and 15 steps.
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE my_send ADD is_official integer default 0");
            db.execSQL("ALTER TABLE notice ADD is_official integer default 0");
            oldVersion = 11;
        }
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE my_send ADD receipt_count integer DEFAULT -1");
            db.execSQL("ALTER TABLE my_send ADD unreceipt_count integer DEFAULT -1");
            db.execSQL("ALTER TABLE my_send ADD receipt_people_update_time char(32) DEFAULT -1");
            db.execSQL("ALTER TABLE my_send ADD is_receipt integer DEFAULT 0");
            db.execSQL("ALTER TABLE my_send ADD receipt_opt text");
            db.execSQL("ALTER TABLE notice ADD is_receipt integer DEFAULT -1");
            db.execSQL("ALTER TABLE notice ADD receipt_state integer DEFAULT 0");
            db.execSQL("ALTER TABLE notice ADD receipt_opt text");
            oldVersion = 12;
        }
        if (oldVersion < 13) {
            db.execSQL("ALTER TABLE notice ADD checked_receipt text");
            db.execSQL("ALTER TABLE notice ADD receipt_note text");
            oldVersion = 13;
        }
        // Version 14 adds the system-message table from HistoryDbHelper. The version 15 step then
        // alters app_message, so that table must already exist.
        if (oldVersion < 14){
            db.execSQL(HistoryDbHelper.CREATE_SYSTEM_MSG_SQL);
            oldVersion = 14;
        }
        // No step follows this one, so oldVersion is left unchanged here.
        if (oldVersion < 15){
            db.execSQL("ALTER TABLE app_message ADD is_cancel integer default 0");
        }
    }
}
