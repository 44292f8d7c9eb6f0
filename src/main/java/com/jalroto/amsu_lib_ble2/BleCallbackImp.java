/*
 * Interface through which connection outcomes for a device MAC are reported and a scanned device
 * is handed over for storage.
 */
package com.jalroto.amsu_lib_ble2;

import com.jalroto.amsu_lib_ble2.entity.BleDevice;

public interface BleCallbackImp {


    /**
     * 连接成功回调
     */
    void connectSuccess(String mac);


    void disconnect(String mac);


    void connectError(String mac);


    void connectTimeout(String mac);


    void saveBleDevice(BleDevice bleDevice);
}
