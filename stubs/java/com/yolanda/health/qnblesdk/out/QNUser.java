// Stand-in for the body-scale SDK's QNUser (com.yolanda.health.qnblesdk): made by
// QNBleApi.buildUser and passed to connectDevice. The stand-in's scale sends finished values, so
// nothing is worked out from the user here and nothing of it is kept.
package com.yolanda.health.qnblesdk.out;

public final class QNUser {
    QNUser() {
    }
}
