package com.jalroto.amsu_lib_ble2.entity;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;

/**
 * What the library posts on the EventBus; which fields are set depends on messageType.
 */
public class MessageEvent {
    public StatusConstants.MsgEventType messageType;
    public int singleValue;
    public String address;
    public String msg;
    public int[] dataArray;
    public int testIndex;
    public SynthesizeEntity Synthesize;
    public BleDevice bleDevice;
}
