// Stand-in for the body-scale SDK's QNScaleDataListener (com.yolanda.health.qnblesdk).
// Called on the main thread. The stand-in's scale sends live weights and a final reading only (see
// QNBleApi), so onGetStoredScale, onGetElectric, onScaleStateChange and onScaleEventChange are
// never called.
package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;

import java.util.List;

public interface QNScaleDataListener {
    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> list);

    void onGetScaleData(QNBleDevice device, QNScaleData data);

    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    void onGetElectric(QNBleDevice device, int electric);

    void onScaleStateChange(QNBleDevice device, int state);

    void onScaleEventChange(QNBleDevice device, int event);
}
