/*
 * Lists scanned BLE devices. RowListAdapter inflates item_device_row once per recycled row and
 * passes each device to bind. bind sets the device name and picks one of three signal icons from
 * the RSSI.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;

import java.util.List;

/**
 * 扫描到的可添加设备：设备名和信号强度
 */
public class AddOtherAdapter extends RowListAdapter<BleDevice, DeviceRowHolder> {

    public AddOtherAdapter(Context context, List<BleDevice> datas) {
        super(context, datas, R.layout.item_device_row);
    }

    @Override
    DeviceRowHolder createHolder(View row) {
        return new DeviceRowHolder(row);
    }

    @Override
    void bind(DeviceRowHolder holder, BleDevice device) {
        holder.tvName.setText(device.getLEName());
        // Same bands as the BLE library's device list: above -50 strong, above -70 medium, else weak.
        int rssi = device.getRssi();
        // The bands are checked from the top down. For example, -60 fails the first test and
        // passes the second, giving signal2. A positive reading fails both tests and falls through
        // to signal1.
        if (rssi > -50 && rssi <= 0) {
            holder.ivSignal.setImageResource(R.drawable.signal3);
        } else if (rssi > -70 && rssi <= -50) {
            holder.ivSignal.setImageResource(R.drawable.signal2);
        } else {
            holder.ivSignal.setImageResource(R.drawable.signal1);
        }
    }
}
