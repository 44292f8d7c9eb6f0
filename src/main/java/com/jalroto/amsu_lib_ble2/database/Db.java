/*
 * Holds the tb_device schema and the mapping between a BleDevice and its row. CREATE builds the
 * table, toContentValues turns a device into column values for inserts and updates, and
 * parseCursor reads the current cursor row back into a device. All three use the same column
 * names, so adding a field means changing CREATE, toContentValues and parseCursor together.
 */
package com.jalroto.amsu_lib_ble2.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalroto.amsu_lib_ble2.entity.BleDevice;

public class Db {
    public static abstract class BleDeviceTable{
        public static final String TABLE_NAME = "tb_device";

        /**
         * These two names are public because DatabaseHelper builds its WHERE clauses from them.
         */
        public static final String COLUMN_MAC = "mac";
        public static final String COLUMN_USERID = "userId";

        private static final String COLUMN_ID = "id";
        private static final String COLUMN_NAME = "name";
        private static final String COLUMN_STATE = "state";
        private static final String COLUMN_LENAME = "LEName";
        private static final String COLUMN_DEVICE_TYPE = "deviceType";
        private static final String COLUMN_RSSI = "rssi";
        private static final String COLUMN_HARD_WARE_VERSION = "hardWareVersion";
        private static final String COLUMN_SOFT_WARE_VERSION = "softWareVersion";
        private static final String COLUMN_MODEL_NUMBER = "modelNumber";
        private static final String COLUMN_BATTERY = "battery";
        private static final String COLUMN_CLOTH_DEVICE_TYPE = "clothDeviceType";
        private static final String COLUMN_BIND_TYPE = "bindType";

        /**
         * id is filled by SQLite. mac and LEName must not be null, but mac has no UNIQUE
         * constraint, so several rows can share a MAC, and updates and deletes by MAC can touch
         * more than one row.
         */
        public static final String CREATE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_NAME + " TEXT, "
                        + COLUMN_STATE + " TEXT, "
                        + COLUMN_MAC + " TEXT NOT NULL, "
                        + COLUMN_LENAME + " TEXT NOT NULL, "
                        + COLUMN_DEVICE_TYPE + " INTEGER, "
                        + COLUMN_RSSI + " INTEGER, "
                        + COLUMN_HARD_WARE_VERSION + " TEXT, "
                        + COLUMN_SOFT_WARE_VERSION + " TEXT, "
                        + COLUMN_MODEL_NUMBER + " TEXT, "
                        + COLUMN_BATTERY + " INTEGER, "
                        + COLUMN_CLOTH_DEVICE_TYPE + " INTEGER, "
                        + COLUMN_BIND_TYPE + " INTEGER, "
                        + COLUMN_USERID + " TEXT "
                        + "); ";

        /**
         * id is left out, so an insert gets a new id and an update keeps the row's id. A null
         * device yields empty ContentValues.
         */
        public static ContentValues toContentValues(BleDevice device) {
            ContentValues values = new ContentValues();
            if (device != null) {
                values.put(COLUMN_NAME, device.getName());
                values.put(COLUMN_STATE, device.getState());
                values.put(COLUMN_MAC, device.getMac());
                values.put(COLUMN_LENAME, device.getLEName());
                values.put(COLUMN_DEVICE_TYPE, device.getDeviceType());
                values.put(COLUMN_RSSI, device.getRssi());
                values.put(COLUMN_HARD_WARE_VERSION, device.getHardWareVersion());
                values.put(COLUMN_SOFT_WARE_VERSION, device.getSoftWareVersion());
                values.put(COLUMN_MODEL_NUMBER, device.getModelNumber());
                values.put(COLUMN_BATTERY, device.getBattery());
                values.put(COLUMN_CLOTH_DEVICE_TYPE, device.getClothDeviceType());
                values.put(COLUMN_BIND_TYPE, device.getBindType());
                values.put(COLUMN_USERID, device.getUserId());
            }
            return values;
        }

        /**
         * Reads the row the cursor is positioned on. getColumnIndexOrThrow throws
         * IllegalArgumentException when a column is absent, so the cursor must select every
         * tb_device column, as SELECT * does.
         */
        public static BleDevice parseCursor(Cursor cursor) {
            BleDevice bleDevice = new BleDevice();
            bleDevice.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
            bleDevice.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
            bleDevice.setState(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATE)));
            bleDevice.setMac(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MAC)));
            bleDevice.setLEName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LENAME)));
            bleDevice.setDeviceType(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_TYPE)));
            bleDevice.setRssi(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RSSI)));
            bleDevice.setHardWareVersion(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_HARD_WARE_VERSION)));
            bleDevice.setSoftWareVersion(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SOFT_WARE_VERSION)));
            bleDevice.setModelNumber(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MODEL_NUMBER)));
            bleDevice.setBattery(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BATTERY)));
            bleDevice.setClothDeviceType(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CLOTH_DEVICE_TYPE)));
            bleDevice.setBindType(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BIND_TYPE)));
            bleDevice.setUserId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USERID)));
            return bleDevice;
        }

    }
}
