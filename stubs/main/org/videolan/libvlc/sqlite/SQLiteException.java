/*
 * Stand-in for the native SQLite wrapper's exception (org.videolan.libvlc.sqlite), which can't be
 * had. It carries the message of the android.database.sqlite error it replaces.
 */
package org.videolan.libvlc.sqlite;

public class SQLiteException extends Exception {
    public SQLiteException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }
}
