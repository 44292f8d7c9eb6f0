/*
 * Lists the user's saved devices in the device row. bind shows the custom name when one is set,
 * otherwise the device name, and hides the signal icon.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.DeviceEntity;

import java.util.List;

/**
 * 我的设备：设备名（有自定义名字时显示自定义名字）
 */
public class MyDeviceAdapter extends RowListAdapter<DeviceEntity, DeviceRowHolder> {

    public MyDeviceAdapter(Context context, List<DeviceEntity> datas) {
        super(context, datas, R.layout.item_device_row);
    }

    @Override
    DeviceRowHolder createHolder(View row) {
        return new DeviceRowHolder(row);
    }

    @Override
    void bind(DeviceRowHolder holder, DeviceEntity entity) {
        // Both a null and an empty userdefinedName fall back to deviceName, as TextUtils.isEmpty
        // treats them alike.
        holder.tvName.setText(TextUtils.isEmpty(entity.userdefinedName) ? entity.deviceName : entity.userdefinedName);
        holder.ivSignal.setVisibility(View.GONE);
    }
}
