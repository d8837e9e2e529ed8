/*
 * Opens a single writable SQLite database through DaoMaster.DevOpenHelper and hands out sessions
 * over it. getDb caches the database in a static field. getDao reuses that cached handle but
 * builds a new DaoMaster and a new session on every call.
 */
package com.bravidor.speedtest.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DaoUtil {

    protected static DaoMaster daoMaster;
    protected static DaoSession daoSession;
    protected static SQLiteDatabase db;

    private static final String DB_NAME = "QBMini20131227-db";

    public static DaoSession getDao(Context context) {
        db = getDb(context);
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        return daoSession;
    }


    public static SQLiteDatabase getDb(Context context) {
        // The helper is created only on the first call. Later calls return the cached handle,
        // whatever Context they pass.
        if (db == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
            db = helper.getWritableDatabase();
        }
        return db;
    }
}
