/*
 * Replays a garment's ECG stream through Bench and checks what the ECG screens make of it: the
 * timed measurement, its analysis, upload and offline keeping, and the later review and waveform
 * replay. setUp builds a 70-s synthetic rhythm for each test and empties the local EcgEntity
 * table, and connectGarment links a bound garment and resets the playback counters. playSecond
 * acts as the clock: each call feeds one second of samples, sends a heart rate every fourth second
 * and advances the main looper by a second, so the screens' timers stay in step with the data.
 * Tests wait on UpdateIndexEvent posts before they read TestServer's rows.
 */
package com.alberia.hs.ui.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.entity.EcgEntity;
import com.alberia.hs.entity.UpdateIndexEvent;
import com.alberia.hs.utils.DBUtil;
import com.alberia.hs.utils.DateUtil;
import com.google.gson.JsonObject;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Jobs 17 and 18: a timed ECG from the garment, analysed and saved (also offline); its review and replay. */
@RunWith(RobolectricTestRunner.class)
public class EcgTest {
    /** Heart rates the garment reports, one every 4 s. */
    private static final int[] HR = {72, 74, 96, 75, 58, 73, 76, 74, 75, 77, 73, 74, 75, 76, 74, 75};
    /**
     * Collected by onUpdate; its first entry marks the end of an upload.
     */
    private final List<UpdateIndexEvent> updates = new ArrayList<>();
    private Bench ble;
    private BluetoothGatt garment;
    /**
     * Sample table that playSecond reads in a cycle; after 70 s of playing it wraps back to the
     * start.
     */
    private int[] ecg;
    /**
     * Samples sent since the last connectGarment, 150 per played second; it both indexes ecg and
     * sizes the expected recording.
     */
    private int played;
    /**
     * Heart rates sent so far, used to index HR in a cycle.
     */
    private int hrSent;

    @Before
    public void setUp() throws Exception {
        ble = new Bench();
        EventBus.getDefault().register(this);
        // Empties kept ECG records so the offline test counts only its own.
        DBUtil.getDbManager().delete(EcgEntity.class);
        ecg = rhythm();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        ble.close();
    }

    @Subscribe
    public void onUpdate(UpdateIndexEvent event) {
        updates.add(event);
    }

    @Test
    public void timedEcgIsAnalysedSavedAndUploaded() throws Exception {
        String phone = "13909170001";
        TestServer.signIn(phone, "pw170001");
        connectGarment("00:11:22:33:09:11");
        Activity measure = Bench.fromHub(R.id.ecg_layer, DataEcgAct.class);

        measure.findViewById(R.id.select_layer).performClick();
        Bench.pickByDragging(1); // from 5 minutes one row down to 1 minute
        assertEquals(measure.getString(R.string.select_time_label2), text(measure, R.id.tv_select_time));
        measure.findViewById(R.id.tv_start).performClick();
        Intent next = null;
        // Plays up to 70 s, one second at a time, and stops once the 1-minute run has started the
        // result screen.
        for (int s = 0; s < 70 && next == null; s++) {
            playSecond();
            next = shadowOf(measure).getNextStartedActivity();
        }
        assertEquals(DataEcgResultAct.class.getName(), next.getComponent().getClassName());
        assertEquals("74", text(measure, R.id.tv_cur_hr)); // the last rate the garment sent
        EcgEntity measured = next.getParcelableExtra("entity");
        assertEquals(60, measured.timelong);
        // Rates go out at seconds 1, 5, 9 … 57, fifteen in a minute, so HR[0] to HR[14] are sent:
        // the highest, 96, is the third and the lowest, 58, the fifth.
        assertEquals(96, measured.maxhr);
        assertEquals(58, measured.minhr);
        // 96 is the third report, sent two 4-s steps after the first, hence the 8000-ms offset
        // from the record's time.
        assertEquals(measured.time + 2 * 4000, measured.maxhrTime);

        Activity result = Robolectric.buildActivity(DataEcgResultAct.class, next).setup().get();
        TestServer.idleUntil(() -> !updates.isEmpty());
        // ECG saves post type 1, where blood-pressure saves post 7.
        assertEquals(1, updates.get(0).type);
        // one premature ventricular beat and one arrest in the rhythm
        assertEquals(String.format(result.getString(R.string.more_label6), "2"), text(result, R.id.tv_exc_total));
        LinearLayout bars = result.findViewById(R.id.pace_layer);
        // The bars at index 3 and 4 each hold 1, matching the one premature beat and the one
        // arrest planted in the rhythm.
        assertEquals(6, bars.getChildCount());
        assertEquals("1", ((TextView) bars.getChildAt(3).findViewById(R.id.tv_value)).getText().toString());
        assertEquals("1", ((TextView) bars.getChildAt(4).findViewById(R.id.tv_value)).getText().toString());
        assertEquals("96", text(result, R.id.tv_h_hr));

        JsonObject row = TestServer.get().records(phone, "ecg").get(0).getAsJsonObject();
        assertEquals(60, row.get("timelong").getAsInt());
        assertEquals(96, row.get("maxhr").getAsInt());
        assertEquals(58, row.get("minhr").getAsInt());
        assertEquals(measured.ahr, row.get("ahr").getAsInt());
        assertEquals(1, row.get("vpb").getAsInt());
        assertEquals(1, row.get("arrest").getAsInt());
        assertEquals(2, row.get("arhythmiaTimes").getAsInt());
        assertEquals(measured.maxhrTime, row.get("maxhrTime").getAsLong());
        String ec = row.get("ec").getAsString();
        // The recording the phone wrote is compared byte for byte with what the server returns at
        // the uploaded URL.
        byte[] recorded = Files.readAllBytes(new File(measured.ecgFilePath).toPath());
        assertEquals(8 + 2 * played, recorded.length); // head, then every sample the garment sent
        try (InputStream in = new URL(ec).openStream()) {
            assertArrayEquals(recorded, in.readAllBytes());
        }
        assertNull(DBUtil.getDbManager().findAll(EcgEntity.class)); // uploaded, so nothing kept for later
    }

    @Test
    public void ecgUnder30sIsDroppedAndThoseTakenOfflineAreKeptForUpload() throws Exception {
        String phone = "13909170002";
        TestServer.signIn(phone, "pw170002");
        // 20 s is under the 30-s minimum, so stopping opens the too-short dialog rather than the
        // end dialog.
        Activity measure = measureFor("00:11:22:33:09:12", 20);
        MaterialDialog tooShort = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(measure.getString(R.string.index_tips3), tooShort.getContentView().getText().toString());
        tooShort.getActionButton(DialogAction.POSITIVE).performClick(); // "退出"
        // Leaving through that dialog finishes the screen without starting a result.
        assertTrue(measure.isFinishing());
        assertNull(shadowOf(measure).getNextStartedActivity());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, saves from here on cannot upload.
        shadowOf(cm).setActiveNetworkInfo(null);
        recordOffline("00:11:22:33:09:13", 35);
        recordOffline("00:11:22:33:09:14", 35); // the same length again: kept beside the first

        assertEquals(0, TestServer.get().records(phone, "ecg").size());
        List<EcgEntity> kept = DBUtil.getDbManager().findAll(EcgEntity.class);
        // Two records of equal length are both kept, not merged.
        assertEquals(2, kept.size());
        for (EcgEntity e : kept) {
            assertEquals(36, e.timelong); // the first tick comes at the start
            // connectGarment resets played, so each 35-s run replays the rhythm from its start,
            // with the premature beat near 10 s and the arrest near 20 s.
            assertEquals(1, e.vpb);
            assertEquals(1, e.arrest);
            // An 8-byte head plus 2 bytes for each of 150 × 35 = 5250 samples gives 10508 bytes.
            assertEquals(8 + 2 * 150 * 35, new File(e.ecgFilePath).length());
        }
    }

    /** Connects the garment, measures for the given seconds with the default duration and presses stop. */
    private Activity measureFor(String mac, int seconds) {
        connectGarment(mac);
        Activity measure = Bench.fromHub(R.id.ecg_layer, DataEcgAct.class);
        measure.findViewById(R.id.tv_start).performClick();
        for (int s = 0; s < seconds; s++) playSecond();
        // The start button again, now stopping the run before the default duration is reached.
        measure.findViewById(R.id.tv_start).performClick();
        return measure;
    }

    /** Measures for the given seconds and ends it through the dialog, without network. */
    private void recordOffline(String mac, int seconds) {
        Activity measure = measureFor(mac, seconds);
        // A stop after the minimum asks whether to end; confirming saves the run and starts the
        // result screen.
        MaterialDialog end = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(measure.getString(R.string.index_tips1), end.getContentView().getText().toString());
        end.getActionButton(DialogAction.POSITIVE).performClick();
        // Building the result screen runs the save; with no network the record is kept locally.
        Robolectric.buildActivity(DataEcgResultAct.class, shadowOf(measure).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedEcgOpensInTheReviewAndReplaysItsSamples() throws Exception {
        String phone = "13909180001";
        TestServer.signIn(phone, "pw180001");
        Activity measure = measureFor("00:11:22:33:09:15", 40);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Robolectric.buildActivity(DataEcgResultAct.class, shadowOf(measure).getNextStartedActivity()).setup();
        TestServer.idleUntil(() -> !updates.isEmpty());
        JsonObject row = TestServer.get().records(phone, "ecg").get(0).getAsJsonObject();

        // from the history list: the record by its id, then into its waveform
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), DataEcgResultAct.class).putExtra("id", row.get("id").getAsInt());
        Activity review = Robolectric.buildActivity(DataEcgResultAct.class, byId).setup().get();
        // The review loads the record by its id from the server; the highest rate appearing shows
        // the load has finished.
        TestServer.idleUntil(() -> text(review, R.id.tv_h_hr).equals("96"));
        assertEquals(String.format(review.getString(R.string.more_label6), "2"), text(review, R.id.tv_exc_total));
        review.findViewById(R.id.tv_into_ecg).performClick();
        Intent into = shadowOf(review).getNextStartedActivity();
        assertEquals(EcgNewAct.class.getName(), into.getComponent().getClassName());

        Activity replay = Robolectric.buildActivity(EcgNewAct.class, into).setup().get();
        SeekBar progress = replay.findViewById(R.id.sb_ecg_progress);
        // The replay downloads the file first, and the seek bar gets its maximum only once the
        // samples are read back.
        TestServer.idleUntil(() -> progress.getMax() > 0);
        assertEquals(40, progress.getMax()); // 40 s of samples downloaded and read back
        // The download is stored under external storage in hx/ecg, named after the URL's last path
        // segment; 40 s gives 8 + 2 × 6000 = 12008 bytes.
        File copy = new File(new File(android.os.Environment.getExternalStorageDirectory(), "hx/ecg"),
                row.get("ec").getAsString().substring(row.get("ec").getAsString().lastIndexOf('/') + 1));
        assertEquals(8 + 2 * 150 * 40, copy.length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Playback moves the bar one step for each second of looper time.
        assertEquals(5, progress.getProgress());
        replay.findViewById(R.id.iv_ecg_toggle).performClick(); // pause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(5, progress.getProgress());
        replay.findViewById(R.id.iv_ecg_toggle).performClick(); // play on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Resumed from 5, two more seconds give 7.
        assertEquals(7, progress.getProgress());
        replay.findViewById(R.id.btn_high_ecg).performClick(); // the moment of the highest rate
        // The tag shows the server's maxhrTime as HH:mm:ss in the China locale.
        assertEquals(DateUtil.getTimeFormat(row.get("maxhrTime").getAsLong(), "HH:mm:ss", Locale.CHINA), text(replay, R.id.tv_tag_time));
    }

    /** The garment, bound earlier (job 27), is connected and up. */
    private void connectGarment(String mac) {
        // Bind type 1 makes this a bound garment, whose connection starts the library's
        // channel-opening thread that awaitSetupStep then waits for.
        BleDevice device = new BleDevice(mac, "AMSU_P09", -60, 1);
        device.setBindType(1);
        BleMainProxy.getInstance().connectDevice(device);
        // Idling lets the connect request reach BleService, so a GATT link exists before accept
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        garment = ble.accept(mac, Bench.garment());
        Bench.awaitSetupStep();
        // Counters start fresh with each connection, so every run begins the rhythm at sample 0
        // and the rates at HR[0].
        played = 0;
        hrSent = 0;
    }

    /** One second of the garment: 15 ECG packets of 10 samples, and its heart rate every 4 s; then the clock moves on. */
    private void playSecond() {
        // Each of the 15 packets carries 10 samples of 2 bytes, low byte first, filling its 20
        // bytes: 150 samples per second. The peak, 300 + 200 + 4159 = 4659, fits in 16 bits.
        for (int p = 0; p < 15; p++) {
            byte[] packet = new byte[20];
            for (int j = 0; j < 10; j++) {
                int v = ecg[played++ % ecg.length];
                packet[2 * j] = (byte) v;
                packet[2 * j + 1] = (byte) (v >> 8);
            }
            Bench.play(garment, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_4, packet);
        }
        // played is a multiple of 150 here, so played / 150 is the number of seconds played; a
        // rate goes out when that number is 1, 5, 9 …, one every 4 s from the first second.
        if (played / 150 % 4 == 1) {
            // 15-byte frame with the rate in byte 0 and the rest left at zero.
            byte[] synthesize = new byte[15];
            synthesize[0] = (byte) HR[hrSent++ % HR.length];
            Bench.play(garment, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_6, synthesize);
        }
        // Moving the clock one second lets the screen's per-second timer tick once for each played
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** 70 s at 150 Hz: beats 0.8 s apart, a premature ventricular beat near 10 s, a 2.5-s arrest near 20 s. */
    private static int[] rhythm() {
        int[] x = new int[150 * 70];
        // Baseline wander of 300 ± 200 at 0.3 Hz, with i counted in samples at 150 per second.
        for (int i = 0; i < x.length; i++) x[i] = (int) (300 + 200 * Math.sin(2 * Math.PI * 0.3 * i / 150));
        double beat = 0.5;
        // Stopping before 69 s keeps the widest spike, 3 samples past its beat, inside the
        // 10500-sample table.
        for (int b = 0; beat < 69; b++) {
            int at = (int) Math.round(beat * 150);
            // Each beat is a 7-sample spike peaking 4159 above the baseline and falling by a
            // quarter per sample: 3119, 2079, 1039.
            for (int d = -3; d <= 3; d++) x[at + d] += (int) (4159 * (1 - Math.abs(d) / 4.0));
            // Beat 12 falls at 0.5 + 12 × 0.8 = 10.1 s. The next beat comes 0.48 s later and the
            // one after it 1.12 s later, together two normal gaps, so later beats stay on the
            // grid. Beat 24, at 19.7 s, is followed by a 2.5-s gap.
            beat += b == 12 ? 0.48 : b == 13 ? 1.12 : b == 24 ? 2.5 : 0.8;
        }
        return x;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
