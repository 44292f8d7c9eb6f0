/*
 * Builds command frames for BLE devices and writes each one through the BleServiceProxy singleton
 * to a fixed pair of service and characteristic UUIDs, returning the send result where the method
 * returns boolean. Most device commands start from a hex prefix, append fields taken from the
 * shared static BleConstants.bleConfiguration or from SharedPreferences, and join byte arrays with
 * byteMergerAll. The ETB, BMI and XY commands go to other UUIDs, and several commands are passed
 * to send as hex text rather than bytes. Methods that read bleConfiguration send nothing and
 * return false while it is null. The Wi-Fi setters may split a value across two writes and block
 * the calling thread with SystemClock.sleep after writing.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.os.SystemClock;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.ble.api.DataUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * 设备命令工具类
 */

public class DeviceCmdUtil {
    private static final String TAG = "DeviceCmdUtil";

    /**
     * Sends a 20-byte frame: the three prefix bytes at indexes 0 to 2, the first 16 bytes returned
     * by AesEncodeUtil.encryptReturnBytes at 3 to 18, and the end byte at 19. If that call returns
     * null or fewer than 16 bytes, nothing is written and false is returned; any bytes past the
     * 16th are dropped.
     */
    public static boolean bingDevice(String mac) {
        boolean result = false;
        if (BleConstants.bleConfiguration != null) {
            String uesrid = BleConstants.bleConfiguration.userid;
            byte[] cmd_anfang = DataUtil.hexToByteArray("41372B");
            byte[] userid = AesEncodeUtil.encryptReturnBytes(uesrid);
            byte[] endCmd = DataUtil.hexToByteArray("01");
            LogUtil.e(TAG,"bingDevice:41372B"+uesrid+"01");

            // The fixed array size depends on 3 prefix bytes plus 16 plus 1 end byte; a longer
            // prefix or end marker would not fit the arraycopy targets.
            if (userid != null && userid.length >= 16) {
                byte[] command = new byte[20];
                System.arraycopy(cmd_anfang, 0, command, 0, cmd_anfang.length);
                System.arraycopy(userid, 0, command, cmd_anfang.length, 16);
                System.arraycopy(endCmd, 0, command, cmd_anfang.length + 16, endCmd.length);
                LogUtil.e(TAG, "bingDevice:" + Arrays.toString(command));
                result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                        BleConstants.DEVICE_CHAR_UUID_2, command,false);
            }
        }
        return result;
    }

    /**
     * 发送用户信息指令
     */
    public static boolean sendUserInfo(String mac) {
        boolean result = false;
        if (BleConstants.bleConfiguration != null) {
            byte[] cmd_anfang = DataUtil.hexToByteArray("43362B");
            String sexValue;
            // Only a sex value of 2 maps to "1"; every other value, including 0 or an unset field,
            // sends "0".
            if (BleConstants.bleConfiguration.sex == 2) {
                sexValue = "1";
            } else {
                sexValue = "0";
            }
            byte[] sex = DataUtil.hexToByteArray(sexValue);
            byte[] age = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(BleConstants.bleConfiguration.userAge));
            // The (int) casts drop any fractional part, so a height of 172.8 is sent as 172.
            byte[] height = DataUtil.hexToByteArray(BaseDataUtil.toHexInt((int) BleConstants.bleConfiguration.height));
            byte[] weight = DataUtil.hexToByteArray(BaseDataUtil.toHexInt((int) BleConstants.bleConfiguration.weight));
            // Field order in the frame is prefix, sex, age, height, weight; each field is as many
            // bytes as its hex conversion yields, so the frame length is not fixed.
            byte[] command = byteMergerAll(cmd_anfang, sex, age, height, weight);
            LogUtil.d(TAG, "sednUserInfo111:sex="+sexValue+"==age=="+BleConstants.bleConfiguration.userAge+
                    "==height=="+BleConstants.bleConfiguration.height+"==weight=="+BleConstants.bleConfiguration.weight);
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                    BleConstants.DEVICE_CHAR_UUID_2, command,false);
        }
        return result;
    }

    /**
     * 发送获取用户信息指令
     */
    public static boolean sendGetUserInfo(String mac) {
        boolean result = false;
        if (BleConstants.bleConfiguration != null) {
            byte[] cmd_anfang = DataUtil.hexToByteArray("4337");
            // With a single argument byteMergerAll only copies the two prefix bytes into a new
            // array, so this query frame is just the prefix.
            byte[] command = byteMergerAll(cmd_anfang);
            Log.d(TAG, "sendGetUserInfo:"+ Arrays.toString(command));
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                    BleConstants.DEVICE_CHAR_UUID_2, command,false);
        }
        return result;
    }



    /**
     * 发送获取心率区间指令
     */
    public static boolean sendGetHearDateZone(String mac) {
        boolean result = false;
        if (BleConstants.bleConfiguration != null) {
            byte[] cmd_anfang = DataUtil.hexToByteArray("4339");
            byte[] command = byteMergerAll(cmd_anfang);
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,BleConstants.DEVICE_CHAR_UUID_2, command,false);
        }
        return result;
    }

    /**
     * 发送用户ID指令
     */
    public static boolean sendUserId(String mac) {
        boolean result = false;
        if (BleConstants.bleConfiguration != null) {
            byte[] cmd_anfang = DataUtil.hexToByteArray("43322B");
            // Integer.parseInt throws NumberFormatException for a userid that is not numeric or is
            // out of int range; nothing here catches it, so it reaches the caller.
            byte[] id = BaseDataUtil.intToBytesLittle(Integer.parseInt(BleConstants.bleConfiguration.userid));
            byte[] command = byteMergerAll(cmd_anfang, id);
            Log.d(TAG, "sendUserId:"+ Arrays.toString(command));
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                    BleConstants.DEVICE_CHAR_UUID_2, command,false);
        }
        return result;
    }

    /**
     * 发送用户心率区间指令
     */
    public static boolean sendHearDateZone(String mac) {
        boolean result = false;
        if (BleConstants.bleConfiguration != null) {
            try {
                byte[] cmd_anfang = DataUtil.hexToByteArray("43382B");
                // The stored base value sets both bounds: with 70 stored, the frame carries 60
                // (base minus 10) and then 90 (base plus 20).
                int base_heartInt = SharedPreferencesUtil.getIntValueFromSP("sport_base_heart");
                byte[] base_heart = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(base_heartInt - 10));
                byte[] fat = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(base_heartInt + 20));
                byte[] command = byteMergerAll(cmd_anfang, base_heart, fat);
                Log.d(TAG, "sendHearDateZone:"+ Arrays.toString(command));
                result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                        BleConstants.DEVICE_CHAR_UUID_2, command,false);
            } catch (Exception e) {
                // Any failure while building or sending is swallowed after printing the stack
                // trace, and false is returned.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 设置wifi名称
     */
    public static void setWifiName(String wifiName, String mac) {
        boolean result;
        String wifiNameHex = BaseDataUtil.convertStringToHex(wifiName);
        // The byte count is half the hex length, since each byte becomes two hex digits; names
        // over 32 bytes return without sending and give the caller no signal.
        int nameLength = wifiNameHex.length() / 2;
        String data;
        if (nameLength > 32) {//长度超过32个字节, 不发送
            return;
        }

        // Example: a 20-byte name gives 40 hex digits; the first frame carries the length field
        // and digits 0 to 31 (16 bytes), the second carries "00" in the length position and digits
        // 32 to 39 (4 bytes).
        if (nameLength > 16) {//长度大于16个字节(32个字符)需要分多次发送
            //发送1
            data = "44322B" + BaseDataUtil.lengthToInt(nameLength) + wifiNameHex.substring(0, 32);
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, data,false);
            Log.i(TAG, "设置wifi名称2指令发送:" + result);
            //发送2
            data = "44322B00" + wifiNameHex.substring(32, nameLength * 2);
            // SystemClock.sleep blocks the current thread for 200 ms between the two writes, so
            // this path blocks 400 ms in total.
            SystemClock.sleep(200);
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, data,false);
            Log.i(TAG, "设置wifi名称2指令发送:" + result);
            SystemClock.sleep(200);
        } else {
            data = "44322B" + BaseDataUtil.lengthToInt(nameLength) + wifiNameHex;
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, data,false);
            Log.i(TAG, "设置wifi名称指令发送:" + result);
            SystemClock.sleep(200);
        }
    }

    /**
     * 设置wifi密码
     */
    public static void setWifiPassword(String mac, String password) {
        boolean result;
        String data;
        String wifiPwdHex = BaseDataUtil.convertStringToHex(password);
        // Same size rules and split as setWifiName: over 32 bytes is skipped, 17 to 32 bytes go
        // out in two frames, and 16 or fewer go out in one.
        int pwdLength = wifiPwdHex.length() / 2;
        if (pwdLength > 32) {//长度超过32个字节, 不发送
            return;
        } else if (pwdLength > 16) {//发送第一条指令
            data = "44342B" + BaseDataUtil.lengthToInt(pwdLength) + wifiPwdHex.substring(0, 32);
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, data,false);
            Log.i(TAG, "设置wifi密码1指令发送:" + result);
            //发送2
            data = "44342B00" + wifiPwdHex.substring(32, pwdLength * 2);
            SystemClock.sleep(200);
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, data,false);
            Log.i(TAG, "设置wifi密码2指令发送:" + result);
            SystemClock.sleep(200);
        } else {
            data = "44342B" + BaseDataUtil.lengthToInt(pwdLength) + wifiPwdHex;
            result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, data,false);
            Log.i(TAG, "设置wifi密码指令发送:" + result);
            SystemClock.sleep(200);
        }
    }

    /**
     * 获取主机信息
     */
    public static boolean sendDeviceInfo(String mac) {
        // Sends fixed hex text through the String overload of send and does not check
        // bleConfiguration, so it is sent even without a configuration.
        boolean r = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, "4131",false);
        Log.i(TAG, "获取主机信息指令发送:" + r);
        return r;

    }

    /**
     * 查询wifi账号
     */
    public static void queryWifi(String mac) {
        // The send result is only logged, so the caller cannot tell whether the query went out;
        // queryWifiPwd works the same way.
        boolean r = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, "4433",false);
        Log.i(TAG, "查询wifi账号指令发送:" + r);
    }

    /**
     * 查询wifi密码
     */
    public static void queryWifiPwd(String mac) {
        boolean r = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, "4435",false);
        Log.i(TAG, "查询wifi密码指令发送:" + r);
    }

    /**
     * 发送命令释放蓝牙连接
     */
    public static boolean sendReleaseBle(String mac) {
        boolean result = false;
        // Unlike the configuration-based commands, the release frame is sent even when
        // bleConfiguration is null.
        byte[] cmd_anfang = DataUtil.hexToByteArray("413A");
        byte[] command = byteMergerAll(cmd_anfang);
        Log.d(TAG, "sendReleaseBle:"+ Arrays.toString(command));
        result = BleServiceProxy.getInstance().send(mac, BleConstants.DEVICE_CHAR_UUID_1,
                BleConstants.DEVICE_CHAR_UUID_2, command,false);
        return result;
    }

    /**
     * send get result cmd.
     */
    public static boolean sendETBResultCmd(String mac) {
        boolean result = false;
        try {
            StringBuffer sb = new StringBuffer();
            // The frame is built as hex text: header 7B, a fixed two-byte code, the timestamp via
            // convertStringToHex2, 23, the checksum text and the 7D tail, in the ASCII framing
            // described in sendETBResendCmd.
            sb.append("7B");
            sb.append("3031");
            // The yyMMddHHmmss pattern always yields 12 digits; the time zone is the device
            // default.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA);
            String time = sdf.format(System.currentTimeMillis());
            sb.append(BaseDataUtil.convertStringToHex2(time));
            sb.append("23");

            // 累加和
            String xor = "01" + time;
            char[] chars = xor.toCharArray();
            StringBuffer hexString = new StringBuffer("");
            for (int i = 0; i < chars.length; i++) {
                hexString.append(Integer.toHexString((int) chars[i]));
            }
            String checkSum = BaseDataUtil.makeChecksum2(hexString.toString());
            // The checksum text is parsed as hex and subtracted from 0xFF: if makeChecksum2 gave
            // "3A" (58), 255 minus 58 is 197, written as "c5"; Integer.toHexString uses lower case
            // and adds no leading zero below 0x10.
            int checkSumAcc = 0xFF - Integer.parseInt(checkSum, 16);
            String checkSumAccHex = Integer.toHexString(checkSumAcc);
            sb.append(BaseDataUtil.convertStringToHex2(checkSumAccHex));

            sb.append("7D");

            String value = sb.toString();
            Log.e(TAG, "sendGetResultCmd=" + value);

            // Written as hex text to ETB_SERVICE_UUID and ETB_NOTIFY_UUID; any exception is caught
            // below and false is returned.
            result = BleServiceProxy.getInstance().send(mac, BleConstants.ETB_SERVICE_UUID,
                    BleConstants.ETB_NOTIFY_UUID, value,false);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendGetResultCmd error=" + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * send resend cmd.
     */
    public static boolean sendETBResendCmd(String mac) {
        boolean result = false;
        try {
            /*
             采用采用 ASCII 码字符以便于调试， 数据输出、输入均采用 ASCII 码字符格式，包头的定义为“{”（ASCII 码 7Bh）；
             包尾的定义为“}”（ASCII码 7Dh）。数据内容将十六进制的字节用逐个字节的字符来表达。
             */
            StringBuffer sb = new StringBuffer();
            sb.append("7B");
            // Fixed body between header and tail; sendETBOffCmd sends the same frame except for
            // the last body byte.
            sb.append("3035233942");
            sb.append("7D");

            String value = sb.toString();
            Log.e(TAG, "sendETBResendCmd=" + value);
            result = BleServiceProxy.getInstance().send(mac, BleConstants.ETB_SERVICE_UUID,
                    BleConstants.ETB_NOTIFY_UUID, value,false);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendGetResultCmd error=" + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * send off cmd.
     */
    public static boolean sendETBOffCmd(String mac) {
        boolean result = false;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("7B");
            sb.append("3035233941");
            sb.append("7D");

            String value = sb.toString();
            Log.e(TAG, "sendETBOffCmd=" + value);

            result = BleServiceProxy.getInstance().send(mac, BleConstants.ETB_SERVICE_UUID,
                    BleConstants.ETB_NOTIFY_UUID, value,false);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendGetResultCmd error=" + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * send user info cmd.
     */
    public static boolean sendBMIUserInfoCmd(String mac) {
        boolean result = false;
        try {
            if (BleConstants.bleConfiguration != null) {
                StringBuffer sb = new StringBuffer();
                StringBuffer sb2 = new StringBuffer();
                // sb collects the whole frame, while sb2 starts at "110D01", so the checksum built
                // from sb2 does not cover the three leading bytes 09, 10 and 12.
                sb.append("09");
                sb.append("10");
                sb.append("12");
                sb.append("11");
                sb.append("0D");
                sb.append("01");
                sb2.append("110D01");
                // 身高
                int userHeight = 180;
                sb.append(BaseDataUtil.toHexInt(userHeight));
                sb2.append(BaseDataUtil.toHexInt(userHeight));

                // 年龄
                int userAge = 30;
                sb.append(BaseDataUtil.toHexInt(userAge));
                sb2.append(BaseDataUtil.toHexInt(userAge));

                // 性别
                sb.append("01");
                sb2.append("01");

                // 运动模式
                sb.append("01");
                sb2.append("01");

                // 休闲级别（视力有无）
                sb.append("00");
                sb2.append("00");

                // 体重(整数位)
                int weightInt = 23;
                sb.append(BaseDataUtil.toHexInt(weightInt));
                sb2.append(BaseDataUtil.toHexInt(weightInt));

                // 体重(小数点后第一位)
                int weightPointOne = 112;
                sb.append(BaseDataUtil.toHexInt(weightPointOne));
                sb2.append(BaseDataUtil.toHexInt(weightPointOne));

                // 体重(小数点后第二位)
                int weightPointTwo = 0;
                sb.append(BaseDataUtil.toHexInt(weightPointTwo));
                sb2.append(BaseDataUtil.toHexInt(weightPointTwo));

                // 最大心率
                int maxHrt = 150;
                sb.append(BaseDataUtil.toHexInt(maxHrt));
                sb2.append(BaseDataUtil.toHexInt(maxHrt));

                // 校验和
                String checkSum = BaseDataUtil.makeChecksum2(sb2.toString());
                // Unlike sendETBResultCmd, the checksum is appended as returned, with no 0xFF
                // complement and no text encoding, and the finished frame is converted to bytes
                // before sending.
                sb.append(checkSum);

                // 命令
                byte[] data = DataUtil.hexToByteArray(sb.toString());
                Log.e(TAG, "sendBMIUserInfoCmd=" + sb.toString());
                // The characteristic is BMI_NOTIFY_UUID under ETB_SERVICE_UUID.
                result = BleServiceProxy.getInstance().send(mac, BleConstants.ETB_SERVICE_UUID,
                        BleConstants.BMI_NOTIFY_UUID, data,false);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "sendGetResultCmd error=" + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    //血氧手指
    public static boolean sendXYResultCmd(String mac) {
        boolean result = false;
        try {
            // Fixed hex text written to the XY service and characteristic; its mixed-case digits
            // are passed as they stand.
            String value = "BEB001B0ce";
            result = BleServiceProxy.getInstance().send(mac, BleConstants.XY_SERVICE_UUID,
                    BleConstants.XY_NOTIFY_UUID, value,false);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendGetResultCmd error=" + e.toString());
            e.printStackTrace();
        }
        return result;
    }


    /**
     * byte数组合并(多个)
     */
    private static byte[] byteMergerAll(byte[]... values) {
        // The first pass sums the lengths so the result is allocated once; the second copies each
        // array in argument order. Example: inputs of 3, 1 and 2 bytes give 6 bytes, written at
        // offsets 0, 3 and 4. A null element throws NullPointerException, and no arguments give an
        // empty array.
        int length_byte = 0;
        for (int i = 0; i < values.length; i++) {
            length_byte += values[i].length;
        }
        byte[] all_byte = new byte[length_byte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, all_byte, countLength, b.length);
            countLength += b.length;
        }
        return all_byte;
    }
}
