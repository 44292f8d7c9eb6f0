// Stand-in for the firmware-update library's DfuProgressListener (no.nordicsemi.android:dfu).
// Registered through DfuServiceListenerHelper; called on the main thread. The stand-in's update
// never switches a device into update mode and never aborts, so onEnablingDfuMode and onDfuAborted
// are not called.
package no.nordicsemi.android.dfu;

public interface DfuProgressListener {
    void onDeviceConnecting(String deviceAddress);

    void onDeviceConnected(String deviceAddress);

    void onDfuProcessStarting(String deviceAddress);

    void onDfuProcessStarted(String deviceAddress);

    void onEnablingDfuMode(String deviceAddress);

    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onFirmwareValidating(String deviceAddress);

    void onDeviceDisconnecting(String deviceAddress);

    void onDeviceDisconnected(String deviceAddress);

    void onDfuCompleted(String deviceAddress);

    void onDfuAborted(String deviceAddress);

    void onError(String deviceAddress, int error, int errorType, String message);
}
