/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android): its native library cannot load on
 * this host. The helper stores through Android's own SQLite (the framework open helper, which Robolectric
 * provides): the database works, but the file is NOT encrypted and the password is not checked.
 * Only the members the app calls are here.
 */
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    public SupportOpenHelperFactory(byte[] password) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }
}
