package com.jalroto.amsu_lib_ble2.constants;

import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;

import java.util.UUID;

/**
 * GATT UUIDs of the supported devices and the library's shared settings.
 */
public class BleConstants {
    // ECG garment (AMSU_P / AMSU_E): UUID_1 is the service, 2 takes commands, 3 notifies command
    // replies, 4 notifies ECG samples, 6 notifies the synthesized heart-rate/step packet.
    public static UUID DEVICE_CHAR_UUID_1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID DEVICE_CHAR_UUID_2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static UUID DEVICE_CHAR_UUID_3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static UUID DEVICE_CHAR_UUID_4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static UUID DEVICE_CHAR_UUID_6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

    // Device Information service: hardware revision, software revision, model number.
    public static UUID READ_INFO_SER_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static UUID READ_HARDINFO_CHAR_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static UUID READ_SOFTINFO_CHAR_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static UUID READ_MODELINFO_CHAR_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    // Battery service: battery level, one byte.
    public static UUID READ_BATTERY_SER_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static UUID READ_BATTERY_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // ETB meter (and the body-fat scale): one characteristic notifies and takes commands; the
    // scale takes the user profile on BMI_NOTIFY_UUID.
    public static UUID ETB_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static UUID ETB_NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static UUID BMI_NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    // Blood-pressure cuff: one characteristic notifies and takes the start command.
    public static UUID XY_SERVICE_UUID = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    public static UUID XY_NOTIFY_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");

    /** The signed-in user, set by BleMainProxy.init. */
    public static BleConfiguration bleConfiguration;

    /** ECG samples per second of both garments. */
    public static int oneSecondFrame = 150;
    /** ECG counts per millivolt: AMSU_P (XDT) and AMSU_E (V6). */
    public static int EXCEPTION_XDT_GAINK = 4159;
    public static int EXCEPTION_V6_GAINK = 2800;

    /** When true, a scanned device stored in the database is connected automatically. */
    public static boolean CONNECT_IN_DB = false;

    /** Wi-Fi password held until the device acknowledges the Wi-Fi name. */
    public static String TEMP_WIFI_PWD = "";
    public static boolean IS_WIFI_SET_SUCCESS = false;

    // SharedPreferences keys.
    public static String BLE_WIFI_NAME_KEY = "ble_wifi_name";
    public static String BLE_WIFI_PWD_KEY = "ble_wifi_pwd";
    public static String FORCED_FIRMWARE_KEY = "forced_firmware";
}
