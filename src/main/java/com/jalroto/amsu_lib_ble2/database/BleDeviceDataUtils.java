/*
 * Keeps an in-memory set of BLE devices in step with the device table, handing each insert,
 * update, delete and user-id change to DatabaseHelper and taking the results on the Android main
 * thread. One shared instance, built by the first getInstance call, holds the set and every
 * subscription. findAllBleDevice replaces the whole set each time its live query emits, while
 * checkBleInDB, saveBleDevice, updateBleDevice and deleteBleDevice change the set directly.
 * Devices are matched by MAC throughout, and onDestroy ends all pending and live subscriptions.
 */
package com.jalroto.amsu_lib_ble2.database;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.entity.BleDevice;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BleDeviceDataUtils {

    private DatabaseHelper databaseHelper;
    private static BleDeviceDataUtils bleDeviceDataUtils;
    /**
     * A copy-on-write set iterates over a snapshot, so updateData and deleteData can remove and
     * add entries inside their loops without a ConcurrentModificationException.
     */
    private Set<BleDevice> bleDeviceList = new CopyOnWriteArraySet<>();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /** The live query of findAllBleDevice; a later call replaces it. */
    private Disposable allDevices;

    private BleDeviceDataUtils(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Only the first caller's context builds the helper; contexts passed on later calls are
     * ignored.
     */
    public static BleDeviceDataUtils getInstance(Context context) {
        if (bleDeviceDataUtils == null) {
            bleDeviceDataUtils = new BleDeviceDataUtils(context);
        }
        return bleDeviceDataUtils;
    }

    public Set<BleDevice> getBleDeviceList() {
        return this.bleDeviceList;
    }

    /**
     * Duplicates are looked for in the in-memory set only, not in the table, so the set must
     * already be loaded by findAllBleDevice for the check to see stored devices.
     */
    public void checkBleInDB(BleDevice bleDevice) {
        if (bleDeviceList != null) {
            Iterator<BleDevice> iterator = bleDeviceList.iterator();
            while(iterator.hasNext()) {
                BleDevice info = iterator.next();
                String mac = info.getMac();
                if (bleDevice.getMac().equals(mac)) {
                    return;
                }
            }
            saveBleDevice(bleDevice);
        }
    }

    /**
     * The insert runs on the subscribing thread when subscribe is called; only the resulting row
     * id is moved to the main thread.
     */
    public void saveBleDevice(BleDevice bleDevice) {
        compositeDisposable.add(databaseHelper.insertDevice(bleDevice)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long result) throws Exception {
                        // A result of -1 marks a failed insert, and then the set is left as it
                        // was.
                        if (result != -1) {
                            bleDeviceList.add(bleDevice);
                        }
                    }
                }));
    }

    /**
     * Does nothing when no user id is configured, because the helper then returns null. Otherwise
     * the query emits at once and again after every change to tb_device, so the set follows later
     * inserts, updates and deletes.
     */
    public void findAllBleDevice() {
        Observable<List<BleDevice>> deviceObject = databaseHelper.findAllBleDevice();
        if (deviceObject == null) return;
        // The previous query (an earlier user's rows) stops, or its refreshes would replace the cache.
        if (allDevices != null) allDevices.dispose();
        compositeDisposable.add(allDevices = deviceObject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<BleDevice>>() {
                    @Override
                    public void accept(List<BleDevice> bleDevices) throws Exception {
                        if (bleDevices != null) {
                            // Each emission replaces the set with the current user's rows; between
                            // clear and addAll a reader can briefly see an empty set.
                            bleDeviceList.clear();
                            bleDeviceList.addAll(bleDevices);
                        }
                    }
                }));
    }

    /**
     * Rewrites each cached device's row under the configured user id. updateBleUserId sets the id
     * on the device before it can return null, so with two cached devices and no user id, the
     * first device gets an empty id, the loop returns, and the second keeps its old id.
     */
    public void updateUserId() {
        try {
            for (BleDevice device: bleDeviceList) {
                Observable<Integer> observable = databaseHelper.updateBleUserId(device);
                if (observable == null) return;

                compositeDisposable.add(observable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer result) throws Exception {
                            }
                        }));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache entry is removed before the row delete is started. The helper deletes every row
     * with this MAC, whatever its user id.
     */
    public void deleteBleDevice(BleDevice deleteDevice) {
        if (deleteDevice == null || deleteDevice.getMac() == null) return;

        deleteData(deleteDevice);
        compositeDisposable.add(databaseHelper.deleteBleDevice(deleteDevice)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                    }
                }));
    }

    public void updateBleDevice(BleDevice updateDevice) {
        compositeDisposable.add(databaseHelper.updateBleDevice(updateDevice)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                    }
                }));
        // The table update has already run during subscribe by the time the cached entry is
        // swapped.
        updateData(updateDevice);
    }

    /**
     * Replaces every cached entry with the same MAC by updateDevice; a null device or an empty MAC
     * changes nothing.
     */
    private void updateData(BleDevice updateDevice) {
        if (updateDevice == null) return;

        String mac = updateDevice.getMac();
        if (TextUtils.isEmpty(mac)) return;
        Iterator<BleDevice> iterator = bleDeviceList.iterator();
        while(iterator.hasNext()) {
            BleDevice info = iterator.next();
            if (mac.equals(info.getMac())) {
                bleDeviceList.remove(info);
                bleDeviceList.add(updateDevice);
            }
        }
    }

    /**
     * Removes every cached entry with the same MAC; a null device or an empty MAC changes nothing.
     */
    private void deleteData(BleDevice deleteDevice) {
        if (deleteDevice == null) return;

        String mac = deleteDevice.getMac();
        if (TextUtils.isEmpty(mac)) return;
        Iterator<BleDevice> iterator = bleDeviceList.iterator();
        while(iterator.hasNext()) {
            BleDevice info = iterator.next();
            if (mac.equals(info.getMac())) {
                Log.e("BleDeviceDataUtils", "into deleteData=" + deleteDevice.getLEName());
                bleDeviceList.remove(info);
            }
        }
    }

    public void onDestroy() {
        // clear disposes every subscription but keeps the container usable, so findAllBleDevice
        // must be called again to resume the live query.
        compositeDisposable.clear();
    }

}
