/*
 * Runs the BLE library end to end under Robolectric. Each test connects a simulated device through
 * BleMainProxy with the Bench helper, plays notification bytes on one of its characteristics, and
 * checks what reaches a listener, the library state or the default EventBus. A catch-all
 * subscriber records every posted event, and eventsOf filters them by type afterwards. Setup
 * builds the bench after preferences are initialised and then subscribes; teardown unsubscribes
 * before closing the bench.
 */
package com.jalroto.amsu_lib_ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.alberia.hs.ui.data.Bench.awaitWrite;
import static com.alberia.hs.ui.data.Bench.garment;
import static com.alberia.hs.ui.data.Bench.play;
import static com.alberia.hs.ui.data.Bench.service;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.alberia.hs.entity.ArhythmiaEntity;
import com.alberia.hs.ui.data.Bench;
import com.alberia.hs.utils.EcgParseManager;
import com.ble.api.DataUtil;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.ETBEvent;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.XYEvent;
import com.jalroto.amsu_lib_ble2.util.EcgFilterUtil;
import com.jalroto.amsu_lib_ble2.util.EcgFilterUtil_1;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library with its BleService bound, as BleMainProxy.init joins them; each device is played
 * through the platform GATT callback of its link.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceFlowTest {
    /**
     * Copy-on-write, so an event posted from another thread can be added while eventsOf iterates
     * the list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Bench bench;

    @Before
    public void setUp() {
        SharedPreferencesUtil.init(RuntimeEnvironment.getApplication());
        bench = new Bench();
        // The default EventBus delivers events to subscribers of their supertypes, so
        // onEvent(Object) receives every event type.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is a process-wide singleton, so without this a finished test instance
        // would keep collecting events from later tests.
        EventBus.getDefault().unregister(this);
        bench.close();
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void ecgPacketOfEachGarmentReachesTheListenerInItsByteOrder() {
        // Twenty bytes give ten 16-bit samples, e.g. FE FF is 0xFFFE = -2 read little-endian and
        // 0xFEFF = -257 read big-endian.
        byte[] packet = DataUtil.hexToByteArray("34127B00FEFF0080E803010000010A0014000000");
        int[] littleEndian = {0x1234, 0x007B, -2, -32768, 1000, 1, 256, 10, 20, 0};
        int[] bigEndian = {0x3412, 0x7B00, -257, 0x0080, -6141, 256, 1, 2560, 5120, 0};
        List<int[]> received = new ArrayList<>();
        // Each delivered int[] is one packet after filtering, so the two packets below should give
        // exactly two entries.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(received::add);
        // Initialised with 150, the same as the reference filter below, so both filters start from
        // the same state.
        EcgFilterUtil_1.getInstance().Initfilter(150);

        // Device type 1 is expected to decode little-endian and type 2 big-endian, per the asserts
        // below.
        BluetoothGatt patch = connect("00:11:22:33:44:01", "AMSU_P01", 1, 1, garment());
        play(patch, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_4, packet);
        BluetoothGatt shirt = connect("00:11:22:33:44:02", "AMSU_E02", 2, 1, garment());
        play(shirt, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_4, packet);

        // One reference filter handles both arrays in turn, so its state carries from the first
        // packet to the second; the expectation assumes the library's filter does the same across
        // the two devices.
        EcgFilterUtil reference = EcgFilterUtil.getInstance();
        reference.Initfilter(150);
        assertEquals(2, received.size());
        assertArrayEquals(filter(reference, littleEndian), received.get(0));
        assertArrayEquals(filter(reference, bigEndian), received.get(1));
    }

    @Test
    public void cuffPacketsBecomeXYEvents() {
        BluetoothGatt cuff = connect("00:11:22:33:44:03", "ZK", 7, 0,
                service(BleConstants.XY_SERVICE_UUID, BleConstants.XY_NOTIFY_UUID));
        // The test goes on only after the library has written these bytes to the cuff.
        awaitWrite(cuff, "BE B0 01 B0 CE");

        // Traced against the expected strings: byte 3 is the type; with type 0, 0x5A = 90 is press
        // and 0x48 = 72 is heartbeat.
        play(cuff, BleConstants.XY_SERVICE_UUID, BleConstants.XY_NOTIFY_UUID, DataUtil.hexToByteArray("BEB00100005A4800"));
        // With type 1, 0x78 = 120 is systolic, 0x50 = 80 is diastolic, 0x48 = 72 is pulse and 01
        // is heartAnomaly.
        play(cuff, BleConstants.XY_SERVICE_UUID, BleConstants.XY_NOTIFY_UUID, DataUtil.hexToByteArray("BEB00101785048010A"));

        List<XYEvent> xy = eventsOf(XYEvent.class);
        assertEquals(2, xy.size());
        assertEquals("press=90--heartbeat=72--systolic=0--diastolic=0--pulse=0--heartAnomaly=0--type=0", xy.get(0).toString());
        assertEquals("press=0--heartbeat=0--systolic=120--diastolic=80--pulse=72--heartAnomaly=1--type=1", xy.get(1).toString());
    }

    @Test
    public void etbReplyBecomesETBEventInItsUnit() {
        BluetoothGatt meter = connect("00:11:22:33:44:04", "ETB04", 4, 0,
                service(BleConstants.ETB_SERVICE_UUID, BleConstants.ETB_NOTIFY_UUID, BleConstants.BMI_NOTIFY_UUID));
        awaitWrite(meter, "7B 30 31");

        String[] replies = {"{03G099.0#00}", "{03C193.4#00}", "{03U005.0#00}"};
        for (String reply : replies) {
            play(meter, BleConstants.ETB_SERVICE_UUID, BleConstants.ETB_NOTIFY_UUID, reply.getBytes());
            // Every reply must be followed by the same fixed frame written back to the meter.
            assertEquals("{05#9A}", new String(shadowOf(meter).getLatestWrittenBytes()));
        }

        List<ETBEvent> etb = eventsOf(ETBEvent.class);
        assertEquals(3, etb.size());
        // The expected values fit 99 / 18 = 5.5 and 5 × 59.5 = 297.5; the letters G, C and U go
        // with types 3, 4 and 5.
        assertEquals("type=3--value=5.5", etb.get(0).toString());   // glucose 99 mg/dL -> mmol/L
        assertEquals("type=4--value=5.0", etb.get(1).toString());   // cholesterol 193.4 mg/dL -> mmol/L
        assertEquals("type=5--value=297.5", etb.get(2).toString()); // uric acid 5 mg/dL -> umol/L
    }

    @Test
    public void bindReplySetsTheBindState() {
        String mac = "00:11:22:33:44:05";
        BluetoothGatt patch = connect(mac, "AMSU_P05", 1, 0, garment());

        // A failing bind reply leaves bindType at 0 but still posts a bind event with value 2;
        // "A7+OK" sets bindType to 1 and posts 1.
        play(patch, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_3, "A7+ERR".getBytes());
        assertEquals(0, BleMainProxy.BLE_CUR_CONNECT.getBindType());
        play(patch, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_3, "A7+OK".getBytes());
        assertEquals(1, BleMainProxy.BLE_CUR_CONNECT.getBindType());

        List<Integer> bindEvents = new ArrayList<>();
        for (MessageEvent event : eventsOf(MessageEvent.class)) {
            // Only bind events for this device's address count, in posting order.
            if (event.messageType == StatusConstants.MsgEventType.msgType_Bind && mac.equals(event.address)) {
                bindEvents.add(event.singleValue);
            }
        }
        assertEquals(List.of(2, 1), bindEvents);
    }

    @Test
    public void recordedEcgIsReadBackAndAnalysedIntoArhythmiaEntity() {
        // RR intervals (s): fast start, a PVC (early, full pause), an APB (early, short pause),
        // a slow beat, a 2.5 s arrest, a run of four early beats.
        double[] rr = {0.55, 0.55, 0.55, 0.55, 0.65, 0.75, 0.8, 0.8, 0.8, 0.8, 0.48, 1.12, 0.8, 0.8, 0.8, 0.55,
                0.85, 0.8, 0.8, 0.8, 1.2, 0.8, 0.8, 0.8, 2.5, 0.8, 0.8, 0.8, 0.4, 0.4, 0.4, 0.4, 0.8, 0.8, 0.8, 0.8};
        // 4330 samples at 150 per second (the rate the sine and beat placement use) is about 28.9
        // s, a multiple of the 10 samples per packet.
        int[] ecg = new int[4330];
        // Slow 0.3 Hz baseline wander between 100 and 500.
        for (int i = 0; i < ecg.length; i++) ecg[i] = (int) (300 + 200 * Math.sin(2 * Math.PI * 0.3 * i / 150));
        double beat = 0.5;
        // Places rr.length + 1 = 37 beats: the first at 0.5 s and the last at 0.5 + 27.9 = 28.4 s,
        // which is sample 4260, inside the array.
        for (int b = 0; b <= rr.length; b++) {
            int at = (int) Math.round(beat * 150);
            // A triangular spike: +4159 at the peak, 3119, 2079 and 1039 at one, two and three
            // samples away, so the maximum is 4659 and stays within 16 bits.
            for (int d = -3; d <= 3; d++) ecg[at + d] += (int) (4159 * (1 - Math.abs(d) / 4.0));
            if (b < rr.length) beat += rr[b];
        }

        BluetoothGatt patch = connect("00:11:22:33:44:06", "AMSU_P06", 1, 1, garment());
        BleServiceProxy.getInstance().startRecording();
        for (int i = 0; i < ecg.length; i += 10) {
            byte[] packet = new byte[20];
            for (int j = 0; j < 10; j++) {
                // Little-endian, the order the first test expects from a type 1 device.
                packet[2 * j] = (byte) ecg[i + j];
                packet[2 * j + 1] = (byte) (ecg[i + j] >> 8);
            }
            play(patch, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_4, packet);
        }
        // Only the first recorded file is analysed.
        String[] files = BleServiceProxy.getInstance().stopRecording();

        // EcgParseManager is given a set-up Activity from Robolectric as its context.
        ArhythmiaEntity result = new EcgParseManager(Robolectric.buildActivity(Activity.class).setup().get()).parseRealEcgFile(new File(files[0]));
        assertEquals("4;1;1;1;1;1", result.toString()); // tachycardia;bradycardia;apb;pvc;arrest;vt
    }

    /** Selects the device, connects it through the library and lets the device come up. */
    private BluetoothGatt connect(String mac, String name, int type, int bindType, BluetoothGattService deviceService) {
        BleDevice device = new BleDevice(mac, name, -60, type);
        // Set before connectDevice so the library sees the bind state from the start.
        device.setBindType(bindType);
        BleMainProxy.getInstance().connectDevice(device);
        BluetoothGatt gatt = bench.accept(mac, deviceService);
        // Confirms the library has taken this device as its current one.
        assertEquals(mac, StatusConstants.CUR_DEVICE_MAC);
        return gatt;
    }

    private static int[] filter(EcgFilterUtil filter, int[] samples) {
        int[] out = new int[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Low-pass and then high-pass for each sample; the filter keeps state across calls, so
            // the input order matters.
            out[i] = filter.miniEcgFilterHp(filter.miniEcgFilterLp(samples[i]));
        }
        return out;
    }

    private <T> List<T> eventsOf(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) list.add(type.cast(event));
        }
        return list;
    }
}
