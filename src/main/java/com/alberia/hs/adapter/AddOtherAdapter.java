package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;

import java.util.List;

/**
 * 扫描到的可添加设备：设备名和信号强度
 */
public class AddOtherAdapter extends BaseAdapter {

    private Context context;
    private List<BleDevice> datas;

    public AddOtherAdapter(Context context, List<BleDevice> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    /**
     * AddDeviceAct uses the row id as the index into its device list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_row, parent, false);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.ivSignal = convertView.findViewById(R.id.iv_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BleDevice device = datas.get(position);
        holder.tvName.setText(device.getLEName());
        // Same bands as the BLE library's device list: above -50 strong, above -70 medium, else weak.
        int rssi = device.getRssi();
        if (rssi > -50 && rssi <= 0) {
            holder.ivSignal.setImageResource(R.drawable.signal3);
        } else if (rssi > -70 && rssi <= -50) {
            holder.ivSignal.setImageResource(R.drawable.signal2);
        } else {
            holder.ivSignal.setImageResource(R.drawable.signal1);
        }
        return convertView;
    }

    class ViewHolder {
        TextView tvName;
        ImageView ivSignal;
    }
}
