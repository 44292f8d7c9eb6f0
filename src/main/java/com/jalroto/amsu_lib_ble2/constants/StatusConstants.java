package com.jalroto.amsu_lib_ble2.constants;

/**
 * Connection state of the one device the library holds, shared by the library and the app.
 */
public class StatusConstants {
    public static boolean BLE_CONNECT = false;
    /** A connect attempt is pending. */
    public static boolean BLE_CONNECT_ING = false;
    public static String CUR_DEVICE_MAC = "";
    /** Battery percent from the last read, 10..100. */
    public static int CUR_BATTERY_VALUE = 0;
    public static boolean IN_BIND = false;
    public static long BIND_START_TIME = 0;
    public static long CONNECT_START_TIME = 0;
    public static boolean BLE_IN_UPDATE = false;
    public static boolean IS_START_ECG = false;
    public static boolean isChangerDevice = false;
    public static boolean isShowUpdateDialog = false;
    /** Last step counter read from the synthesized packet. */
    public static short steps = 0;

    public enum DeviceBindType {
        bindByNO, bindByPhone, bindByWeiXin, bindByEmail, bindByFacebook, bindByOther, devideNOSupport
    }

    public enum LoginWay {
        phone, WeiXin, Email, Facebook
    }

    public enum MsgEventType {
        msgType_Connect, msgType_Bind, msgType_Device, msgType_DEVICE_INFO, msgType_BatteryPercent,
        msgType_Synthesize, msgType_RELEASE, msgType_Offline_WIFI_Data, device_info
    }
}
