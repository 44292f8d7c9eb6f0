/*
 * Feeds a list of unbound BLE devices into a list widget, one row per device. Each row shows the
 * device name, a three-level signal icon derived from the RSSI, and a status telling whether the
 * device is already bound by someone else. Rows are recycled through a ViewHolder kept in the view
 * tag, so the icon and the text are set on every call.
 */
package com.jalroto.amsu_lib_ble2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.BleUtil;

import java.util.List;

public class BleNoBindAdapter extends BaseAdapter {

    private Context context;
    private List<BleDevice> datas;




    public BleNoBindAdapter(Context context, List<BleDevice> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list yields an empty list instead of a crash.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder currentHolder;
        if (convertView == null) {
            currentHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.v_ble_nobind_item, null);
            currentHolder.tvBleName = convertView.findViewById(R.id.tv_nobind_name);
            currentHolder.tvStatus = convertView.findViewById(R.id.tv_status);
            currentHolder.ivWifi = convertView.findViewById(R.id.iv_wifi);
            convertView.setTag(currentHolder);
        } else {
            currentHolder = (ViewHolder) convertView.getTag();
        }
        BleDevice bleDevice = datas.get(position);
        currentHolder.tvBleName.setText(bleDevice.getLEName());

        int rssi = bleDevice.getRssi();
        // Signal bands: above -50 up to 0 is high, above -70 up to -50 is medium, and everything
        // else, including positive values, is low. For example, -50 gives medium and -70 gives
        // low.
        if (rssi > -50 && rssi <= 0) {
            currentHolder.ivWifi.setImageResource(R.drawable.icon_wifi_h);
        } else if (rssi > -70 && rssi <= -50) {
            currentHolder.ivWifi.setImageResource(R.drawable.icon_wifi_m);
        } else {
            currentHolder.ivWifi.setImageResource(R.drawable.icon_wifi_l);
        }

        // Only bindByOther changes the text; every other bind type shows the click-to-bind prompt.
        StatusConstants.DeviceBindType type = BleUtil.getBindByType(bleDevice.getBindType());
        if (type== StatusConstants.DeviceBindType.bindByOther){
            currentHolder.tvStatus.setText(context.getString(R.string.isOtherBind));
        }else {
            currentHolder.tvStatus.setText(context.getString(R.string.click_bind));
        }
        return convertView;
    }

    class ViewHolder {
        TextView tvBleName;
        TextView tvStatus;
        ImageView ivWifi;
    }
}
