package com.alberia.hs.ui.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alberia.hs.R;
import com.alberia.hs.view.PickerView;
import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.UUID;

/**
 * What the Bluetooth tests share: the phone's Bluetooth as MainAct sets it up (BleMainProxy.init binds the
 * BleService and scans), with devices played through the platform's scanner and the GATT callback of their
 * link; and, for the measuring screens, their bottom wheel dialog.
 */
public final class Bench {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final BleService service;

    public Bench() {
        resetLink();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        BleMainProxy.getInstance().init(main, new BleConfiguration(30, 60f, 170f, "1234"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        BleMainProxy.getInstance().unBindAll();
        resetLink();
    }

    /** The library's link state as a fresh start of the app has it (screens left open would keep theirs). */
    public static void resetLink() {
        StatusConstants.BLE_CONNECT = false;
        StatusConstants.BLE_CONNECT_ING = false;
        StatusConstants.CUR_DEVICE_MAC = "";
        StatusConstants.IN_BIND = false;
        StatusConstants.IS_START_ECG = false;
        BleConstants.CONNECT_IN_DB = false;
        BleMainProxy.BLE_CUR_CONNECT = null;
    }

    /**
     * The device advertises its flags and its name (no owner data); the library's scan reports it in its next
     * 1-s batch.
     */
    void advertise(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advertisement(name)));
        ScanResult result = new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static byte[] advertisement(String name) {
        byte[] record = new byte[5 + name.length()];
        System.arraycopy(DataUtil.hexToByteArray("020106"), 0, record, 0, 3);
        record[3] = (byte) (name.length() + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(name.getBytes(), 0, record, 5, name.length());
        return record;
    }

    /** The device takes the link the app opened to mac and shows its service. */
    public BluetoothGatt accept(String mac, BluetoothGattService deviceService) {
        BluetoothGatt gatt = service.getBluetoothGatt(mac);
        if (gatt == null) throw new AssertionError("the app opened no link to " + mac);
        shadowOf(gatt).addDiscoverableService(deviceService);
        for (BluetoothGattCharacteristic ch : deviceService.getCharacteristics()) {
            shadowOf(gatt).allowCharacteristicNotification(ch);
        }
        shadowOf(gatt).notifyConnection(mac);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    /**
     * Waits until the library's channel-opening thread for a bound garment has handed its first setup step to
     * the main looper (after its 500-ms pause), so that the thread does not outlive the test.
     */
    public static void awaitSetupStep() {
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the garment's setup never started");
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device notifies value on the characteristic. */
    public static void play(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic ch = gatt.getService(service).getCharacteristic(characteristic);
        ch.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, value);
    }

    /** Waits until the library, from its channel-opening thread, has written a command starting with hex. */
    public static void awaitWrite(BluetoothGatt gatt, String hex) {
        long end = System.currentTimeMillis() + 5000;
        while (!DataUtil.byteArrayToHex(shadowOf(gatt).getLatestWrittenBytes()).startsWith(hex)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("device got no " + hex);
            Thread.yield();
        }
    }

    /** A service whose characteristics notify and take writes, each with its CCCD. */
    public static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
        }
        return service;
    }

    /** The garment's ECG service: characteristics 3, 4 and 6 notify, 2 takes the commands. */
    public static BluetoothGattService garment() {
        BluetoothGattService service = service(BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_3,
                BleConstants.DEVICE_CHAR_UUID_4, BleConstants.DEVICE_CHAR_UUID_6);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConstants.DEVICE_CHAR_UUID_2,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** Drags the open wheel dialog by the given rows (down is positive: earlier rows) and confirms. */
    static void pickByDragging(int rows) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        PickerView wheel = dialog.findViewById(R.id.lv_data);
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        float dy = rows * wheel.getHeight() / 5f; // five rows show
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    /** Opens the measuring hub (DataIndexAct) and taps one of its rows; returns the screen it starts. */
    static <T extends Activity> T fromHub(int row, Class<T> screen) {
        Activity hub = Robolectric.buildActivity(DataIndexAct.class).setup().get();
        hub.findViewById(row).performClick();
        Intent started = shadowOf(hub).getNextStartedActivity();
        if (!screen.getName().equals(started.getComponent().getClassName())) throw new AssertionError(started);
        return Robolectric.buildActivity(screen, started).setup().get();
    }
}
