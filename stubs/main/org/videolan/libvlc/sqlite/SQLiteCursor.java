/*
 * Stand-in for the native SQLite wrapper's cursor (org.videolan.libvlc.sqlite), which can't be
 * had. It hands on to an android.database.Cursor; column indexes are 0-based.
 */
package org.videolan.libvlc.sqlite;

import android.database.Cursor;

public class SQLiteCursor {
    private Cursor mCursor;

    SQLiteCursor(Cursor cursor) {
        mCursor = cursor;
    }

    public boolean next() throws SQLiteException {
        try {
            return mCursor != null && mCursor.moveToNext();
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public String stringValue(int column) throws SQLiteException {
        try {
            return mCursor.getString(column);
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public long longValue(int column) throws SQLiteException {
        try {
            return mCursor.getLong(column);
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    // SQL NULL gives null.
    public byte[] byteArrayValue(int column) throws SQLiteException {
        try {
            return mCursor.isNull(column) ? null : mCursor.getBlob(column);
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public void dispose() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
}
