package com.alberia.hs.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.hs.R;

/**
 * Views of item_device_row, the row shared by the two device adapters: the name and the signal.
 */
class DeviceRowHolder {
    TextView tvName;
    ImageView ivSignal;

    DeviceRowHolder(View view) {
        tvName = view.findViewById(R.id.tv_name);
        ivSignal = view.findViewById(R.id.iv_item);
    }
}
