/*
 * Runs the device list, device info, Wi-Fi and firmware-update screens under Robolectric against a
 * simulated ECG patch, then checks the commands the app writes to it and what the screens, toasts,
 * dialogs and stored device table show. setUp signs in, enables Bluetooth LE with location
 * permissions, clears the library's static state, binds BleService and initialises BleMainProxy
 * with the user's profile on a bare Activity. Every screen opened through start is recorded, so
 * tearDown can close them in reverse order. The inner Patch feeds scan results to the registered
 * scan callbacks and installs GATT services on the shadow gatt. It also wraps the app's GATT
 * callback, so each write to the command characteristic is recorded and answered by a notification
 * posted to the main looper. Tests wait for asynchronous work with TestServer.idleUntil, or with
 * idle, which drains the main looper.
 */
package com.alberia.hs.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.service.DfuService;
import com.alberia.hs.ui.data.Bench;
import com.alberia.hs.ui.me.WIFIAct;
import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleBind;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.AesEncodeUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

/**
 * Jobs 27-30: the device list, device info, Wi-Fi and firmware screens, with an ECG patch played
 * through the platform's Bluetooth (its advertising, its GATT server and its replies) and the
 * stand-in server. The library is set up as MainAct does it, for the signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Every controller opened through start, in opening order; tearDown walks it backwards so a
     * screen is destroyed before the one that opened it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * The one BleService instance in play: its binder answers every bindService to that component,
     * and getBluetoothGatt(mac) shows the tests whether the app has tried to connect to a patch.
     */
    private BleService service;
    /**
     * A plain Activity used as the library's context and as the parent of the intents that open
     * the device list.
     */
    private Activity main;
    private UserInfoEntity user;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        user = TestServer.signIn("13927000001", "abc123");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the library's state left by earlier tests of this JVM
        BleMainProxy.BLE_CUR_CONNECT = null;
        StatusConstants.IN_BIND = false;
        // the device table's holder is a process-wide singleton: a real app has one Application, each test a new one
        try {
            // Clearing the private static holder makes the next getInstance(app) build a table for
            // this test's Application instead of reusing the previous test's; if the field is
            // renamed, setup fails at once with an AssertionError.
            Field holder = BleDeviceDataUtils.class.getDeclaredField("bleDeviceDataUtils");
            holder.setAccessible(true);
            holder.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        service = Robolectric.setupService(BleService.class);
        // Registered before init, so the library's bind to BleService gets this service's binder
        // and the tests see the same GATT objects the app uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        main = start(Activity.class, null);
        // The profile goes to the library as age, weight, height and the id as a string; idle then
        // runs the work init posted to the main looper.
        BleMainProxy.getInstance().init(main, new BleConfiguration(user.age, user.weight, user.height, String.valueOf(user.id)));
        idle();
    }

    @After
    public void tearDown() {
        // the binding dialog's 60 s timer and the Wi-Fi screen's 10.5 s timer outlive the test: leave them nothing to do
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        BleConstants.IS_WIFI_SET_SUCCESS = true;
        // Reverse order: screens opened later, such as DeviceInfoActivity over BleDeviceActivity,
        // are paused, stopped and destroyed first.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        // idle after unBindAll lets the work it posted run before the next test resets the
        // statics.
        BleMainProxy.getInstance().unBindAll();
        idle();
    }

    @Test
    public void findAndBindAnUnboundPatch() {
        BleDeviceActivity list = start(BleDeviceActivity.class, new Intent(main, BleDeviceActivity.class));
        // Refreshing starts the LE scan, so scan callbacks exist for Patch.advertise to reach.
        list.findViewById(R.id.tv_refresh_ble).performClick();
        Patch patch = new Patch("00:11:22:33:27:01", "AMSU_P2701");
        patch.advertise(null);

        ListView noBind = list.findViewById(R.id.lv_no_bind);
        int row = row(noBind, patch.name);
        assertEquals(app.getString(R.string.click_bind), text(rowView(noBind, row), R.id.tv_status));
        click(noBind, row);
        patch.acceptConnection();
        // The binding dialog adds one row per step; four rows means the last step, which the next
        // assertion reads, has been reached.
        TestServer.idleUntil(() -> bindRows().size() == 4);

        // The id field is the hex of the AES-encrypted id string, cut to 47 characters: 16 bytes
        // written as "XX " take 48 characters, minus the trailing space.
        String userId = DataUtil.byteArrayToHex(AesEncodeUtil.encryptReturnBytes(String.valueOf(user.id))).substring(0, 47);
        assertEquals("41 37 2B " + userId + " 01", patch.command("41 37"));
        assertEquals(String.format(app.getString(R.string.bind_device_p_4), patch.name), bindRows().get(3));
        // saved in the device table: the list opened again shows it among the bound devices
        BleDeviceActivity again = start(BleDeviceActivity.class, new Intent(main, BleDeviceActivity.class));
        // row fails the test if the reopened list, read back from the device table, does not show
        // the patch among the bound devices.
        row(again.findViewById(R.id.lv_bind), patch.name);
    }

    @Test
    public void bindingIsRefusedForAnotherUsersPatchAndWhenThePatchSaysNo() {
        BleDeviceActivity list = start(BleDeviceActivity.class, new Intent(main, BleDeviceActivity.class));
        list.findViewById(R.id.tv_refresh_ble).performClick();
        Patch others = new Patch("00:11:22:33:27:02", "AMSU_P2702");
        // Advertised as bound to an id 1000 above this user's, so the list marks it as another
        // user's patch.
        others.advertise(String.valueOf(user.id + 1000));
        Patch refusing = new Patch("00:11:22:33:27:03", "AMSU_P2703");
        refusing.bindReply = "41 37 2B 45 52 52"; // "A7+ERR"
        refusing.advertise(null);
        ListView noBind = list.findViewById(R.id.lv_no_bind);

        int row = row(noBind, others.name);
        assertEquals(app.getString(R.string.isOtherBind), text(rowView(noBind, row), R.id.tv_status));
        click(noBind, row);
        assertEquals(app.getString(R.string.isOtherBind), toast());
        // No GATT object for that MAC means the tap was refused before any connection attempt.
        assertNull(service.getBluetoothGatt(others.mac));

        click(noBind, row(noBind, refusing.name));
        refusing.acceptConnection();
        // Waits for both the bind command and the dialog closing, since the refusal reply is only
        // posted after the command is recorded.
        TestServer.idleUntil(() -> refusing.command("41 37") != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(saved(refusing.mac));
    }

    @Test
    public void deviceInfoShowsWhatThePatchReportsAndUnbindReleasesIt() {
        Patch patch = new Patch("00:11:22:33:28:01", "AMSU_P2801");
        BleDeviceActivity list = connectBound(patch);
        // Stored in advance so the unbind below can be seen to clear it to an empty string.
        SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, "HomeNet");
        ShadowActivity.IntentForResult request = openInfo(list);
        DeviceInfoActivity info = start(DeviceInfoActivity.class, request.intent);

        assertEquals(1009, request.requestCode);
        // The patch's default battery byte 0x39 (57) appears on this screen as "60%".
        assertEquals("60%", text(info, R.id.tv_device_electric));
        assertEquals(patch.name, text(info, R.id.tv_device_devicename));
        assertEquals("V3.0", text(info, R.id.tv_device_hardware));
        assertEquals("V1.1.0", text(info, R.id.tv_device_software));
        assertEquals(View.VISIBLE, info.findViewById(R.id.wifi_layer).getVisibility());
        TestServer.idleUntil(() -> saved(patch.mac));
        assertTrue(saved(patch.mac));
        // Keeps the current dialog so the wait below can tell when the details dialog replaces it.
        Dialog before = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.tv_device_devicename).performClick();
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        // The details query is sent with no payload; its reply carries the text shown in the
        // dialog message.
        assertEquals("41 31", patch.command("41 31"));
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("SN2801 V3.0", ((TextView) details.findViewById(android.R.id.message)).getText().toString());
        details.dismiss();

        info.findViewById(R.id.tv_unbind).performClick();
        idle();
        assertEquals("41 3A", patch.command("41 3A"));
        TestServer.idleUntil(() -> !saved(patch.mac));
        assertFalse(saved(patch.mac));
        assertEquals("", SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY));
        assertTrue(info.isFinishing());
        assertEquals(app.getString(R.string.forget_device), toast());
        // Until the info screen's result reaches the list, the list still shows the released
        // patch.
        row(list.findViewById(R.id.lv_bind), patch.name);
        // Delivering the info screen's result code and intent to the list is what makes it drop
        // the row.
        shadowOf(list).receiveResult(request.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals(-1, find(list.findViewById(R.id.lv_bind), patch.name));
    }

    @Test
    public void wifiNameAndPasswordGoToThePatchAndItsEchoIsStored() {
        Patch patch = new Patch("00:11:22:33:29:01", "AMSU_P2901");
        DeviceInfoActivity info = start(DeviceInfoActivity.class, openInfo(connectBound(patch)).intent);
        info.findViewById(R.id.wifi_layer).performClick();
        // The Wi-Fi screen is started as a plain activity, not for a result, so it is read with
        // getNextStartedActivity.
        WIFIAct wifi = start(WIFIAct.class, shadowOf(info).getNextStartedActivity());
        EditText name = wifi.findViewById(R.id.et_wifi_name);
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("secret12");

        // With an empty name the screen only toasts; nothing reaches the patch.
        name.setText("");
        wifi.findViewById(R.id.btn_confirm).performClick();
        assertEquals(app.getString(R.string.me_wifi_name_toast), toast());
        assertNull(patch.command("44 32"));

        name.setText("HomeNet");
        wifi.findViewById(R.id.btn_confirm).performClick();
        idle();
        // Payload: 2B, a length byte, then the name's bytes; "HomeNet" has 7 characters, hence 07.
        assertEquals("44 32 2B 07 48 6F 6D 65 4E 65 74", patch.command("44 32"));
        // the password follows the patch's acknowledgement of the name; then the app reads both back
        assertEquals("44 34 2B 08 73 65 63 72 65 74 31 32", patch.command("44 34"));
        // The password is likewise sent with length 08 for "secret12".
        TestServer.idleUntil(wifi::isFinishing);
        assertEquals(app.getString(R.string.me_wifi_complete), toast());
        // The stored values come from the patch's replies to the 44 33 and 44 35 queries, which
        // echo what was set.
        assertEquals("HomeNet", SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY));
        assertEquals("secret12", SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY));
    }

    @Test
    public void firmwareUpdateFlashesTheFileFromTheServer() throws Exception {
        Patch patch = new Patch("00:11:22:33:30:01", "AMSU_P3001");
        DeviceInfoActivity info = start(DeviceInfoActivity.class, openInfo(connectBound(patch)).intent);
        // Kept so the info screen can be paused and resumed later, which reruns its firmware
        // check.
        ActivityController<?> infoScreen = screens.get(screens.size() - 1);
        info.findViewById(R.id.upgrade_layer).performClick();                       // no new firmware yet
        DeviceUpdateAct latest = start(DeviceUpdateAct.class, shadowOf(info).getNextStartedActivityForResult().intent);
        assertEquals(app.getString(R.string.update_label_3), text(latest, R.id.tv_msg_1));
        // With no newer firmware the release button is disabled.
        assertFalse(latest.findViewById(R.id.tv_release).isEnabled());
        latest.finish();
        // The finally block puts the server back to offering no firmware, so later tests are
        // unaffected.
        TestServer.get().setFirmware("V1.2.0", "V1.2.0");
        try {
            infoScreen.pause().resume();                                            // back: the check runs again
            // tv_new becomes visible once the rerun check finds V1.2.0.
            TestServer.idleUntil(() -> info.findViewById(R.id.tv_new).getVisibility() == View.VISIBLE);
            info.findViewById(R.id.upgrade_layer).performClick();
            ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
            DeviceUpdateAct update = start(DeviceUpdateAct.class, request.intent);
            assertEquals(String.format(app.getString(R.string.update_label_7), "V1.2.0"), text(update, R.id.tv_msg_1));
            assertEquals(View.GONE, update.findViewById(R.id.btn_back).getVisibility()); // a forced update

            update.findViewById(R.id.tv_release).performClick();
            // Tapping release writes 42 31 and then starts an LE scan for the patch in update
            // mode; a registered scan callback shows the scan has started.
            TestServer.idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
            assertEquals("42 31", patch.command("42 31"));
            // the patch restarts into its update mode and advertises as OTA_
            BluetoothDevice ota = adapter.getRemoteDevice("00:11:22:33:30:02");
            shadowOf(ota).setName("OTA_P3001");
            // The legacy scan callback gets an empty scan record; only the name given to the
            // device marks it as the update-mode patch.
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(ota, -50, new byte[0]);
            Intent dfu = shadowOf(app).getNextStartedService();
            while (!dfu.getComponent().getClassName().equals(DfuService.class.getName())) {
                dfu = shadowOf(app).getNextStartedService(); // past the link service the library binds
            }
            // The archive path travels in the Nordic DFU library's ZIP extra.
            File firmware = new File(dfu.getStringExtra("no.nordicsemi.android.dfu.extra.ZIP"));
            // The file is downloaded into amsu/firmware_update on external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "amsu/firmware_update"), firmware.getParentFile());
            // The archive's app.bin must hold the text the server serves for V1.2.0.
            try (ZipFile zip = new ZipFile(firmware); InputStream in = zip.getInputStream(zip.getEntry("app.bin"))) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("firmware V1.2.0\n"));
            }

            // Runs the DFU service's intent handling on the test thread; idle then delivers the
            // progress and completion it posts to the update screen.
            Robolectric.buildIntentService(DfuService.class, dfu).create().handleIntent();
            idle();
            assertEquals("100%", text(update, R.id.pb_text));
            assertEquals(app.getString(R.string.update_label_2), text(update, R.id.tv_tips_title));
            assertEquals(app.getString(R.string.update_label_3), text(update, R.id.tv_msg_1));
            // After the flash, the connected device record carries the new software version.
            assertEquals("V1.2.0", BleMainProxy.BLE_CUR_CONNECT.getSoftWareVersion());
            update.findViewById(R.id.tv_release).performClick();
            // A second tap on release closes the screen with result code 1.
            assertEquals(1, shadowOf(update).getResultCode());
        } finally {
            TestServer.get().setFirmware("", "");
        }
    }

    @Test
    public void firmwareUpdateNeedsAFifthOfTheBattery() {
        TestServer.get().setFirmware("V1.2.0", "");
        try {
            Patch patch = new Patch("00:11:22:33:30:03", "AMSU_P3003");
            patch.battery = 9; // reported as 10 %
            DeviceInfoActivity info = start(DeviceInfoActivity.class, openInfo(connectBound(patch)).intent);
            TestServer.idleUntil(() -> info.findViewById(R.id.tv_new).getVisibility() == View.VISIBLE);
            info.findViewById(R.id.upgrade_layer).performClick();
            DeviceUpdateAct update = start(DeviceUpdateAct.class, shadowOf(info).getNextStartedActivityForResult().intent);

            // At 10% the tap only toasts: 42 31 is never written and the button stays enabled for
            // another try.
            update.findViewById(R.id.tv_release).performClick();
            idle();
            assertEquals(app.getString(R.string.ble_device_energy), toast());
            assertNull(patch.command("42 31"));
            assertTrue(update.findViewById(R.id.tv_release).isEnabled());
        } finally {
            TestServer.get().setFirmware("", "");
        }
    }

    // ---- the screens ----

    /** Opens the device list and connects the patch, which advertises as bound to this user, by tapping it. */
    private BleDeviceActivity connectBound(Patch patch) {
        BleDeviceActivity list = start(BleDeviceActivity.class, new Intent(main, BleDeviceActivity.class));
        list.findViewById(R.id.tv_refresh_ble).performClick();
        // Advertising with this user's own id puts the patch in the bound list rather than the
        // unbound one.
        patch.advertise(String.valueOf(user.id));
        ListView bound = list.findViewById(R.id.lv_bind);
        click(bound, row(bound, patch.name));
        patch.acceptConnection();
        // the setup ends with the battery read, after which the library asks for the Wi-Fi name
        TestServer.idleUntil(() -> patch.command("44 33") != null);
        assertNotNull(patch.command("44 33"));
        return list;
    }

    /** Taps the connected device at the head of the bound list. */
    private ShadowActivity.IntentForResult openInfo(BleDeviceActivity list) {
        // Row 0 is assumed to be the connected patch, at the head of the bound list.
        click(list.findViewById(R.id.lv_bind), 0);
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        // Fails if the tap opened anything other than the device info screen.
        assertEquals(DeviceInfoActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // controller is kept for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static void idle() {
        // Runs only the tasks due now; delayed tasks, such as the binding dialog's 60 s timer,
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the device named name, or -1. */
    private static int find(ListView list, String name) {
        // Every adapter item must be a BleDevice; names are matched exactly against getLEName.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((BleDevice) list.getAdapter().getItem(i)).getLEName())) return i;
        }
        return -1;
    }

    private static int row(ListView list, String name) {
        // Waits first, since the list fills from the device table read on another thread; the
        // assertion message names the missing device.
        TestServer.idleUntil(() -> find(list, name) >= 0); // the device table is read on another thread
        int row = find(list, name);
        assertTrue(name + " is not listed", row >= 0);
        return row;
    }

    private static View rowView(ListView list, int row) {
        // Builds a fresh row from the adapter with no recycled view, so it reflects the item's
        // current data rather than what is drawn on screen.
        return list.getAdapter().getView(row, null, list);
    }

    private static void click(ListView list, int row) {
        // Passes the row's view, position and adapter id, as a real tap would, then idles so work
        // posted by the click listener runs.
        list.performItemClick(rowView(list, row), row, list.getAdapter().getItemId(row));
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast (the library's toasts carry their own view). */
    private static String toast() {
        // Reads the toast_message view from the toast's custom layout; a plain text toast would
        // not have it.
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_message);
    }

    /** The rows the binding dialog shows. */
    private static List<String> bindRows() {
        List<String> rows = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first ListView found depth-first in the latest dialog's decor view; with no
        // dialog or list the result is empty.
        ListView steps = dialog == null ? null : descendant((ViewGroup) dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; steps != null && i < steps.getAdapter().getCount(); i++) {
            // Each step row is a BleBind; only its content text is collected.
            rows.add(((BleBind) steps.getAdapter().getItem(i)).content);
        }
        return rows;
    }

    private static <V> V descendant(ViewGroup group, Class<V> type) {
        // Depth-first and pre-order: the first matching child wins, and the group passed in is
        // never tested itself.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            V found = child instanceof ViewGroup ? descendant((ViewGroup) child, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Whether the device table (as the library holds it) has the device. */
    private boolean saved(String mac) {
        // Idles first, so table writes posted to the main looper land before the library's list is
        // read.
        idle();
        for (BleDevice device : BleDeviceDataUtils.getInstance(app).getBleDeviceList()) {
            if (mac.equals(device.getMac())) return true;
        }
        return false;
    }

    /**
     * An ECG patch (AMSU_P) as the phone's Bluetooth sees it: its advertising, its GATT server (ECG
     * service, device information, battery) and its replies, on the reply channel, to the commands
     * written to it.
     */
    private class Patch {
        final String mac;
        final String name;
        /**
         * A copy-on-write list, so the idleUntil lambdas can iterate it while the callback adds
         * commands without a ConcurrentModificationException.
         */
        final List<String> commands = new CopyOnWriteArrayList<>();
        String bindReply = "41 37 2B 4F 4B"; // "A7+OK"
        /**
         * A single byte served by the battery characteristic.
         */
        int battery = 0x39;
        private BluetoothGatt gatt;
        /**
         * The app's own GATT callback, kept so the wrapper can forward to it and replies can be
         * delivered straight to it.
         */
        private BluetoothGattCallback phone;

        Patch(String mac, String name) {
            this.mac = mac;
            this.name = name;
        }

        /** Advertises, unbound (null) or bound over the phone login (type 01) to the user id given. */
        void advertise(String boundTo) {
            // AD structures: unbound is 03 FF 0000 (length 3 = type byte FF plus two data bytes);
            // bound is 0F FF 0100 plus 24 hex digits of the encrypted id, length 1 + 2 + 12 = 15.
            String data = boundTo == null ? "03FF0000"
                    : "0FFF0100" + DataUtil.byteArrayToHex(AesEncodeUtil.encryptReturnBytes(boundTo)).replace(" ", "").substring(0, 24);
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            shadowOf(device).setName(name);
            // The 020106 prefix is the standard flags structure (length 2, type 01, value 06)
            // placed ahead of the manufacturer data.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(DataUtil.hexToByteArray("020106" + data)),
                    -55, SystemClock.elapsedRealtimeNanos());
            // Delivered to every scan callback registered with the LE scanner, so a scan must
            // already be running.
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            // the scanner hands results on in batches, once a second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }

        /** Answers the phone's connection attempt with the patch's services. */
        void acceptConnection() {
            // The app's connect call creates the GATT object; until then there is nothing to
            // attach the services to.
            TestServer.idleUntil(() -> service.getBluetoothGatt(mac) != null);
            gatt = service.getBluetoothGatt(mac);
            BluetoothGattService ecg = Bench.garment();
            // Allows notifications on every ECG characteristic, so the app's notification requests
            // succeed.
            for (BluetoothGattCharacteristic ch : ecg.getCharacteristics()) shadowOf(gatt).allowCharacteristicNotification(ch);
            shadowOf(gatt).addDiscoverableService(ecg);
            shadowOf(gatt).addDiscoverableService(readable(BleConstants.READ_INFO_SER_UUID,
                    BleConstants.READ_HARDINFO_CHAR_UUID, "V3.0".getBytes(), BleConstants.READ_SOFTINFO_CHAR_UUID, "V1.1.0".getBytes(),
                    BleConstants.READ_MODELINFO_CHAR_UUID, "P1".getBytes()));
            shadowOf(gatt).addDiscoverableService(readable(BleConstants.READ_BATTERY_SER_UUID,
                    BleConstants.READ_BATTERY_CHAR_UUID, new byte[] {(byte) battery}));
            // The wrapper forwards four callbacks to the app's; onCharacteristicChanged is not
            // wrapped, because notifyReply calls the app's callback directly.
            phone = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    phone.onConnectionStateChange(g, status, newState);
                }

                @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                    phone.onServicesDiscovered(g, status);
                }

                @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                    phone.onCharacteristicRead(g, ch, status);
                }

                @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                    phone.onCharacteristicWrite(g, ch, status);
                    // Only writes to DEVICE_CHAR_UUID_2 count as commands; they are recorded as
                    // spaced hex so prefixes such as "41 37" match.
                    if (ch.getUuid().equals(BleConstants.DEVICE_CHAR_UUID_2)) received(DataUtil.byteArrayToHex(ch.getValue()));
                }
            });
            // Reporting the connection starts the app's side: state change, service discovery,
            // reads, then commands.
            shadowOf(gatt).notifyConnection(mac);
        }

        /** The first command written to the patch that starts with prefix, or null. */
        String command(String prefix) {
            // Returns the earliest match, so a command sent twice is found in its first form.
            for (String c : commands) {
                if (c.startsWith(prefix)) return c;
            }
            return null;
        }

        private void received(String command) {
            commands.add(command);
            String reply = command.startsWith("43 36 2B") ? "43 36 2B 4F 4B" // user data set
                    : command.startsWith("43 38 2B") ? "43 38 2B 4F 4B"    // heart-rate zones set
                    : command.startsWith("41 37 2B") ? bindReply
                    : command.startsWith("41 3A") ? "41 3A 4F 4B"          // released
                    : command.startsWith("44 32 2B") ? "44 32 2B 4F 4B"    // Wi-Fi name set
                    : command.startsWith("44 34 2B") ? "44 34 2B 4F 4B"    // Wi-Fi password set
                    : command.startsWith("44 33") ? echo("44 33 2B", "44 32") // the Wi-Fi name it holds
                    : command.startsWith("44 35") ? echo("44 35 2B", "44 34") // the Wi-Fi password it holds
                    : command.startsWith("41 31") ? "41 31 2B 0B 53 4E 32 38 30 31 20 56 33 2E 30" // details: "SN2801 V3.0"
                    : null;
            // Posting the reply makes it reach the app only after the write callback has returned;
            // commands with no matching prefix get no reply.
            if (reply != null) new Handler(Looper.getMainLooper()).post(() -> notifyReply(reply));
        }

        /** A query's reply: the value last set by the command with setPrefix, with its length. */
        private String echo(String replyPrefix, String setPrefix) {
            String set = null;
            for (String c : commands) if (c.startsWith(setPrefix)) set = c;
            // substring(8) drops the 8-character "44 32 2B", leaving " 07 48 …", so the reply
            // becomes "44 33 2B 07 48 …"; with nothing set yet, it reports length 00.
            return set == null ? replyPrefix + " 00" : replyPrefix + set.substring(8);
        }

        private void notifyReply(String hex) {
            // The reply characteristic DEVICE_CHAR_UUID_3 lives in the DEVICE_CHAR_UUID_1 service
            // that Bench.garment() supplies.
            BluetoothGattCharacteristic ch = gatt.getService(BleConstants.DEVICE_CHAR_UUID_1).getCharacteristic(BleConstants.DEVICE_CHAR_UUID_3);
            byte[] value = DataUtil.hexToByteArray(hex.replace(" ", ""));
            // The value is set on the characteristic as well as passed in the callback, so the app
            // reads the reply from either one.
            ch.setValue(value);
            phone.onCharacteristicChanged(gatt, ch, value);
        }

        private BluetoothGattService readable(UUID uuid, Object... characteristics) {
            BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Arguments come in UUID and byte[] pairs; an odd count throws
            // ArrayIndexOutOfBoundsException, and each characteristic is read-only.
            for (int i = 0; i < characteristics.length; i += 2) {
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic((UUID) characteristics[i],
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                ch.setValue((byte[]) characteristics[i + 1]);
                s.addCharacteristic(ch);
            }
            return s;
        }
    }
}
