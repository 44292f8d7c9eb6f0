// Stand-in for the body-scale SDK's QNScaleData (com.yolanda.health.qnblesdk): a scale's final
// reading, its values by item type as the scale numbers them (see QNBleApi for the packet).
package com.yolanda.health.qnblesdk.out;

import java.util.HashMap;
import java.util.Map;

public final class QNScaleData {
    final Map<Integer, QNScaleItemData> items = new HashMap<>();

    QNScaleData() {
    }

    /** The value of that item type, or null if the reading has none. */
    public QNScaleItemData getItem(int type) {
        return items.get(type);
    }
}
