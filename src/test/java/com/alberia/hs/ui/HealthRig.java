package com.alberia.hs.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.view.MotionEvent;
import com.alberia.hs.view.PickerView;
import org.robolectric.shadows.ShadowDialog;
import android.widget.Toast;
import org.robolectric.shadows.ShadowToast;
import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.data.Bench;
import com.alberia.hs.ui.main.MainAct;
import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the health tests share: a signed-in user with a profile on the stand-in server, MainAct started
 * as LaunchAct starts it (permissions granted, the BLE service bound as the OS binds it), and the
 * radio side of the devices, played through the platform's scanner and GATT callbacks.
 */
final class HealthRig {
  static BleService bleService;
  /** The screens a test started, newest last. */
  private static final List<ActivityController<?>> screens = new ArrayList<>();

  /** Registers and logs in, then sets the profile on the server through the app's client. */
  static UserInfoEntity user(String phone, String nickname, int gender, float height, float weight, String birthday) {
    UserInfoEntity user = TestServer.signIn(phone, "secret1");
    String body = TestServer.call(cb -> OkHttpManager.getInstance().putByAsyn(HttpConstants.BASE_USER_URL
        + HttpConstants.BASE_PREFIX + "user", TestServer.params("nickname", nickname, "gender", gender,
        "height", height, "weight", weight, "birthday", birthday), cb));
    if (!body.contains("\"ret\":200")) throw new AssertionError(body);
    return user;
  }

  /** Posts one record through the app's client, as the save screens post it. */
  static void post(String url, Object... params) {
    String body = TestServer.call(cb -> OkHttpManager.getInstance().postByAsyn(url, TestServer.params(params), cb));
    if (!body.contains("\"ret\":20")) throw new AssertionError(body);
  }

  /** A GET of the app's client; returns the reply's ret. */
  static int ret(String url, Object... params) throws Exception {
    return new JSONObject(TestServer.call(cb -> OkHttpManager.getInstance().getByAsyn(url, TestServer.params(params), cb))).getInt("ret");
  }

  /** Bluetooth on, the app's permissions granted, BleService bindable; MainAct started and its requests answered. */
  static ActivityController<MainAct> startMain() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    bluetoothOn();
    return open(MainAct.class, null);
  }

  /**
   * Closes what the test opened: its screens, newest first (MainAct's closing unbinds the library), and
   * leaves the library's link state as a fresh start of the app has it, for the tests after it.
   */
  static void close() {
    for (int i = screens.size() - 1; i >= 0; i--) {
      if (!screens.get(i).get().isDestroyed()) screens.get(i).pause().stop().destroy();
    }
    screens.clear();
    StatusConstants.BLE_CONNECT = false;
    StatusConstants.BLE_CONNECT_ING = false;
    StatusConstants.CUR_DEVICE_MAC = "";
    BleMainProxy.BLE_CUR_CONNECT = null;
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void bluetoothOn() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    bleService = Robolectric.setupService(BleService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), bleService.onBind(null));
  }

  /** Lets HTTP answers arrive and the main looper run until the app is quiet for a moment. */
  static void settle() {
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() - quietSince < 300) {
      if (!shadowOf(Looper.getMainLooper()).isIdle()) quietSince = System.currentTimeMillis();
      TestServer.idleUntil(() -> true);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Starts the activity the screen asked for, with its intent. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> T next(Activity from, Class<T> expected) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
      throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
    }
    return open(expected, intent).get();
  }

  /** Starts the screen with this intent and lets its requests be answered. */
  static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
    ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
    screens.add(screen);
    settle();
    return screen;
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** The text of the last toast (the app's toasts carry their own view). */
  static String toast() {
    Toast toast = ShadowToast.getLatestToast();
    return toast == null ? null : text(toast.getView(), R.id.toast_message);
  }

  /** Clicks the right title of the screen's top bar. */
  static void clickTopRight(Activity act) {
    act.findViewById(R.id.right_layer).performClick();
  }

  // ---- the wheels of the pick dialogs ----

  static PickerView picker(int id) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the dialog is laid out
    return ShadowDialog.getLatestDialog().findViewById(id);
  }

  static void confirm() {
    ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
  }

  /** Drags the wheel by rows (negative: upwards, to later rows). */
  static void drag(PickerView wheel, int rows) {
    float row = wheel.getHeight() / 5f;
    float y = wheel.getHeight() / 2f;
    wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
    for (int i = 0; i < Math.abs(rows); i++) {
      y += Math.signum(rows) * row;
      wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
    }
    wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
  }

  // ---- the radio ----

  /** An advertiser with this name, heard by every scan the platform runs (flags + complete local name). */
  static BluetoothDevice advertise(String mac, String name) {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    shadowOf(device).setName(name);
    byte[] n = name.getBytes(StandardCharsets.US_ASCII);
    byte[] record = new byte[3 + 2 + n.length];
    record[0] = 2;
    record[1] = 1;
    record[2] = 6;
    record[3] = (byte) (n.length + 1);
    record[4] = 9;
    System.arraycopy(n, 0, record, 5, n.length);
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -55, System.nanoTime());
    for (ScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
      cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
    // the library's scanner hands results on in 1 s batches
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    return device;
  }

  /** The link the app opened to the device: its services become discoverable and the device comes up. */
  static BluetoothGatt comeUp(BluetoothDevice device, BluetoothGattService service) {
    List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
    long end = System.currentTimeMillis() + 5000;
    while (gatts.isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      gatts = shadowOf(device).getBluetoothGatts();
    }
    if (gatts.isEmpty()) throw new AssertionError("the app opened no link to " + device.getName());
    BluetoothGatt gatt = gatts.get(gatts.size() - 1);
    shadowOf(gatt).addDiscoverableService(service);
    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) shadowOf(gatt).allowCharacteristicNotification(ch);
    shadowOf(gatt).notifyConnection(device.getAddress());
    settle();
    return gatt;
  }

  /** The device sends value (a notification) on the characteristic. */
  static void send(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) {
    Bench.play(gatt, service, characteristic, value);
    settle();
  }

  /** Waits until the app, from its own thread, has written a command starting with hex. */
  static void awaitWrite(BluetoothGatt gatt, String hex) {
    long end = System.currentTimeMillis() + 5000;
    while (!DataUtil.byteArrayToHex(shadowOf(gatt).getLatestWrittenBytes()).startsWith(hex)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("device got no " + hex);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
  }

  // ---- what a chart shows ----

  /** The centres of the blobs of this colour the view draws, left to right (x, y in px). */
  static List<float[]> points(View chart, int color) {
    if (chart.getWidth() == 0) {
      chart.measure(View.MeasureSpec.makeMeasureSpec(930, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
      chart.layout(0, 0, 930, 300);
    }
    Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
    chart.draw(new Canvas(bitmap));
    List<float[]> points = new ArrayList<>();
    float sumX = 0, sumY = 0;
    int n = 0;
    for (int x = 0; x <= bitmap.getWidth(); x++) {
      boolean hit = false;
      for (int y = 0; x < bitmap.getWidth() && y < bitmap.getHeight(); y++) {
        if ((bitmap.getPixel(x, y) & 0xFFFFFF) == (color & 0xFFFFFF)) {
          sumX += x;
          sumY += y;
          n++;
          hit = true;
        }
      }
      if (!hit && n > 0) {
        points.add(new float[] {sumX / n, sumY / n});
        sumX = sumY = n = 0;
      }
    }
    return points;
  }

  private HealthRig() {}
}
