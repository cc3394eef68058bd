package com.prirarix.whistle.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper whose database handles are lent out one reference at a time: each getDatabase is
 * paired with a releaseDatabase (or the close of a {@link ClosingCursor}), and the file stays open
 * while the helper holds its own reference.
 */
public abstract class BaseDbHelper extends SQLiteOpenHelper {

    public BaseDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Each call adds one reference. The caller must give it back exactly once, through
     * releaseDatabase or by closing a ClosingCursor.
     */
    public final synchronized SQLiteDatabase getDatabase(boolean writable) {
        SQLiteDatabase db = writable ? getWritableDatabase() : getReadableDatabase();
        db.acquireReference();
        return db;
    }

    public final void releaseDatabase(SQLiteDatabase db) {
        // Releasing more often than acquiring can close the database while others still use it.
        db.releaseReference();
    }
}
