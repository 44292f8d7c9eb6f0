package com.alberia.hs.service;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 固件升级服务: the firmware-update service that DeviceUpdateAct starts through DfuServiceInitiator.
 * All the work is the library's DfuBaseService; progress reaches DeviceUpdateAct through
 * DfuServiceListenerHelper.
 */
public class DfuService extends DfuBaseService {
}
