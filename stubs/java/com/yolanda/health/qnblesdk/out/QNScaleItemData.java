// Stand-in for the body-scale SDK's QNScaleItemData (com.yolanda.health.qnblesdk): one value of a
// final reading (QNScaleData.getItem).
package com.yolanda.health.qnblesdk.out;

public final class QNScaleItemData {
    private final double value;

    QNScaleItemData(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
