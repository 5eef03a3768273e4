/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android): its native library cannot load on
 * this host. A database opened here is a plain Android SQLite database (which Robolectric provides): the
 * password is neither checked nor applied, changePassword does nothing, and the cipher_* pragmas are
 * unknown to SQLite, so they return no rows. Only the members the app calls are here.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import java.io.Closeable;
import net.zetetic.database.DatabaseErrorHandler;

public final class SQLiteDatabase implements Closeable {
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openDatabase(String path, byte[] password, CursorFactory factory, int flags,
            DatabaseErrorHandler errorHandler, SQLiteDatabaseHook hook) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void changePassword(byte[] password) {
    }

    @Override
    public void close() {
        db.close();
    }
}
