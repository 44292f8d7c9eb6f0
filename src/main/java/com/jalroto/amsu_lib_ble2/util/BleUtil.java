/*
 * Decides which advertised names support hardware binding and which account the advertising data
 * says a device is bound to. It also maps binding types to and from int codes, and reports facts
 * about the connected device held in BleMainProxy.BLE_CUR_CONNECT. getBindType compares the user
 * id from BleConstants.bleConfiguration with an AES-derived id carried in the advertising data.
 * The last two methods check the phone's BLE support and whether its adapter is on.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.ble.api.DataUtil;

public class BleUtil {
    private static final String TAG = BleUtil.class.getSimpleName();

    public static boolean isSupportBindByHardware (String deviceName) {
        // Case-sensitive prefix check; a null name throws.
        if(deviceName.startsWith("AMSU") || deviceName.startsWith("ETB")
                ||deviceName.startsWith("Mengii") || deviceName.startsWith("ZK")){
            return true;
        }
        return false;
    }

    public static boolean deviceSupport(StatusConstants.DeviceBindType type) {

        // Only these four types give true; bindByNO, bindByOther and devideNOSupport give false.
        return (type == StatusConstants.DeviceBindType.bindByWeiXin
                || type == StatusConstants.DeviceBindType.bindByPhone
                || type == StatusConstants.DeviceBindType.bindByEmail
                || type == StatusConstants.DeviceBindType.bindByFacebook
                );
    }

    public static StatusConstants.DeviceBindType getBindType(byte[] scanRecord) {
        // Without a configuration there is no user id to compare, so the device counts as unbound.
        if(BleConstants.bleConfiguration == null) {
            return StatusConstants.DeviceBindType.bindByNO;
        }
        String userId = BleConstants.bleConfiguration.userid;
        StatusConstants.LoginWay loginWay = StatusConstants.LoginWay.phone;

        String scanRecordHex= DataUtil.byteArrayToHex(scanRecord);
        LogUtil.i(TAG,"scanRecord:"+scanRecordHex);
    /*
    ff   10   1   2   3   4   5   6    7   8    9   10   11  12    13   14   15  16   17   18    19   20   21   22   23   24
    02 01 06 0E 16 FF   01  20  C8  3F  E7  C1  19  85  05  8C  66  15  3C  9C  D5  58  DB  24  E6  47
    02 01 06 0E 16 16   FF  01  11  E4  E2  359b
    */
        if(!scanRecordHex.startsWith("02 01")){
            return StatusConstants.DeviceBindType.devideNOSupport;
        }

        String [] split = scanRecordHex.split(" ");
        LogUtil.i(TAG,"split[3]:"+split[3]);

        // The byte at index 3 gives how many vendor bytes follow it.
        int lengthBytes = Integer.parseInt(split[3], 16);
        // Fields of three bytes or fewer, or an empty user id, skip the comparison and give
        // bindByNO.
        if(lengthBytes>3 && !TextUtils.isEmpty(userId)){
            StringBuilder vendorDataHexString = new StringBuilder("");
            // Joins the tokens at indices 4 to 3 + lengthBytes without spaces, so the record must
            // hold that many tokens.
            for (int i=0;i<lengthBytes;i++) {
                vendorDataHexString.append(split[4+i]);
            }
            LogUtil.i(TAG,"vendorDataHexString:"+vendorDataHexString.toString());
            // Hex chars 2 and 3 are the second vendor byte, the account type code; chars from 6 on
            // hold the fourth vendor byte onward, the hardware user id.
            String layUserType = vendorDataHexString.substring(2,4);
            String hwUserId = vendorDataHexString.substring(6);

            LogUtil.i(TAG,"userType:"+layUserType +"-- HardWareUserID:"+hwUserId);

            byte [] encryptDatas = AesEncodeUtil
                    .encryptReturnBytes(userId);
            // Compares against the first 24 hex digits (12 bytes) of the AES ciphertext of the
            // local user id. Ciphertext is at least 16 bytes, so the prefix exists whenever
            // encryption succeeds. For an equal-length match, lengthBytes must be 15: 3 skipped
            // bytes plus 12 id bytes.
            String localID = BaseDataUtil.byteArrayToHex(encryptDatas).substring(0,24);
            LogUtil.i(TAG,"userId:"+userId+"-- localID="+localID);

            // A different id gives bindByOther; a matching id whose type code and login way fit no
            // branch falls through to bindByNO.
            if(!localID.equals(hwUserId)) {
                return StatusConstants.DeviceBindType.bindByOther;
            }else if(layUserType.equals("01") && loginWay == StatusConstants.LoginWay.phone){
                return StatusConstants.DeviceBindType.bindByPhone;
            }else if(layUserType.equals("02") && loginWay == StatusConstants.LoginWay.WeiXin){
                return StatusConstants.DeviceBindType.bindByWeiXin;
            }else if(layUserType.equals("03") && loginWay == StatusConstants.LoginWay.Email){
                return StatusConstants.DeviceBindType.bindByEmail;
            }else if(layUserType.equals("04") && loginWay == StatusConstants.LoginWay.Facebook){
                return StatusConstants.DeviceBindType.bindByFacebook;
            }
        }
        return StatusConstants.DeviceBindType.bindByNO;
    }
    /**
     * Maps the types to the codes 0 to 4 in the table below, plus -3 for devideNOSupport and -1
     * for bindByOther; getBindByType inverts this mapping.
     */
    public static int getTypeByBind(StatusConstants.DeviceBindType deviceBindType) {
        /*
        0 -未绑定（缺省默认）
        1 -手机号注册绑定
        2 -微信绑定
        3 -邮箱绑定
        4 -Facebook绑定
*/
        switch (deviceBindType) {
            case bindByNO:
                return 0;
            case bindByPhone:
                return 1;
            case bindByWeiXin:
                return 2;
            case bindByEmail:
                return 3;
            case bindByFacebook:
                return 4;
            case devideNOSupport:
                return -3;
            case bindByOther:
                return -1;
            default:
                // Any other type maps to 0, the same as bindByNO.
                return 0;
        }
    }
    public static StatusConstants.DeviceBindType getBindByType(int iType) {
    /*

        0 -未绑定（缺省默认）
        1 -手机号注册绑定
        2 -微信绑定
        3 -邮箱绑定
        4 -Facebook绑定
*/
        switch (iType) {
            case 0:
                return StatusConstants.DeviceBindType.bindByNO;
            case 1:
                return StatusConstants.DeviceBindType.bindByPhone;
            case 2:
                return StatusConstants.DeviceBindType.bindByWeiXin;
            case 3:
                return StatusConstants.DeviceBindType.bindByEmail;
            case 4:
                return StatusConstants.DeviceBindType.bindByFacebook;
            case -3:
                return StatusConstants.DeviceBindType.devideNOSupport;
            case -1:
                return StatusConstants.DeviceBindType.bindByOther;
            default:
                // Unknown codes read back as bindByNO.
                return StatusConstants.DeviceBindType.bindByNO;
        }
    }

    public static boolean isNewSoftVersion () {
        // With no connected device, or an empty version string below, the device counts as new.
        if (BleMainProxy.BLE_CUR_CONNECT == null){
            return true;
        }
        String softWareVersion = BleMainProxy.BLE_CUR_CONNECT.getSoftWareVersion();
        boolean isNew = true;
        if(TextUtils.isEmpty(softWareVersion)) {
        }else {
            try{
                // Drops the first character and all dots before parsing: "V4.5" gives 45 and
                // passes, "V4.4" gives 44 and fails, and "V1.0.2" gives 102. A parse failure keeps
                // isNew true.
                softWareVersion = softWareVersion.substring(1,softWareVersion.length());
                int soft = Integer.parseInt(softWareVersion.replace(".",""));
                isNew = (soft >= 45);
                LogUtil.d("isNewSoftVersion","isNew:"+isNew);
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.e("isNewSoftVersion","error:"+softWareVersion);
            }
        }
        return isNew;
    }
    public static boolean isV6SL () {
        if (BleMainProxy.BLE_CUR_CONNECT != null){
            String leName = BleMainProxy.BLE_CUR_CONNECT.getLEName();
            // Only a connected device whose LE name starts with "AMSU_R" gives true.
            if(leName.startsWith("AMSU_R")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBindingsByHardware() {
        if (BleMainProxy.BLE_CUR_CONNECT != null){
            // The stored int code is mapped back to a type, and only the four account types count
            // as bound.
            return BleUtil.deviceSupport(BleUtil.getBindByType(BleMainProxy.BLE_CUR_CONNECT.getBindType()));
        }
        return false;
    }

    public static boolean checkBLEFeature(Context context) {
        // On a phone without BLE, a toast shows the literal text "ble_not_supported".
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Device does not support Bluetooth LE.
            AppToastUtil.showShortToast(context,"ble_not_supported");
            return false;
        }
        return true;
    }
    public static boolean checkBluetoothiSOpen(Activity context) {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager or adapter still returns true; only an adapter that exists and is
        // switched off gives false.
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                return false;
            }
        }
        return true;
    }
}
