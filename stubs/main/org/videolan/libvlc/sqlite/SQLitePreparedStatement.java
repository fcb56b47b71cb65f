/*
 * Stand-in for the native SQLite wrapper's prepared statement (org.videolan.libvlc.sqlite), which
 * can't be had. It hands on to android.database.sqlite: indexes are 1-based; step() returns 0 when
 * the statement yields a row and 1 when it completes (SQLITE_DONE).
 */
package org.videolan.libvlc.sqlite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import java.nio.ByteBuffer;

public class SQLitePreparedStatement {
    private final android.database.sqlite.SQLiteDatabase mDatabase;
    private final String mSql;
    private SQLiteStatement mStatement;

    SQLitePreparedStatement(android.database.sqlite.SQLiteDatabase database, String sql) throws SQLiteException {
        mDatabase = database;
        mSql = sql;
        int type = DatabaseUtils.getSqlStatementType(sql);
        if (type != DatabaseUtils.STATEMENT_SELECT && type != DatabaseUtils.STATEMENT_PRAGMA) {
            try {
                mStatement = database.compileStatement(sql);
            } catch (RuntimeException e) {
                throw new SQLiteException(e);
            }
        }
    }

    public SQLitePreparedStatement stepThis() throws SQLiteException {
        step();
        return this;
    }

    public int step() throws SQLiteException {
        try {
            if (mStatement == null) {
                // statements that may answer with rows (PRAGMA, SELECT) run as a query
                Cursor cursor = mDatabase.rawQuery(mSql, null);
                try {
                    return cursor.moveToFirst() ? 0 : 1;
                } finally {
                    cursor.close();
                }
            }
            mStatement.execute();
            return 1;
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public void bindString(int index, String value) throws SQLiteException {
        try {
            mStatement.bindString(index, value);
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public void bindLong(int index, long value) throws SQLiteException {
        try {
            mStatement.bindLong(index, value);
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public void bindNull(int index) throws SQLiteException {
        try {
            mStatement.bindNull(index);
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    // Binds the bytes [0, limit()): callers pass the buffer right after put(), position ignored.
    public void bindByteBuffer(int index, ByteBuffer buffer) throws SQLiteException {
        try {
            ByteBuffer src = buffer.duplicate();
            src.position(0);
            byte[] data = new byte[src.limit()];
            src.get(data);
            mStatement.bindBlob(index, data);
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public void dispose() {
        if (mStatement != null) {
            mStatement.close();
            mStatement = null;
        }
    }
}
