package com.prirarix.whistle.common.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The branch-specific part of the per-user history database: its version, the DDL of the notice
 * and my_send tables, and the upgrade steps past version 10.
 */
public interface DbSchema {
    int getVersion();

    String getCreateNoticeSql();

    String getCreateMySendSql();

    /**
     * oldVersion is the version found on disk; the steps must bring the database up to
     * getVersion().
     */
    void upgrade(SQLiteDatabase db, int oldVersion);
}
