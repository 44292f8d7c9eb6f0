// Stand-in for the firmware-update library's DfuServiceInitiator (no.nordicsemi.android:dfu): sets
// up an update of the device at an address with a firmware package (a zip file) and starts the
// update service (a DfuBaseService subclass) with startService.
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.content.Intent;

public final class DfuServiceInitiator {
    static final String EXTRA_ADDRESS = "no.nordicsemi.android.dfu.extra.ADDRESS";
    static final String EXTRA_ZIP = "no.nordicsemi.android.dfu.extra.ZIP";

    private final String address;
    private String zipPath;

    public DfuServiceInitiator(String address) {
        this.address = address;
    }

    /** The stand-in shows no notification, so there is none to switch off. */
    public DfuServiceInitiator setDisableNotification(boolean disable) {
        return this;
    }

    public DfuServiceInitiator setZip(String path) {
        zipPath = path;
        return this;
    }

    public void start(Context context, Class<? extends DfuBaseService> service) {
        Intent intent = new Intent(context, service);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_ZIP, zipPath);
        context.startService(intent);
    }
}
