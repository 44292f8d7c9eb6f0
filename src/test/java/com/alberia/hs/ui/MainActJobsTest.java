/*
 * Checks what MainAct does on its own once started. It refreshes the stored user and the average
 * values from the server, and it waits for the location prompt and the permission answer before
 * binding the BLE service. It uploads ECG rows cached offline from a repeating alarm, and its add
 * panel has an item that points the BLE library at another device. Each test signs a user in on
 * the test server, starts MainAct through HealthRig, then drives alarms, dialogs and the simulated
 * radio. Results are checked in the server's records, the local database or the library's static
 * state; tearDown closes the screens and resets the link statics.
 */
package com.alberia.hs.ui;

import static com.alberia.hs.ui.HealthRig.*;
import static com.alberia.hs.ui.data.Bench.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.app.Application;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.robolectric.shadows.ShadowActivity;
import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.entity.EcgEntity;
import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.ui.data.DataETBTestAct;
import com.alberia.hs.ui.data.DataIndexAct;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.utils.DBUtil;
import com.alberia.hs.utils.HealthUtils;
import com.alberia.hs.utils.UserUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 36-38: what MainAct does by itself: the start-up sync, the cached-ECG upload loop, the add panel's test setting. */
@RunWith(RobolectricTestRunner.class)
public class MainActJobsTest {
  /**
   * The controller of the MainAct each test starts; its activity is the source of dialogs, alarms
   * and started intents.
   */
  private ActivityController<MainAct> main;

  @After public void tearDown() {
    close();
  }

  /**
   * Two cholesterol readings of 4.0 and 6.0 average to 5.0, and the single uric acid reading of
   * 300 is its own average. Both values must reach the cache and MPApp.avgEntity.
   */
  @Test public void job36_startUpStoresTheUserAndTheAverages() {
    UserInfoEntity user = user("13912360001", "Server Name", 2, 158f, 49.5f, "1993-03-03");
    HealthViewJobsTest.record(HttpConstants.RECORD_XZ_URL, 2, "cholesterolTotal", 4.0f, "isDiy", 1);
    HealthViewJobsTest.record(HttpConstants.RECORD_XZ_URL, 1, "cholesterolTotal", 6.0f, "isDiy", 1);
    HealthViewJobsTest.record(HttpConstants.RECORD_NS_URL, 1, "uricAcidValue", 300, "isDiy", 1);
    // Before MainAct starts, the stored user still has an empty nickname. Since the server's
    // profile differs, the checks below show that start-up fetched it.
    assertEquals("", UserUtil.getUser().nickname);                  // the copy the login stored
    // Cleared so the 5.0 checked afterwards can only come from start-up.
    MPApp.avgEntity = null;

    main = startMain();
    UserInfoEntity stored = UserUtil.getUser();
    assertEquals("Server Name", stored.nickname);
    assertEquals(158f, stored.height, 0.001f);
    assertEquals(2, stored.gender);
    HealthAvgEntity avg = HealthUtils.getAvgCache();
    assertEquals(5.0f, avg.cholesterolTotal, 0.001f);
    assertEquals(300f, avg.uricAcidValue, 0.001f);
    assertEquals(5.0f, MPApp.avgEntity.cholesterolTotal, 0.001f);
    // The signed-in user's id also becomes the BLE configuration's userid.
    assertEquals(String.valueOf(user.id), BleConstants.bleConfiguration.userid); // BLE set up for this user
  }

  /**
   * Both location providers are off, so MainAct shows the GPS dialog, and its positive button
   * opens the location settings for a result. Unlike startMain, no permissions are granted here,
   * so the permission request stays unanswered until the test answers it.
   */
  @Test public void startUpPromptsForLocationAndSetsUpBluetoothOnlyAfterThePermissionAnswer() {
    TestServer.signIn("13912360002", "secret1");
    Application app = RuntimeEnvironment.getApplication();
    LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // bluetoothOn makes the service bindable. An empty list of bound connections therefore shows
    // MainAct has not bound yet; it does not mean binding failed.
    bluetoothOn();
    main = open(MainAct.class, null);

    MaterialDialog gps = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.gps_label1), gps.getContentView().getText().toString());
    gps.getActionButton(DialogAction.POSITIVE).performClick();
    ShadowActivity.IntentForResult settings = shadowOf(main.get()).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
    assertEquals(111, settings.requestCode);

    ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
    assertEquals(5, asked.requestedPermissions.length);
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());   // no Bluetooth before the answer
    // new int[5] holds five zeros, and zero is PERMISSION_GRANTED, so all five permissions count
    // as granted.
    main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[5]);
    settle();
    // Exactly one binding exists after the answer.
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
  }

  /**
   * MainAct's alarm repeats every 60,000 ms; each fireAlarm runs one tick without waiting that
   * long.
   */
  @Test public void job37_ecgCachedOfflineIsUploadedByTheMinuteLoopOnceOnline() throws Exception {
    TestServer.signIn("13912370001", "secret1");
    main = startMain();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE));
    assertEquals(60_000L, alarms.peekNextScheduledAlarm().getIntervalMs());

    // what DataEcgResultAct keeps when it finds no network
    File ecg = new File(main.get().getFilesDir(), "offline.ecg");
    Files.write(ecg.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
    // A row with a file path, saved to the local database in the form the upload tick reads.
    EcgEntity cached = new EcgEntity();
    cached.time = System.currentTimeMillis() - 3_600_000L;
    cached.timelong = 60;
    cached.ahr = 71;
    cached.maxhr = 101;
    cached.minhr = 52;
    cached.vpb = 2;
    cached.ecgFilePath = ecg.getPath();
    DBUtil.getDbManager().saveOrUpdate(cached);

    ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    android.net.NetworkInfo online = cm.getActiveNetworkInfo();
    // The earlier network info is kept in online so it can be restored below.
    shadowOf(cm).setActiveNetworkInfo(null);                     // still offline: the tick keeps the row
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    settle();
    assertEquals(0, TestServer.get().records("13912370001", "ecg").size());
    assertEquals(1, DBUtil.getDbManager().selector(EcgEntity.class).findAll().size());

    // Putting the saved info back makes the next tick find a network.
    shadowOf(cm).setActiveNetworkInfo(online);                   // back online: the next tick sends it
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    settle();
    JsonArray rows = TestServer.get().records("13912370001", "ecg");
    assertEquals(1, rows.size());
    JsonObject row = rows.get(0).getAsJsonObject();
    assertEquals(71, row.get("ahr").getAsInt());
    // vpb 2 arrives on the server as arhythmiaTimes, and ec must be a URL under the server's files
    // path, so the file was uploaded too.
    assertEquals(2, row.get("arhythmiaTimes").getAsInt());
    String ec = row.get("ec").getAsString();
    assertTrue(ec, ec.startsWith(TestServer.get().baseUrl() + "files/"));
    // findAll may return null for an empty table, so either form counts as the row being removed
    // after the upload.
    assertTrue(DBUtil.getDbManager().selector(EcgEntity.class).findAll() == null
        || DBUtil.getDbManager().selector(EcgEntity.class).findAll().isEmpty());
  }

  /**
   * A meter named ETB04 is connected first so there is a link to drop. The panel's tv_qsz item
   * must then point the library at a device of another name and type 4, drop the link and leave
   * the panel open.
   */
  @Test public void job38_testSettingTargetsAMengiiScaleOnTheEtbChannelAndDropsTheLink() {
    TestServer.signIn("13912380001", "secret1");
    main = startMain();
    main.get().findViewById(R.id.btn_add).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.tv_csj).performClick();
    DataIndexAct index = next(main.get(), DataIndexAct.class);
    index.findViewById(R.id.xuetang_layer).performClick();
    DataETBTestAct test = next(index, DataETBTestAct.class);
    BluetoothDevice meter = advertise("C8:00:00:00:38:01", "ETB04");
    // comeUp waits up to five seconds for the app to open a GATT link, then offers the service
    // with both notify characteristics and reports the device connected.
    comeUp(meter, service(BleConstants.ETB_SERVICE_UUID, BleConstants.ETB_NOTIFY_UUID, BleConstants.BMI_NOTIFY_UUID));
    assertTrue(StatusConstants.BLE_CONNECT);
    // Finishing both screens leaves only MainAct, whose panel the test opens next.
    test.finish();
    index.finish();
    settle();

    main.get().findViewById(R.id.btn_add).performClick();
    Dialog panel = ShadowDialog.getLatestDialog();
    panel.findViewById(R.id.tv_qsz).performClick();
    settle();
    assertTrue(panel.isShowing());
    assertEquals("Mengii", BleMainProxy.BLE_CUR_CONNECT.getLEName());
    assertEquals(4, BleMainProxy.BLE_CUR_CONNECT.type);
    assertFalse(StatusConstants.BLE_CONNECT);                   // the meter's link is dropped

    // This advertiser's name matches the library's new target, so the app links to it.
    BluetoothDevice scale = advertise("C8:00:00:00:38:02", "Mengii");
    BluetoothGatt gatt = comeUp(scale, service(BleConstants.ETB_SERVICE_UUID, BleConstants.ETB_NOTIFY_UUID, BleConstants.BMI_NOTIFY_UUID));
    // The app writes from its own thread, so awaitWrite polls the latest written bytes until their
    // hex begins with this prefix.
    awaitWrite(gatt, "7B 30 31");                                // asked for a strip result, as an ETB meter is
  }
}
