/*
 * Declares schema version 2 to the open helper and creates tb_device when the database file is
 * first made; onUpgrade does nothing, so an existing table keeps its columns.
 */
package com.jalroto.amsu_lib_ble2.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;

public class DbCallback extends SupportSQLiteOpenHelper.Callback {
    private static final int DATABASE_VERSION = 2;
    public DbCallback() {
        super(DATABASE_VERSION);
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        db.execSQL(Db.BleDeviceTable.CREATE);
    }

    @Override
    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
