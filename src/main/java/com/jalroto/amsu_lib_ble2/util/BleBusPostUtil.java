/*
 * Wraps a value in a new MessageEvent and posts it on the default EventBus. Each overload sets
 * messageType plus one payload: an int, a SynthesizeEntity, an int array, text or a BleDevice. Two
 * overloads pair the int with an address or a test index instead. Each post builds its own event,
 * so no event object is shared between posts.
 */
package com.jalroto.amsu_lib_ble2.util;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;

import org.greenrobot.eventbus.EventBus;

public class BleBusPostUtil {

    public static void postBleDataOnBus(StatusConstants.MsgEventType type, int singleValue) {
        MessageEvent msg = new MessageEvent();
        msg.messageType= type;
        msg.singleValue = singleValue;
        EventBus.getDefault().post(msg);
    }
    public static void postBleDataOnBus(StatusConstants.MsgEventType type, SynthesizeEntity entity) {
        MessageEvent msg = new MessageEvent();
        msg.messageType= type;
        msg.Synthesize = entity;
        EventBus.getDefault().post(msg);
    }

    public static void postBleDataOnBus(StatusConstants.MsgEventType type, int[] dataArray) {
        MessageEvent msg = new MessageEvent();
        msg.messageType= type;
        // The array reference itself is stored, so later changes to it are visible to subscribers
        // holding the event.
        msg.dataArray = dataArray;
        EventBus.getDefault().post(msg);
    }

    public static void postBleDataOnBus(StatusConstants.MsgEventType type, String s) {
        MessageEvent msg = new MessageEvent();
        msg.messageType= type;
        msg.msg = s;
        EventBus.getDefault().post(msg);
    }

    /**
     * Carries the value together with a device address.
     */
    public static void postBleDataOnBus(StatusConstants.MsgEventType type, int singleValue, String  address) {
        MessageEvent msg = new MessageEvent();
        msg.messageType= type;
        msg.singleValue = singleValue;
        msg.address = address;
        EventBus.getDefault().post(msg);
    }

    /**
     * Carries the value together with a test index.
     */
    public static void postBleDataOnBus(StatusConstants.MsgEventType type, int singleValue, int testIndex) {
        MessageEvent msg = new MessageEvent();
        msg.messageType= type;
        msg.singleValue = singleValue;
        msg.testIndex = testIndex;
        EventBus.getDefault().post(msg);
    }

    public static void postBleDataOnBus(StatusConstants.MsgEventType type, BleDevice dev) {
        MessageEvent msg = new MessageEvent();
        msg.messageType= type;
        msg.bleDevice = dev;
        EventBus.getDefault().post(msg);
    }

}
