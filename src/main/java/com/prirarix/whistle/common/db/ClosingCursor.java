package com.prirarix.whistle.common.db;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

/**
 * Cursor that gives back the database reference it was queried with when it is closed.
 */
public class ClosingCursor extends CursorWrapper {
    private final SQLiteDatabase db;

    public ClosingCursor(Cursor cursor, SQLiteDatabase db) {
        super(cursor);
        this.db = db;
    }

    @Override
    public void close() {
        // Checked before super.close, so closing twice gives back the reference only once.
        boolean wasClosed = isClosed();
        super.close();
        if (!wasClosed) {
            db.releaseReference();
        }
    }
}
