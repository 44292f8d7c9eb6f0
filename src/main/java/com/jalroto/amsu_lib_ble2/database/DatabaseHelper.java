/*
 * Opens the ble.db SQLite database through SqlBrite and exposes tb_device operations as RxJava
 * Observables. Inserts, updates and deletes are wrapped in Observable.create, so each runs once
 * per subscription on the subscribing thread and emits a single row id or row count. Queries are
 * SqlBrite live queries that run on the io scheduler and run again whenever tb_device changes
 * through this database. Rows are scoped by the user id read from BleConstants.bleConfiguration at
 * call time, and the queries and updateBleUserId return null when it is empty. Db.BleDeviceTable
 * converts between devices and rows.
 */
package com.jalroto.amsu_lib_ble2.database;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.database.Db.BleDeviceTable;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.squareup.sqlbrite3.BriteDatabase;
import com.squareup.sqlbrite3.SqlBrite;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class DatabaseHelper {
    private final BriteDatabase mDb;

    public DatabaseHelper(Context context) {
        SqlBrite sqlBrite = new SqlBrite.Builder().build();
        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration
                .builder(context)
                .name("ble.db")
                .callback(new DbCallback())
                .build();
        SupportSQLiteOpenHelper.Factory factory = new FrameworkSQLiteOpenHelperFactory();
        SupportSQLiteOpenHelper sqliteOpenHelper = factory.create(config);
        // Schedulers.io() is where the live queries created by createQuery run; their results are
        // then moved elsewhere by the callers' observeOn.
        mDb = sqlBrite.wrapDatabaseHelper(sqliteOpenHelper, Schedulers.io());
        mDb.setLoggingEnabled(true);
    }

    /**
     * The caller's device object is stamped with the configured user id before the insert; with no
     * user id it keeps the one it had. CONFLICT_FAIL makes a constraint violation, such as a null
     * MAC or LEName in the NOT NULL columns, fail the insert.
     */
    public Observable<Long> insertDevice(final BleDevice device) {
        String userId = getUserID();
        if (!TextUtils.isEmpty(userId)) {
            device.setUserId(userId);
        }
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Long> emitter) {
                emitter.onNext(mDb.insert(BleDeviceTable.TABLE_NAME,
                                SQLiteDatabase.CONFLICT_FAIL,
                                BleDeviceTable.toContentValues(device)));
            }
        });
    }

    /**
     * Deletes every row with this MAC across all user ids; the MAC is bound as an argument, not
     * spliced into the SQL.
     */
    public Observable<Integer> deleteBleDevice(final BleDevice device) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Integer> emitter) {
                emitter.onNext(mDb.delete(BleDeviceTable.TABLE_NAME,
                        BleDeviceTable.COLUMN_MAC + " = ?", device.getMac()));
            }
        });
    }

    /**
     * Matches MAC and user id exactly, both bound as arguments; returns null for a null device or
     * when no user id is configured.
     */
    public Observable<List<BleDevice>> queryBleDeviceListByMac(final BleDevice bleDevice) {
        String userId = getUserID();
        if (bleDevice == null ||  TextUtils.isEmpty(userId)) return null;

        String mac = bleDevice.getMac();
        String QUERY = "SELECT * FROM " + BleDeviceTable.TABLE_NAME + " where " + BleDeviceTable.COLUMN_MAC + " = ?"
                + " and " + BleDeviceTable.COLUMN_USERID + " = ?";
        return mDb.createQuery(BleDeviceTable.TABLE_NAME, QUERY, mac, userId)
                .mapToList(new Function<Cursor, BleDevice>() {
                    @Override
                    public BleDevice apply(Cursor cursor) {
                        return BleDeviceTable.parseCursor(cursor);
                    }
                });
    }

    public Observable<List<BleDevice>> findAllBleDevice() {
        String userId = getUserID();
        if (TextUtils.isEmpty(userId)) return null;
        // LIKE with the user id as the pattern acts as equality, ignoring ASCII case, unless the
        // id contains % or _, which SQLite treats as wildcards.
        String QUERY = "SELECT * FROM " + BleDeviceTable.TABLE_NAME
                + " where " + BleDeviceTable.COLUMN_USERID + " like ?";
        return mDb.createQuery(BleDeviceTable.TABLE_NAME, QUERY, userId)
                .mapToList(new Function<Cursor, BleDevice>() {
                    @Override
                    public BleDevice apply(Cursor cursor) {
                        return BleDeviceTable.parseCursor(cursor);
                    }
                });
    }

    /**
     * Conflict algorithm 0 is SQLiteDatabase.CONFLICT_NONE. Every row with this MAC is updated,
     * across users, including its userId column, which takes the device's value.
     */
    public Observable<Integer> updateBleDevice(final BleDevice bleDevice) {
        if (bleDevice == null) return null;
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Integer> emitter) {
                emitter.onNext(mDb.update(BleDeviceTable.TABLE_NAME,
                                0, BleDeviceTable.toContentValues(bleDevice),
                                BleDeviceTable.COLUMN_MAC + " = ?", bleDevice.getMac()));
            }
        });
    }

    /**
     * The user id is set on bleDevice before the empty check, so it changes even when null is
     * returned. The rows with this device's MAC whose user id matches oldUserId get all of this
     * device's column values.
     */
    public Observable<Integer> updateBleUserId(final BleDevice bleDevice) {
        String userId = getUserID();
        String oldUserId = bleDevice.getUserId();
        bleDevice.setUserId(userId);
        if (TextUtils.isEmpty(userId)) return null;
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Integer> emitter) {
                // The row is found under the old user id and rewritten with all of the device's
                // values, which now include the new user id.
                emitter.onNext(mDb.update(BleDeviceTable.TABLE_NAME,
                        0, BleDeviceTable.toContentValues(bleDevice),
                        BleDeviceTable.COLUMN_MAC + " = ? and " + BleDeviceTable.COLUMN_USERID + " like ?",
                        bleDevice.getMac(), oldUserId));
            }
        });
    }

    /**
     * Returns an empty string when there is no configuration, and the configured field as it is
     * otherwise, which may be null; callers test both cases with TextUtils.isEmpty.
     */
    private  String getUserID() {
        String userId = "";
        BleConfiguration bleConfiguration = BleConstants.bleConfiguration;
        if (bleConfiguration != null) {
            userId = bleConfiguration.userid;
        }
        return userId;
    }
}
