// Stand-in for the firmware-update library's DfuServiceListenerHelper (no.nordicsemi.android:dfu):
// keeps the registered progress listeners (one list for the process) and hands them the update
// service's events on the main thread.
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class DfuServiceListenerHelper {
    private static final List<DfuProgressListener> listeners = new CopyOnWriteArrayList<>();

    public static void registerProgressListener(Context context, DfuProgressListener listener) {
        listeners.add(listener);
    }

    public static void unregisterProgressListener(Context context, DfuProgressListener listener) {
        listeners.remove(listener);
    }

    /** Posts one event to the main thread, for every listener registered when it runs. */
    static void post(Consumer<DfuProgressListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DfuProgressListener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
