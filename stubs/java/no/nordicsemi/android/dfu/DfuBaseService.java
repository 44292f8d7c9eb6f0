// Stand-in for the firmware-update library's DfuBaseService (no.nordicsemi.android:dfu), an
// IntentService. The update target is a device, so the stand-in does not talk to it: for each
// start it reads the firmware package it was given (a zip file, read whole with java.util.zip) and
// reports to the registered DfuProgressListeners, on the main thread, as an update would:
// onDeviceConnecting, onDeviceConnected, onDfuProcessStarting, onDfuProcessStarted,
// onProgressChanged (0..100 % of the package's uncompressed bytes; speed and average speed in
// bytes/ms; part 1 of 1), onFirmwareValidating, onDeviceDisconnecting, onDeviceDisconnected,
// onDfuCompleted. A missing file, a file that is no zip or a zip with no bytes in it is reported,
// before any of these, with only onError(address, ERROR_FILE, ERROR_TYPE_OTHER, message); a
// package that fails while it is read ends the run with that onError too.
// Under Robolectric, startService only records the intent: a test runs the service with
// Robolectric.buildIntentService(DfuService.class, shadowOf(app).getNextStartedService())
// .create().handleIntent() and then idles the main looper.
package no.nordicsemi.android.dfu;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class DfuBaseService extends IntentService {
    static final int ERROR_FILE = 1;
    static final int ERROR_TYPE_OTHER = 0;

    public DfuBaseService() {
        super("DfuBaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String address = intent.getStringExtra(DfuServiceInitiator.EXTRA_ADDRESS);
        try (ZipFile zip = new ZipFile(intent.getStringExtra(DfuServiceInitiator.EXTRA_ZIP))) {
            long total = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                total += e.nextElement().getSize();
            }
            if (total <= 0) {
                throw new IOException("the firmware package holds no data");
            }
            DfuServiceListenerHelper.post(l -> l.onDeviceConnecting(address));
            DfuServiceListenerHelper.post(l -> l.onDeviceConnected(address));
            DfuServiceListenerHelper.post(l -> l.onDfuProcessStarting(address));
            DfuServiceListenerHelper.post(l -> l.onDfuProcessStarted(address));
            long start = SystemClock.elapsedRealtime(), last = start, sent = 0, sentAtLast = 0;
            int percent = -1;
            byte[] buffer = new byte[20];
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                try (InputStream in = zip.getInputStream(e.nextElement())) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        sent += n;
                        int p = (int) (sent * 100 / total);
                        if (p != percent) {
                            long now = SystemClock.elapsedRealtime();
                            float speed = (sent - sentAtLast) / (float) Math.max(1, now - last);
                            float avgSpeed = sent / (float) Math.max(1, now - start);
                            int reported = percent = p;
                            DfuServiceListenerHelper.post(l -> l.onProgressChanged(address, reported, speed, avgSpeed, 1, 1));
                            last = now;
                            sentAtLast = sent;
                        }
                    }
                }
            }
        } catch (IOException e) {
            DfuServiceListenerHelper.post(l -> l.onError(address, ERROR_FILE, ERROR_TYPE_OTHER, e.getMessage()));
            return;
        }
        DfuServiceListenerHelper.post(l -> l.onFirmwareValidating(address));
        DfuServiceListenerHelper.post(l -> l.onDeviceDisconnecting(address));
        DfuServiceListenerHelper.post(l -> l.onDeviceDisconnected(address));
        DfuServiceListenerHelper.post(l -> l.onDfuCompleted(address));
    }
}
