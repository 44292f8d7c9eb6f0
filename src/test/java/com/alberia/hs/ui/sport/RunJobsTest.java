/*
 * Runs the sport screens as a user would, each built by Robolectric from the intent the previous
 * screen started: ready screen, countdown, run, live ECG, save and report, plus settings and
 * history. Every opened activity is kept with its ActivityController, so tests can drive pause,
 * stop and restart in the platform's order, and tearDown can finish and destroy whatever is left.
 * Bench answers connectDevice with a GATT link and then feeds the heart-rate and ECG packets built
 * here, while GPS fixes go through the shadow LocationManager. Records are seeded and read through
 * TestServer, and private timing fields of RunAct, MapFrag and SportDataManager are set by
 * reflection.
 */
package com.alberia.hs.ui.sport;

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
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.ui.data.Bench;
import com.alberia.hs.TestServer;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.SportData;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.login.SelectAct;
import com.alberia.hs.view.PickerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The running jobs through their screens as the app joins them (RunReadyAct is where MainAct's add
 * panel leads), against the stand-in server, with the BLE patch played through the platform's GATT
 * callback and GPS fixes given to the platform's LocationManager.
 * The run screen counts seconds on a real one-second timer; where a job needs minutes to pass, the
 * test moves that clock on (forwardRunClock) instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest {
    /**
     * Each screen the test opened, with the controller that drives its lifecycle; close and next
     * remove entries so that no screen is destroyed twice.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private Application app;
    /**
     * Created only by tests that use the patch, and null otherwise, which tearDown checks.
     */
    private Bench ble;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Location permission is granted up front so the run and map screens can ask for fixes
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Static state left by an earlier test would carry over, so each test starts with no
        // current run and in outdoor mode.
        MPApp.curSportData = null;
        Constants.SPORT_IS_OURDOOR = true;
        Bench.resetLink(); // a fresh start's link state (RunReadyAct, for one, sets CONNECT_IN_DB)
    }

    @After
    public void tearDown() {
        // finished first: RunAct's one-second timer thread goes on posting to the main looper until its screen finishes
        for (Activity a : new ArrayList<>(controllers.keySet())) {
            a.finish();
            close(a);
        }
        if (ble != null) ble.close();
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(null);    // a run left unstopped keeps both
        BleServiceProxy.getInstance().stopRecording();
        Bench.resetLink();
    }

    /** Job 24: the settings are stored, and the next run uses them (voice, base heart rate, alert, map type). */
    @Test
    public void runSettingsAreStoredAndUsedByTheRun() throws Exception {
        // signIn returns the account, whose age sets the default base rate; for age 30 that is
        // (220 - 30) x 0.6 = 114.
        int age = TestServer.signIn("13924000011", "pw123456").age;
        int byAge = (int) ((220 - age) * 0.6);
        RunReadyAct ready = open(new Intent(app, RunReadyAct.class));
        ready.findViewById(R.id.runSetIb).performClick();
        RunSetAct set = next(ready, RunSetAct.class);

        set.findViewById(R.id.runSetHintOpenS).performClick();                       // voice on
        assertEquals(View.VISIBLE, set.findViewById(R.id.sound_layer).getVisibility());

        set.findViewById(R.id.time_layer).performClick();                            // heart-rate alerts
        // The heart-rate alerts and the map type are chosen on screens started for a result, and
        // returnResult carries each choice back to RunSetAct.
        HeartTipsAct tips = nextForResult(set, HeartTipsAct.class);
        tips.findViewById(R.id.sw_item_2).performClick();                            // high heart rate
        // Back finishes the tips screen with its result set.
        tips.onBackPressed();
        returnResult(set, tips);
        assertEquals("高心率提醒", rightText(set, R.id.time_layer));

        set.findViewById(R.id.map_layer).performClick();                             // map type
        SelectAct select = nextForResult(set, SelectAct.class);
        ListView choices = select.findViewById(R.id.list_view);
        choices.performItemClick(choices.getChildAt(1), 1, 1);                       // satellite
        returnResult(set, select);
        assertEquals("卫星地图", rightText(set, R.id.map_layer));

        assertEquals(String.valueOf(byAge), rightText(set, R.id.heart_layer));       // 0.6 x (220 - age)
        set.findViewById(R.id.heart_layer).performClick();
        BaseHRAct base = next(set, BaseHRAct.class);
        base.findViewById(R.id.customHrv).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((PickerView) picker.findViewById(R.id.lv_data)).setSelected(0);             // the lowest: 10 below
        picker.findViewById(R.id.tv_confirm).performClick();
        // The lowest picker entry is 10 below the age value, so 114 gives 104.
        String baseRate = String.valueOf(byAge - 10);
        assertEquals(baseRate, ((TextView) base.findViewById(R.id.baseHrvTv)).getText().toString());
        // The base-rate screen returns no result; RunSetAct reads the stored value again when it
        // resumes, so pausing and resuming it shows the new base.
        base.finish();
        controllers.get(set).pause().resume();
        assertEquals(baseRate, rightText(set, R.id.heart_layer));
        set.finish();

        // the run: with a base rate stored, start goes straight to the countdown, which speaks
        ready.findViewById(R.id.runStartFL).performClick();
        RunTimeCountdownActivity countdown = next(ready, RunTimeCountdownActivity.class);
        // Five seconds of looper time carry the countdown through its steps; each spoken step is
        // recorded as tones by ShadowToneGenerator.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(3, 2, 1, 78 % 16), toneTypes());                       // 3, 2, 1, go
        RunAct run = next(countdown, RunAct.class);

        // The map is then drawn into a bitmap so that its background pixel, which follows the
        // stored map type, can be read.
        run.findViewById(R.id.iv_shanghua).performClick();                           // show the map
        shadowOf(Looper.getMainLooper()).idle();
        View map = run.findViewById(R.id.gaodeMap);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        assertEquals(0xFF2E3B2E, bitmap.getPixel(1, 1));                             // the satellite background
        run.findViewById(R.id.tv_hr).performClick();                                 // back to the heart-rate view

        // The Bench must exist before connect, which accepts the link through it.
        ble = new Bench();
        BluetoothGatt patch = connect("00:11:22:33:44:11", "AMSU_P11", 1);
        forwardRunClock(run, 59);                                                    // the minute's voice slot opens
        // Earlier tones are cleared so the list holds only what the alert plays.
        ShadowToneGenerator.reset();
        // For age 30 the base is 104, so base + 20 = 124 and byAge + 20 = 134; 114 + 13 = 127 lies
        // between them, and the high-rate state must still show.
        int hr = byAge + 13;                                                         // over base + 20, under byAge + 20
        play(patch, BleConstants.DEVICE_CHAR_UUID_6, synthesized(hr, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(String.valueOf(hr), text(run, R.id.tv_show_hr));
        assertEquals("心率过高，请减速", text(run, R.id.tv_show_hr_state));
        List<Integer> alert = toneTypes();                                           // "heart rate" ... "too high"
        assertEquals(List.of(82 % 16, 68 % 16), alert.subList(0, 2));
        assertEquals(69 % 16, (int) alert.get(alert.size() - 1));
    }

    /**
     * Job 25: countdown, a GPS run over 1 km (a GPS jump left out) with the patch's heart rate and ECG, a voice
     * report at the km, the live ECG screen, stop by holding the ring, heart-rate recovery, save (ECG file, then the
     * run) and the report.
     */
    @Test
    public void outdoorRunIsRecordedSavedAndReported() throws Exception {
        String phone = "13924000012";
        TestServer.signIn(phone, "pw123456");
        ble = new Bench();
        BluetoothGatt patch = connect("00:11:22:33:44:12", "AMSU_P12", 1);
        // The base rate is stored before the ready screen opens, so start goes straight to the
        // countdown.
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 140);

        RunReadyAct ready = open(new Intent(app, RunReadyAct.class));
        ready.findViewById(R.id.runStartFL).performClick();
        RunTimeCountdownActivity countdown = next(ready, RunTimeCountdownActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(), toneTypes());                                       // voice is off by default
        RunAct run = next(countdown, RunAct.class);
        run.findViewById(R.id.sound_layer).performClick();                           // voice on
        // The counter is moved to six minutes so that the saved time comes out at least 360 s.
        forwardRunClock(run, 359);                                                   // six minutes in

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        int samples = 0;
        // Latitude steps of 0.002698 degrees are about 300 m each (one degree is about 111.2 km),
        // so five fixes make four legs and 1.2 km.
        for (int i = 0; i < 5; i++) {                                                // 4 x 300 m north, a minute each
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // Moving the last fix's time back 60 s makes each 300 m leg appear to take a minute,
            // with no waiting.
            if (i > 0) forwardGpsClock(run, 60);                                     // a minute after the last fix
            fix(locations, 31.2 + i * 0.0026980, 121.5);
            // 0.0063 degrees of longitude at 31.2 degrees north is about 600 m, arriving a second
            // after the last fix; the saved track later holds only the five regular fixes.
            if (i == 2) {                                                            // a GPS jump 600 m east a second later
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
                Thread.sleep(1000);
                fix(locations, 31.2 + i * 0.0026980, 121.5063);
            }
            // Each round plays a heart rate of 130 + i and then 15 ECG packets of 10 samples, so
            // samples grows by 150 per round, to 750.
            play(patch, BleConstants.DEVICE_CHAR_UUID_6, synthesized(130 + i, 0));
            for (int p = 0; p < 15; p++, samples += 10) play(patch, BleConstants.DEVICE_CHAR_UUID_4, ecgPacket(samples));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1100);                                                      // the pace needs whole seconds
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("1.2", text(run, R.id.tv_dis));
        // The last heart rate played in the loop was 130 + 4.
        assertEquals("134", text(run, R.id.tv_show_hr));
        // A pace was worked out, so the speed field is neither empty nor zero.
        assertFalse(text(run, R.id.tv_speed).isEmpty() || text(run, R.id.tv_speed).equals("00'00''"));
        List<Integer> voice = toneTypes();                                           // at 1 km: "you have run 1 km ..."
        assertEquals(List.of(82 % 16, 74 % 16, 1), voice.subList(0, 3));

        run.findViewById(R.id.right_layer).performClick();                           // live ECG (device connected)
        controllers.get(run).pause();                                                // screens in Android's order
        RunEcgAct ecg = next(run, RunEcgAct.class);
        controllers.get(run).stop();
        // One row per finished kilometre, and only the first kilometre is done.
        assertEquals(1, ((ListView) ecg.findViewById(R.id.lv_data)).getAdapter().getCount());  // the first km
        play(patch, BleConstants.DEVICE_CHAR_UUID_6, synthesized(136, 0));
        assertEquals("136", text(ecg, R.id.tv_hr));
        ecg.finish();                                                                // back: the top pauses,
        controllers.get(ecg).pause();
        controllers.get(run).restart().resume();                                     // the run comes back,
        controllers.remove(ecg).stop().destroy();                                    // then the top goes
        // Another 150 samples arrive after the ECG screen closes, bringing samples to 900.
        for (int p = 0; p < 15; p++, samples += 10) play(patch, BleConstants.DEVICE_CHAR_UUID_4, ecgPacket(samples));

        run.findViewById(R.id.runStartFL).performClick();                            // stop: hold the ring
        View ring = ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut2);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent: the ring counts while it is held, and 1.5 s of looper time let
        // it go round and start the save screen.
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        RunSaveAct save = next(run, RunSaveAct.class);
        assertEquals("1.2", text(save, R.id.tv_dis));
        // Heart rates that arrive on the save screen are kept, in order, as the recovery series.
        for (int hr : new int[]{150, 140, 128}) play(patch, BleConstants.DEVICE_CHAR_UUID_6, synthesized(hr, 0));

        save.findViewById(R.id.tv_save).performClick();
        // Saving uploads before it starts the report, so the test waits for the started intent
        // rather than for a fixed time.
        TestServer.idleUntil(() -> shadowOf(save).peekNextStartedActivity() != null);
        RunReportAct report = next(save, RunReportAct.class);
        ViewGroup paceRows = report.findViewById(R.id.pace_layer);
        TestServer.idleUntil(() -> paceRows.getChildCount() > 0);

        JsonArray runs = TestServer.get().records(phone, "sport");
        assertEquals(1, runs.size());
        JsonObject saved = runs.get(0).getAsJsonObject();
        assertEquals(1200, saved.get("distance").getAsFloat(), 1);
        assertTrue(saved.get("time").getAsInt() >= 360);
        assertEquals(2, saved.get("sportType").getAsInt());
        // The five loop rates plus 136 from the ECG screen; the recovery rates are kept
        // separately.
        assertEquals("[130,131,132,133,134,136]", saved.get("hr").getAsString());
        // The average of 130 to 134 and 136 is 796 / 6 = 132.67, stored as 132.
        assertEquals(132, saved.get("ahr").getAsInt());
        assertEquals(134 + 2, saved.get("maxhr").getAsInt());
        assertEquals("[150,140,128]", saved.get("hrrecoveryarr").getAsString());
        // Five fixes are stored, and the jump is not among them.
        assertEquals(5, new JsonParser().parse(saved.get("latitudeLongitude").getAsString()).getAsJsonArray().size());
        JsonArray km = new JsonParser().parse(saved.get("ecabnormalkm").getAsString()).getAsJsonArray();
        assertEquals(2, km.size());                                                  // 1 km, then the last 200 m
        assertEquals("1000", km.get(0).getAsJsonArray().get(0).getAsString());
        // 900 samples give 1800 here, and the file is 8 + 1800 = 1808 bytes: two bytes per sample
        // plus 8 more.
        assertEquals(String.valueOf(2 * samples), km.get(1).getAsJsonArray().get(6).getAsString()); // all ECG analysed
        try (InputStream in = new URL(saved.get("ec").getAsString()).openStream()) { // the recorded ECG file
            assertEquals(8 + 2 * samples, in.readAllBytes().length);
        }

        // The report is opened with the saved record's id as a string extra.
        assertEquals(String.valueOf(saved.get("id").getAsInt()), report.getIntent().getStringExtra("id"));
        assertEquals("1.2", text(report, R.id.tv_dis));
        assertEquals("132", text(report, R.id.tv_hr));
        assertEquals(2, paceRows.getChildCount());
    }

    /**
     * Runs that are not kept: an indoor run takes its distance from the patch's steps; stopped under 3 minutes it
     * can only go on or be dropped; over 3 minutes the save screen shows the indoor picture and can delete it.
     */
    @Test
    public void indoorRunsUnderThreeMinutesOrDeletedAreNotSent() throws Exception {
        String phone = "13924000013";
        TestServer.signIn(phone, "pw123456");
        ble = new Bench();
        BluetoothGatt patch = connect("00:11:22:33:44:13", "AMSU_P13", 1);
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 140);

        RunReadyAct ready = open(new Intent(app, RunReadyAct.class));
        // tab2 selects indoor, the skip button ends the countdown at once, and the indoor run
        // screen has no map view.
        ready.findViewById(R.id.tab2).performClick();                                // indoor
        ready.findViewById(R.id.runStartFL).performClick();
        RunTimeCountdownActivity countdown = next(ready, RunTimeCountdownActivity.class);
        countdown.findViewById(R.id.tv_skip).performClick();
        RunAct run = next(countdown, RunAct.class);
        assertNull(run.findViewById(R.id.gaodeMap));

        // This first count only sets the counter's starting point, so distance counts from 100
        // steps.
        play(patch, BleConstants.DEVICE_CHAR_UUID_6, synthesized(120, 100));         // the step counter's start
        Thread.sleep(1100);
        // Ten steps at 0.5 x 165 cm = 0.825 m each make 8.25 m, which still shows as 0.0 km.
        play(patch, BleConstants.DEVICE_CHAR_UUID_6, synthesized(121, 110));         // 10 steps x 0.5 x 165 cm
        assertEquals("0.0", text(run, R.id.tv_dis));
        for (int i = 1; i <= 2; i++) {
            Thread.sleep(1100);
            // Counts of 1310 and 2510, each more than a second apart, give 2410 steps in total, or
            // 1988.25 m, shown as 2.0.
            play(patch, BleConstants.DEVICE_CHAR_UUID_6, synthesized(122, 110 + 1200 * i));
        }
        assertEquals("2.0", text(run, R.id.tv_dis));                                // 10 + 2 x 1200 steps of 0.825 m
        assertEquals(Arrays.asList(727, 6, 6), sportData(run).speedDatas);           // each pace from its own update's speed

        // The stop helper holds the ring; under 180 s the run asks whether to go on instead of
        // saving.
        stop(run);                                                                   // under 3 minutes
        MaterialDialog tooShort = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(tooShort.getContentView().getText().toString().contains("不足3分钟"));
        tooShort.getActionButton(DialogAction.NEGATIVE).performClick();              // go on
        assertFalse(run.isFinishing());
        String before = text(run, R.id.tv_time);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        // After going on, the one-second timer runs again, so the shown time changes.
        assertFalse(before.equals(text(run, R.id.tv_time)));                        // the clock runs again
        stop(run);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(run.isFinishing());
        assertNull(shadowOf(run).getNextStartedActivity());
        assertNull(MPApp.curSportData);

        RunReadyAct again = open(new Intent(app, RunReadyAct.class));                // indoor again, over 3 minutes
        again.findViewById(R.id.tab2).performClick();
        again.findViewById(R.id.runStartFL).performClick();
        RunTimeCountdownActivity skip = next(again, RunTimeCountdownActivity.class);
        skip.findViewById(R.id.tv_skip).performClick();
        RunAct longer = next(skip, RunAct.class);
        // 200 s is over the three-minute limit, so stopping leads to the save screen.
        forwardRunClock(longer, 200);
        stop(longer);
        RunSaveAct save = next(longer, RunSaveAct.class);
        // An indoor save shows the picture in place of the fragment area.
        assertEquals(View.VISIBLE, save.findViewById(R.id.iv_indoor).getVisibility());
        assertEquals(View.GONE, save.findViewById(R.id.fragments).getVisibility());
        save.findViewById(R.id.topbar).findViewById(R.id.left_layer).performClick(); // delete
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(save.isFinishing());
        assertNull(MPApp.curSportData);
        // Deleting also empties the cached run in shared preferences and sends nothing to the
        // server.
        assertEquals("", SharedPreferencesUtil.getStringValueFromSP(Constants.SPORT_CACHE_KEY));
        assertEquals(0, TestServer.get().records(phone, "sport").size());
    }

    /**
     * Job 26: the history groups runs by month; a run's report, editing how it felt, replaying its ECG;
     * a long press deletes it.
     */
    @Test
    public void historyReportFeelingEcgReplayAndDelete() throws Exception {
        String phone = "13924000014";
        TestServer.signIn(phone, "pw123456");
        // 450 ECG samples with a spike every 150, shared by all three runs.
        String ec = uploadEcg(3 * 150);
        // Two per-kilometre rows of seven fields each; the report turns them into two pace rows
        // and the replay into two list rows.
        String km = "[[\"1000\",\"330\",\"150\",\"120\",\"138\",\"0\",\"600\"],[\"1500.0\",\"340\",\"148\",\"130\",\"140\",\"1\",\"900\"]]";
        // Each run is timed at 07:00 local time on its day; 1500 m in 500 s shows as 00:08:20, and
        // an aae of 333 as 5'33''.
        int nov = addRun(2026, 11, 3, 1500, 500, 333, 139, km, ec);
        int dec1 = addRun(2026, 12, 5, 3000, 1000, 333, 141, km, ec);
        int dec2 = addRun(2026, 12, 10, 5000, 1500, 300, 150, km, ec);

        RunHistoryAct history = open(new Intent(app, RunHistoryAct.class));
        ExpandableListView list = history.findViewById(R.id.mExpandableListView);
        // Waits until both month groups have arrived, then lets the rows lay out.
        TestServer.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Each visible row, headers and runs alike, is flattened to its texts, newest month first.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        assertEquals(List.of("2026年12月", "2026-12-10 周四 5.00公里 00:25:00 5'00'' 150次/分",
                "2026-12-05 周六 3.00公里 00:16:40 5'33'' 141次/分", "2026年11月",
                "2026-11-03 周二 1.50公里 00:08:20 5'33'' 139次/分"), rows);

        // Index 2 is the second December row, because the month header takes index 0.
        list.performItemClick(list.getChildAt(2), 2, 0);                             // the run of 5 December
        RunReportAct report = nextForResult(history, RunReportAct.class);
        assertEquals(String.valueOf(dec1), report.getIntent().getStringExtra("id"));
        ViewGroup paceRows = report.findViewById(R.id.pace_layer);
        TestServer.idleUntil(() -> paceRows.getChildCount() > 0);
        assertEquals("3.0", text(report, R.id.tv_dis));
        assertEquals(2, paceRows.getChildCount());

        report.findViewById(R.id.tv_feel_edit).performClick();                       // how it felt
        HistoryEditActivity edit = nextForResult(report, HistoryEditActivity.class);
        // Choosing very bad reveals the body-part choices, which are laid out before they are
        // tapped.
        edit.findViewById(R.id.iv_very_bad).performClick();                          // shows the body parts
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.tv_breath).performClick();
        edit.findViewById(R.id.tv_knee).performClick();
        ((TextView) edit.findViewById(R.id.et_feedback)).setText("膝盖有点疼");
        edit.findViewById(R.id.tv_save).performClick();
        TestServer.idleUntil(edit::isFinishing);
        returnResult(report, edit);
        assertEquals("膝盖有点疼", text(report, R.id.tv_remark));
        assertTrue(text(report, R.id.tv_feel_reason), text(report, R.id.tv_feel_reason).endsWith("呼吸,膝盖)"));
        JsonObject edited = byId(TestServer.get().records(phone, "sport"), dec1);
        // Very bad is stored as 0, and breath and knee as reasons 1 and 3.
        assertEquals(0, edited.get("userStatus").getAsInt());
        assertEquals("[\"1\",\"3\"]", edited.get("userStatusReason").getAsString());
        assertEquals("膝盖有点疼", edited.get("userStatusRecord").getAsString());

        report.findViewById(R.id.tv_ecg_record).performClick();                      // replay its ECG
        RunEcgRecordAct replay = next(report, RunEcgRecordAct.class);
        // One row for each entry in the seeded km data.
        assertEquals(2, ((ListView) replay.findViewById(R.id.lv_data)).getAdapter().getCount());
        TestServer.idleUntil(() -> text(replay, R.id.tv_ecg_protime).contains("/"));
        // The replay's time must end in 0'3 for the 450 seeded samples.
        assertTrue(text(replay, R.id.tv_ecg_protime), text(replay, R.id.tv_ecg_protime).endsWith("/0'3"));
        replay.finish();
        report.finish();

        View novRow = list.getChildAt(4);                                            // hold the November run
        int[] at = new int[2];
        novRow.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // A held touch inside the November row, which sits at index 4 below its header; after the
        // long-press timeout the delete prompt appears.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, novRow.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits first for the deletion on the server, then for the list to reload as one group
        // holding the two December runs.
        TestServer.idleUntil(() -> TestServer.get().records(phone, "sport").size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestServer.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertNull(byId(TestServer.get().records(phone, "sport"), nov));
        assertNotNull(byId(TestServer.get().records(phone, "sport"), dec2));
    }

    /**
     * Job 26's report when its record did not come (a tap on how it felt or the ECG does nothing), and a run
     * without heart rate (no made-up chart, and still shown after the screen is turned).
     */
    @Test
    public void reportWithoutItsRecordOrHeartRate() throws Exception {
        TestServer.signIn("13924000015", "pw123456");
        RunReportAct failed = open(new Intent(app, RunReportAct.class).putExtra("id", "999999"));
        // The loading dialog closes once the server refuses the unknown id.
        TestServer.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());       // refused: no such run
        // Without a record, both taps are ignored and no screen starts.
        failed.findViewById(R.id.tv_feel_edit).performClick();
        failed.findViewById(R.id.tv_ecg_record).performClick();
        assertNull(shadowOf(failed).getNextStartedActivity());

        // A run held in MPApp.curSportData with no heart-rate data; the report opened without an
        // id shows this run.
        SportData run = new SportData();
        run.time = 600;
        run.distance = 3000;
        run.sportType = Constants.SPORT_TYPE_INDOOR;
        MPApp.curSportData = run;
        RunReportAct report = open(new Intent(app, RunReportAct.class));
        // The empty chart draws no line in the theme colour within its left quarter.
        assertFalse(drawsAtLeft(report.findViewById(R.id.chart_heart), report.getResources().getColor(R.color.main_theme_color)));
        // recreate yields a new activity and controller, so the map is updated and tearDown closes
        // the new one.
        ActivityController<?> turned = controllers.remove(report).recreate();
        controllers.put(turned.get(), turned);
        assertEquals("3.0", text(turned.get(), R.id.tv_dis));
    }

    // ---- screens ----

    private <T extends Activity> T open(Intent intent) {
        // The class is taken from the intent's component; the activity is fully set up and
        // registered for tearDown.
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen that from started (of the given class), started as the system would; a finishing from goes. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the oldest unread started intent; a finishing from is paused, stopped and
        // destroyed before the new screen is created.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        if (from.isFinishing()) close(from);
        return open(intent);
    }

    /**
     * The request each for-result child was started with, kept until returnResult sends its result
     * back.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();

    /**
     * Works like next, but reads the for-result queue and keeps the request so the result can be
     * matched to it later.
     */
    private <T extends Activity> T nextForResult(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result from " + from, request);
        assertEquals(cls.getName(), request.intent.getComponent().getClassName());
        T child = open(request.intent);
        requests.put(child, request);
        return child;
    }

    /** The finished child's result goes back to its caller, which comes to the front again. */
    private void returnResult(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        // The child is closed before the caller gets its result, then the looper runs so the
        // effects of onActivityResult show.
        ShadowActivity.IntentForResult request = requests.remove(child);
        close(child);
        shadowOf(caller).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void close(Activity a) {
        ActivityController<?> c = controllers.remove(a);
        // Activities not opened here, or already closed, are skipped.
        if (c != null) c.pause().stop().destroy();
    }

    /** Whether the view draws this colour in its left quarter (a chart's line does; its centred no-data text does not). */
    private static boolean drawsAtLeft(View view, int color) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // Only columns left of a quarter of the width are scanned, and the colour must match
        // exactly.
        for (int x = 0; x < drawn.getWidth() / 4; x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (drawn.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rightText(Activity a, int itemId) {
        return ((TextView) a.findViewById(itemId).findViewById(R.id.tv_right_label)).getText().toString();
    }

    /** The texts of a list row, in order, separated by spaces. */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> parts = new ArrayList<>();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = texts(((ViewGroup) v).getChildAt(i));
                // Empty texts are skipped so that blank views add no extra spaces.
                if (!s.isEmpty()) parts.add(s);
            }
        }
        return String.join(" ", parts);
    }

    private static List<Integer> toneTypes() {
        List<Integer> types = new ArrayList<>();
        // Tone types in the order they were played since the last reset.
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) types.add(tone.type());
        return types;
    }

    /** Holds the stop ring of the run screen until it has gone round. */
    private static void stop(RunAct run) {
        run.findViewById(R.id.runStartFL).performClick();
        View ring = ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut2);
        long t = SystemClock.uptimeMillis();
        // A single down event with no up, so the ring completes while it is held.
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Moves the last fix's time in the map and in the run's data back, as if the fix came that much earlier. */
    private static void forwardGpsClock(RunAct run, int seconds) throws Exception {
        // The MapFrag field is static, so it is read and set with a null target;
        // SportDataManager's field belongs to this run.
        Field map = MapFrag.class.getDeclaredField("lastLocatioinTime");
        map.setAccessible(true);
        // With 60 s, a fix stamped at t ms is moved to t - 60000, so the next fix counts as a
        // minute later.
        map.setLong(null, map.getLong(null) - seconds * 1000L);
        Field data = SportDataManager.class.getDeclaredField("lastLocatioinTime");
        data.setAccessible(true);
        data.setLong(sportData(run), data.getLong(sportData(run)) - seconds * 1000L);
    }

    private static void fix(LocationManager locations, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Both wall time and elapsed time are set to now, so the fix is current on either clock.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    /** Sets the run screen's seconds counter, then lets its timer tick once. */
    private static void forwardRunClock(RunAct run, int seconds) throws Exception {
        // The counter is set, then a real 1.1 s wait lets the one-second timer tick once, and idle
        // runs the update it posted.
        sportData(run).sportTime = seconds;
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SportDataManager sportData(RunAct run) throws Exception {
        // RunAct's private manager holds sportTime and the run's series; reflection reaches it.
        Field f = RunAct.class.getDeclaredField("sportDataManager");
        f.setAccessible(true);
        return (SportDataManager) f.get(run);
    }

    // ---- server ----

    private static String uploadEcg(int samples) throws Exception {
        File dir = app().getFilesDir();
        String ecg = new File(dir, "seed.ecg").getPath();
        // The library's writer records the file: start recording, write the samples, then stop.
        FileWriteHelper.getFileWriteHelper().startRecordingToFile(ecg, new File(dir, "seed.acc").getPath(), true);
        int[] data = new int[samples];
        // A value of 3000 at every 150th sample and 300 elsewhere.
        for (int i = 0; i < samples; i++) data[i] = i % 150 == 0 ? 3000 : 300;
        FileWriteHelper.getFileWriteHelper().writeEcgDataToFile(data);
        FileWriteHelper.getFileWriteHelper().stopRecordingToFileAndGetEcgFileName();
        Map<String, File> files = new HashMap<>();
        files.put("ecFile", new File(ecg));
        // Uploaded as the part named ecFile; the reply's errDesc holds the stored file's URL.
        String reply = TestServer.call(cb -> OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_ECG_URL, new HashMap<>(), files, cb));
        return new JSONObject(reply).getString("errDesc");
    }

    private static int addRun(int year, int month, int day, int distance, int time, int aae, int ahr, String km, String ec) throws Exception {
        // 07:00 local time on the given day, in epoch milliseconds.
        long timestamp = java.time.LocalDate.of(year, month, day).atTime(7, 0)
                .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Fixed readings, with maxhr at ahr + 10 and minhr at ahr - 20; the new record's id comes
        // back in errDesc.
        String reply = TestServer.call(cb -> OkHttpManager.getInstance().postByAsyn(HttpConstants.SPORT_ADD_URL, TestServer.params(
                "time", time, "timestamp", timestamp, "distance", distance, "aae", aae, "ahr", ahr, "maxhr", ahr + 10,
                "minhr", ahr - 20, "userStatus", 2, "sportType", 2, "hr", "[120,140,150]", "hrrecoveryarr", "[150,120,95]",
                "ecabnormalkm", km, "ec", ec, "latitudeLongitude", "[[31.2,121.5],[31.21,121.5]]",
                "year", year, "month", month, "day", day), cb));
        return new JSONObject(reply).getInt("errDesc");
    }

    /**
     * Linear search that returns null when no row has this id, which the delete check relies on.
     */
    private static JsonObject byId(JsonArray rows, int id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getAsJsonObject().get("id").getAsInt() == id) return rows.get(i).getAsJsonObject();
        }
        return null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- the BLE patch ----

    /** Connects the ECG patch as the device screen does, and the patch comes up. */
    private BluetoothGatt connect(String mac, String name, int type) {
        BleDevice device = new BleDevice(mac, name, -60, type);
        // Signal strength -60 and the given type, with bind type 1 set before connecting.
        device.setBindType(1);
        BleMainProxy.getInstance().connectDevice(device);
        // Bench answers the connection for this address and returns the GATT the app talks to;
        // waiting for the setup step lets packets played later reach the app.
        BluetoothGatt gatt = ble.accept(mac, Bench.garment());
        Bench.awaitSetupStep();
        return gatt;
    }

    /** The patch's 15-byte heart-rate packet: heart rate, then the step counter (low byte first). */
    private static byte[] synthesized(int hr, int steps) {
        // Bytes 3 to 14 stay zero; the heart rate fits in one byte and the steps in two, so 2510
        // gives 0xCE and then 0x09.
        byte[] b = new byte[15];
        b[0] = (byte) hr;
        b[1] = (byte) steps;
        b[2] = (byte) (steps >> 8);
        return b;
    }

    /** Ten ECG samples from index from on: a beat (a tall spike) each 0.8 s at 150 Hz. */
    private static byte[] ecgPacket(int from) {
        byte[] b = new byte[20];
        for (int j = 0; j < 10; j++) {
            // Three samples of 3000 in every 120, and 300 otherwise; 120 samples at 150 Hz is 0.8
            // s, or 75 beats a minute.
            int v = (from + j) % 120 < 3 ? 3000 : 300;
            // Each sample takes two bytes, low byte first, so 3000 becomes 0xB8 then 0x0B.
            b[2 * j] = (byte) v;
            b[2 * j + 1] = (byte) (v >> 8);
        }
        return b;
    }

    private static void play(BluetoothGatt gatt, UUID characteristic, byte[] value) {
        // Every value goes under DEVICE_CHAR_UUID_1 together with the given characteristic.
        Bench.play(gatt, BleConstants.DEVICE_CHAR_UUID_1, characteristic, value);
    }
}
