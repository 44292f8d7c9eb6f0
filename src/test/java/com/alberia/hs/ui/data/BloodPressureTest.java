/*
 * Drives the blood-pressure screens end to end under Robolectric, with Bench standing in for the
 * phone's Bluetooth and TestServer for the backend, walking from the measuring hub through the
 * cuff or hand-entry screen to the result and save screens. Each test signs in its own phone
 * number, so the server rows it counts are its own. An EventBus subscriber collects
 * UpdateIndexEvent posts, and the tests wait on that list as the sign that the save screen's
 * upload has finished before they read the server's rows.
 */
package com.alberia.hs.ui.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.entity.UpdateIndexEvent;
import com.ble.api.DataUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 11 and 12: blood pressure from the BLE cuff, and by hand. */
@RunWith(RobolectricTestRunner.class)
public class BloodPressureTest {
    /**
     * Filled by onUpdate; JUnit builds a fresh instance for each test method, so each test sees
     * only its own events.
     */
    private final List<UpdateIndexEvent> updates = new ArrayList<>();
    private Bench ble;

    @Before
    public void setUp() {
        // Bench comes first so the Bluetooth adapter and the BleService binding are in place; its
        // constructor also clears the library's static link flags that an earlier test may have
        // left.
        ble = new Bench();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering before the link shuts down keeps any event posted during teardown out of
        // this instance's list.
        EventBus.getDefault().unregister(this);
        ble.close();
    }

    @Subscribe
    public void onUpdate(UpdateIndexEvent event) {
        updates.add(event);
    }

    @Test
    public void cuffReadingIsShownLiveThenSavedWithSymptomsAndItsBand() {
        String phone = "13909110001";
        TestServer.signIn(phone, "pw110001");
        // fromHub fails the test unless the tapped hub row starts exactly DataXueYaTestAct.
        Activity test = Bench.fromHub(R.id.xueya_layer, DataXueYaTestAct.class);

        String mac = "00:11:22:33:09:01";
        // The cuff only has to be seen by the library's scan; accept then looks up the link the
        // app opened to this address and throws if there is none.
        ble.advertise(mac, "ZK");
        BluetoothGatt cuff = ble.accept(mac, Bench.service(BleConstants.XY_SERVICE_UUID, BleConstants.XY_NOTIFY_UUID));
        // Once the GATT connection is reported, the screen shows its live data area.
        assertEquals(View.VISIBLE, test.findViewById(R.id.data_layer).getVisibility());
        // Polls the latest written bytes for up to 5 s until the app's command to the cuff
        // appears.
        Bench.awaitWrite(cuff, "BE B0 01 B0 CE");

        TextView gauge = test.findViewById(R.id.tv_yali);
        // Each frame is replayed on the notify characteristic and the main looper is then idled,
        // so the gauge shows the pressure carried by the latest frame: 90, then 180.
        cuffSays(cuff, "BEB00100005A4800");
        assertEquals("90", gauge.getText().toString());
        cuffSays(cuff, "BEB0010000B44800");
        assertEquals("180", gauge.getText().toString());
        cuffSays(cuff, "BEB00101825848010A"); // result 130/88, pulse 72
        // The result screen starts only after a delay on the main looper, so the clock moves on
        // 500 ms before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(test).getNextStartedActivity();
        assertEquals(DataXueYaResultAct.class.getName(), next.getComponent().getClassName());

        Activity result = Robolectric.buildActivity(DataXueYaResultAct.class, next).setup().get();
        assertEquals("130", text(result, R.id.tv_shuo));
        assertEquals("88", text(result, R.id.tv_shu));
        // Position 2 is tapped before position 0, yet the saved list has xuezhi_select_1 before
        // xuezhi_select_3, so symptoms are stored in grid order, not tap order.
        tapSymptom(result, 2);
        tapSymptom(result, 0);
        result.findViewById(R.id.input_layer).performClick();
        // The extra text is edited in an activity started for a result; its code and intent are
        // handed back by hand, because separately built Robolectric activities do not pass results
        // to each other.
        Intent edit = shadowOf(result).getNextStartedActivityForResult().intent;
        Activity input = Robolectric.buildActivity(DataEditInputAct.class, edit).setup().get();
        ((EditText) input.findViewById(R.id.et_other)).setText("after coffee");
        input.findViewById(R.id.right_layer).performClick();
        shadowOf(result).receiveResult(edit, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        // The label counts the entered text against its limit: "after coffee" has 12 characters,
        // shown as 12/15.
        assertEquals("12/15", text(result, R.id.tv_other));
        result.findViewById(R.id.tv_save).performClick();

        ActivityController<DataXueYaSaveAct> saveScreen = Robolectric.buildActivity(DataXueYaSaveAct.class, shadowOf(result).getNextStartedActivity()).setup();
        Activity save = saveScreen.get();
        // The save screen uploads in the background; the test waits until the first
        // UpdateIndexEvent arrives before it reads the server.
        TestServer.idleUntil(() -> !updates.isEmpty());
        JsonArray rows = TestServer.get().records(phone, "bloodPressure");
        assertEquals(1, rows.size());
        JsonObject row = rows.get(0).getAsJsonObject();
        assertEquals(130, row.get("systolicPressure").getAsInt());
        assertEquals(88, row.get("diastolicPressure").getAsInt());
        assertEquals("[\"" + result.getString(R.string.xuezhi_select_1) + "\",\"" + result.getString(R.string.xuezhi_select_3) + "\"]",
                row.get("symptom").getAsString());
        assertEquals("after coffee", row.get("symptomExtend").getAsString());
        // 0 marks a cuff reading; the hand-entered reading in the next test saves 1.
        assertEquals(0, row.get("isDiy").getAsInt());
        assertEquals(7, updates.get(0).type);
        // 130 is in the third systolic band [120,140), 88 in the third diastolic band [80,90)
        assertEquals(save.getString(R.string.ya_health_3), text(save, R.id.tv_health));
        saveScreen.recreate(); // turned: the reading stays stored once
        // Recreating posts a second update, yet the server must still hold a single row.
        TestServer.idleUntil(() -> updates.size() > 1);
        assertEquals(1, TestServer.get().records(phone, "bloodPressure").size());
    }

    @Test
    public void handReadingOnlyInsideTheWheelsRangesIsSavedAsOwnEntry() {
        String phone = "13909110002";
        TestServer.signIn(phone, "pw110002");
        Activity test = Bench.fromHub(R.id.xueya_layer, DataXueYaTestAct.class);
        test.findViewById(R.id.right_layer).performClick(); // "手动"
        Intent manual = shadowOf(test).getNextStartedActivity();
        Activity hand = Robolectric.buildActivity(DataXueYaAct.class, manual).setup().get();

        hand.findViewById(R.id.tv_save).performClick(); // nothing picked: refused
        assertEquals(hand.getString(R.string.data_xueya3), toastText());
        assertNull(shadowOf(hand).getNextStartedActivity());

        // Each wheel is opened from its row; pickByDragging drags the latest dialog and confirms
        // it.
        hand.findViewById(R.id.shou_layer).performClick();
        Bench.pickByDragging(-1000); // a thousand rows up, far past the top of the wheel: it stops at 250
        assertEquals("250", text(hand, R.id.tv_shou));
        hand.findViewById(R.id.shu_layer).performClick();
        Bench.pickByDragging(1000); // far past the bottom: it stops at 20
        assertEquals("20", text(hand, R.id.tv_shu));
        hand.findViewById(R.id.shu_layer).performClick();
        Bench.pickByDragging(-5); // 20 -> 25, the wheel opens on the last pick
        assertEquals("25", text(hand, R.id.tv_shu));
        // Position 11 is saved as xuezhi_select_12, one past its index, as with the cuff test's
        // taps.
        tapSymptom(hand, 11);
        hand.findViewById(R.id.tv_save).performClick();

        Activity save = Robolectric.buildActivity(DataXueYaSaveAct.class, shadowOf(hand).getNextStartedActivity()).setup().get();
        TestServer.idleUntil(() -> !updates.isEmpty());
        // Only one row exists for this phone, so the first row is the hand reading.
        JsonObject row = TestServer.get().records(phone, "bloodPressure").get(0).getAsJsonObject();
        assertEquals(250, row.get("systolicPressure").getAsInt());
        assertEquals(25, row.get("diastolicPressure").getAsInt());
        assertEquals("[\"" + hand.getString(R.string.xuezhi_select_12) + "\"]", row.get("symptom").getAsString());
        assertEquals(1, row.get("isDiy").getAsInt());
        // 250 ends the last systolic band, which holds it: severe, its arrow at the scale's right end
        assertEquals(save.getString(R.string.ya_health_6), text(save, R.id.tv_health));
        assertTrue(arrowAt(save.findViewById(R.id.indicator_view)) > 0.9f);
    }

    /** The left edge of the current value's arrow (the dark pointer) on the drawn indicator, as a share of its width. */
    private static float arrowAt(View indicator) {
        // Draws the laid-out indicator into an offscreen bitmap of its own size; a zero width or
        // height would make createBitmap throw.
        Bitmap drawn = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(drawn));
        // Columns are scanned left to right, each from top to bottom, so the first column holding
        // the exact pointer colour gives the arrow's left edge; in a 400-px view a hit at x 380
        // returns 0.95.
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (drawn.getPixel(x, y) == 0xFF424242) return x / (float) drawn.getWidth();
            }
        }
        // No pixel of that colour gives -1, which fails any share check.
        return -1;
    }

    private static void cuffSays(BluetoothGatt cuff, String hex) {
        // Idling after each frame lets the screen finish its main-looper work before the caller
        // asserts.
        Bench.play(cuff, BleConstants.XY_SERVICE_UUID, BleConstants.XY_NOTIFY_UUID, DataUtil.hexToByteArray(hex));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapSymptom(Activity screen, int position) {
        GridView grid = screen.findViewById(R.id.gv_data);
        // Passes the child view at that index, so the grid must already be laid out with its first
        // row at the top.
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
    }

    private static String toastText() {
        // The toast uses the Bluetooth library's own layout, so its text is read from that
        // layout's toast_message view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.jalroto.amsu_lib_ble2.R.id.toast_message)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
