/*
 * Drives four measurement flows end to end under Robolectric, each starting from the main screen's
 * add panel and passing through dataIndex() to the data index screen. The tests then either feed
 * scale or meter notifications over a simulated GATT link, or pick values on wheel pickers. Each
 * test first registers a user with a height and weight, so the BMI and BMR on the save screens
 * derive from those. Results are checked twice: as rows TestServer holds for the user's phone
 * number, and as text on the screen reached after saving. The main field is set by dataIndex(),
 * and close() runs once each test ends.
 */
package com.alberia.hs.ui;

import static com.alberia.hs.ui.HealthRig.*;
import static com.alberia.hs.ui.data.Bench.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.ui.data.DataBmiSaveAct;
import com.alberia.hs.ui.data.DataBmiTestAct;
import com.alberia.hs.ui.data.DataETBResultAct;
import com.alberia.hs.ui.data.DataETBSaveAct;
import com.alberia.hs.ui.data.DataETBTestAct;
import com.alberia.hs.ui.data.DataIndexAct;
import com.alberia.hs.ui.data.DataNiaosuanAct;
import com.alberia.hs.ui.data.DataWeightAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.PickerView;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import android.view.MotionEvent;
import android.os.Looper;
import java.time.Duration;
import com.alberia.hs.ui.main.MainAct;
import com.ble.api.DataUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 13-16: measuring and recording weight, glucose, cholesterol and uric acid, from MainAct's add panel. */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobsTest {
  /**
   * The scale in job13 is advertised with this service and characteristic pair. The same pair goes
   * to service() and to every send(), so notifications reach the characteristic the rig set up.
   */
  private static final UUID SCALE_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  private static final UUID SCALE_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  private ActivityController<MainAct> main;

  @After public void tearDown() {
    close();
  }

  /** MainAct → [+] → 测试 → DataIndexAct. */
  private DataIndexAct dataIndex() {
    // Kept in the field so the controller outlives this helper. Each test calls dataIndex() once,
    // so the field holds that test's main screen.
    main = startMain();
    main.get().findViewById(R.id.btn_add).performClick();
    // The add button opens a dialog, taken here as the latest one. Its tv_csj entry leads to
    // DataIndexAct.
    Dialog panel = ShadowDialog.getLatestDialog();
    panel.findViewById(R.id.tv_csj).performClick();
    return next(main.get(), DataIndexAct.class);
  }

  @Test public void job13_scaleReadingIsSavedAndShowsBmiAndBmr() {
    user("13912130001", "Wei", 1, 175f, 70f, "1990-01-01");
    DataIndexAct index = dataIndex();
    index.findViewById(R.id.weight_layer).performClick();
    DataBmiTestAct test = next(index, DataBmiTestAct.class);

    BluetoothDevice scale = advertise("C8:00:00:00:13:01", "QN-Scale01");
    BluetoothGatt gatt = comeUp(scale, service(SCALE_SERVICE, SCALE_DATA));
    send(gatt, SCALE_SERVICE, SCALE_DATA, DataUtil.hexToByteArray("011C52"));   // 72.50 kg
    // The weight shows on the test screen after the first frame alone, before the fat reading is
    // sent.
    assertEquals("72.5", text(test.findViewById(android.R.id.content), R.id.tv_weight));
    send(gatt, SCALE_SERVICE, SCALE_DATA, DataUtil.hexToByteArray("020300B4")); // item 3: 18.0 %

    // DataBmiSaveAct is expected only after the second frame, so the save screen and the server
    // row both hold weight and fat together.
    DataBmiSaveAct save = next(test, DataBmiSaveAct.class);
    JsonArray rows = TestServer.get().records("13912130001", "weight");
    assertEquals(1, rows.size());
    JsonObject row = rows.get(0).getAsJsonObject();
    assertEquals(72.5, row.get("weight").getAsDouble(), 0.001);
    assertEquals(18.0, row.get("fatMass").getAsDouble(), 0.001);
    View root = save.findViewById(android.R.id.content);
    // 1.75² = 3.0625, and 72.5 / 3.0625 = 23.67, shown to one decimal as 23.7.
    assertEquals("23.7", text(root, R.id.tv_bmi_bmi));     // 72.5 / 1.75²
    assertEquals("18.0", text(root, R.id.tv_bmi_value));
    // Age is read from the stored user because it depends on the 1990 birthday and today's date.
    // BMR = 66 + 13.5·72.5 + 5·175 − 6.8·age = 1919.75 − 6.8·age, rounded to one place by
    // getFloatValue.
    int age = UserUtil.getUser().age;
    assertEquals(String.valueOf(CommonDataUtil.getFloatValue(66f + 72.5f * 13.5f + 175f * 5.0f - age * 6.8f, 1)),
        text(root, R.id.tv_bmi_daixie));
  }

  @Test public void job14_manualWeightOutsideTheRangeIsRefusedAndOneInsideIsSaved() {
    user("13912140001", "Li", 2, 160f, 55f, "1985-06-01");
    DataIndexAct index = dataIndex();
    index.findViewById(R.id.weight_layer).performClick();
    DataBmiTestAct test = next(index, DataBmiTestAct.class);
    clickTopRight(test);
    DataWeightAct form = next(test, DataWeightAct.class);

    // Saving with nothing picked shows the data_weight3 toast and starts no activity.
    form.findViewById(R.id.tv_save).performClick();            // no weight picked yet
    assertEquals(form.getString(R.string.data_weight3), toast());
    assertNull(shadowOf(form).getNextStartedActivity());

    form.findViewById(R.id.weight_layer).performClick();
    // Dragging far past either end shows the wheel stops at its limits: 200.0 at the top and 30.0
    // at the bottom.
    drag(picker(R.id.lv_left), -400);                          // far past the top of the wheel
    confirm();
    assertEquals("200.0", text(form.findViewById(android.R.id.content), R.id.tv_weight));
    form.findViewById(R.id.weight_layer).performClick();
    drag(picker(R.id.lv_left), 400);                           // far past the bottom
    confirm();
    assertEquals("30.0", text(form.findViewById(android.R.id.content), R.id.tv_weight));

    form.findViewById(R.id.weight_layer).performClick();       // opens at 60
    drag(picker(R.id.lv_left), -5);                            // five rows on: 65
    drag(picker(R.id.lv_right), -3);                           // .3
    confirm();
    // The left wheel gives whole kilograms and the right wheel the tenth, so 65 and .3 combine
    // into 65.3.
    form.findViewById(R.id.tv_save).performClick();
    DataBmiSaveAct save = next(form, DataBmiSaveAct.class);

    JsonArray rows = TestServer.get().records("13912140001", "weight");
    assertEquals(1, rows.size());
    assertEquals(65.3, rows.get(0).getAsJsonObject().get("weight").getAsDouble(), 0.001);
    // isDiy is 1 for a value entered by hand, against 0 for the meter reading in job15.
    assertEquals(1, rows.get(0).getAsJsonObject().get("isDiy").getAsInt());
    assertEquals("65.3", text(save.findViewById(android.R.id.content), R.id.tv_bmi_weight));
    assertEquals("25.5", text(save.findViewById(android.R.id.content), R.id.tv_bmi_bmi)); // 65.3 / 1.6²
  }

  @Test public void job15_etbGlucoseStripResultIsSaved() {
    user("13912150001", "Zhao", 1, 170f, 65f, "1980-03-03");
    DataIndexAct index = dataIndex();
    index.findViewById(R.id.xuetang_layer).performClick();
    DataETBTestAct test = next(index, DataETBTestAct.class);

    BluetoothDevice meter = advertise("C8:00:00:00:15:01", "ETB04");
    BluetoothGatt gatt = comeUp(meter, service(BleConstants.ETB_SERVICE_UUID, BleConstants.ETB_NOTIFY_UUID,
        BleConstants.BMI_NOTIFY_UUID));
    // The test waits for the app's write before replying with the result frame, so the reply
    // follows the request.
    awaitWrite(gatt, "7B 30 31");                                 // the meter is asked for its result
    send(gatt, BleConstants.ETB_SERVICE_UUID, BleConstants.ETB_NOTIFY_UUID, "{03G099.0#00}".getBytes());
    DataETBResultAct result = next(test, DataETBResultAct.class);
    // 99 mg/dL divided by 18 gives the 5.5 mmol/L shown.
    assertEquals("5.5", text(result.findViewById(android.R.id.content), R.id.tv_value)); // 99 mg/dL

    // Saving needs a time slot. Without one, the data_tang5 toast shows and nothing starts.
    result.findViewById(R.id.tv_save).performClick();                // no time slot yet: refused
    assertEquals(result.getString(R.string.data_tang5), toast());
    assertNull(shadowOf(result).getNextStartedActivity());
    result.findViewById(R.id.et_time).performClick();
    confirm();                                                     // 凌晨 first, then changed to
    result.findViewById(R.id.et_time).performClick();
    drag(picker(R.id.lv_left), -1);                               // 空腹 (before breakfast)
    confirm();
    result.findViewById(R.id.tv_save).performClick();
    DataETBSaveAct save = next(result, DataETBSaveAct.class);

    JsonArray rows = TestServer.get().records("13912150001", "glucose");
    assertEquals(1, rows.size());
    // The chosen slot decides which field the value lands in: 空腹 fills breakfastGlyxBf, and
    // beforeDownGlyx stays absent.
    assertEquals(5.5, rows.get(0).getAsJsonObject().get("breakfastGlyxBf").getAsDouble(), 0.001);
    assertFalse(rows.get(0).getAsJsonObject().has("beforeDownGlyx"));
    assertEquals(0, rows.get(0).getAsJsonObject().get("isDiy").getAsInt());
    assertEquals("5.5", text(save.findViewById(R.id.cardview), R.id.tv_value));
    assertEquals(save.getString(R.string.tang_health_2), text(save.findViewById(android.R.id.content), R.id.tv_health)); // its band: normal
  }

  @Test public void job16_manualUricAcidValueIsSaved() {
    user("13912160001", "Sun", 1, 180f, 80f, "1975-09-09");
    DataIndexAct index = dataIndex();
    index.findViewById(R.id.niaosuan_layer).performClick();
    // The uric acid entry opens the same DataETBTestAct as glucose. Its top-right button leads to
    // the manual form, DataNiaosuanAct.
    DataETBTestAct test = next(index, DataETBTestAct.class);
    clickTopRight(test);
    DataNiaosuanAct form = next(test, DataNiaosuanAct.class);

    form.findViewById(R.id.tv_save).performClick();               // no value picked yet
    assertEquals(form.getString(R.string.data_niaosuan3), toast());
    form.findViewById(R.id.niao_layer).performClick();            // opens at 250
    // Dragging by −2 moves two rows on from 250, giving 252.
    drag(picker(R.id.lv_data), -2);
    confirm();
    form.findViewById(R.id.tv_save).performClick();
    DataETBSaveAct save = next(form, DataETBSaveAct.class);

    // Rows are looked up by phone number and record type. Because each test uses its own phone,
    // rows from other tests never mix in.
    JsonArray rows = TestServer.get().records("13912160001", "uricAcid");
    assertEquals(1, rows.size());
    assertEquals(252, rows.get(0).getAsJsonObject().get("uricAcidValue").getAsInt());
    assertEquals(1, rows.get(0).getAsJsonObject().get("isDiy").getAsInt());
    assertEquals("252", text(save.findViewById(R.id.cardview), R.id.tv_value));
  }
}
