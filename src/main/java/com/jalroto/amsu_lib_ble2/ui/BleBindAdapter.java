/*
 * Feeds a list of bound BLE devices into a list widget, one row per device showing its name, a
 * logo and a connection status. getView inflates or reuses a row through a ViewHolder and picks
 * the logo from the name prefix. It marks the row connected only when the global current device in
 * BleMainProxy and the global connect flag in StatusConstants both agree with the row's MAC
 * address. Because that shared state is read inside getView, a row shows a new status only after
 * it is redrawn, for example after notifyDataSetChanged.
 */
package com.jalroto.amsu_lib_ble2.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;

import java.util.List;

public class BleBindAdapter extends BaseAdapter {

    private Context context;
    private List<BleDevice> datas;

    class ViewHolder {
        TextView tvBleName;
        TextView tvStatus;
        ImageView ivLogo;
    }

    public BleBindAdapter(Context context, List<BleDevice> datas) {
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
        // Rows are recycled: a new row is inflated and its views cached in the tag only once, and
        // later calls reuse them, so every field must be reset below.
        if (convertView == null) {
            currentHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.v_ble_bind_item, null);
            currentHolder.tvBleName = convertView.findViewById(R.id.tv_ble_name);
            currentHolder.tvStatus = convertView.findViewById(R.id.tv_ble_status);
            currentHolder.ivLogo = convertView.findViewById(R.id.iv_ble);
            convertView.setTag(currentHolder);
        } else {
            currentHolder = (ViewHolder) convertView.getTag();
        }
        BleDevice bleDevice = datas.get(position);
        currentHolder.tvBleName.setText(bleDevice.getLEName());
        BleDevice bleConnectDevice = BleMainProxy.BLE_CUR_CONNECT;
        boolean connectState = StatusConstants.BLE_CONNECT;
        // Names starting with AMSU_E get one logo, and every other name gets the second logo.
        if (bleDevice.getLEName().startsWith("AMSU_E")){
            currentHolder.ivLogo.setImageResource(R.drawable.device_v6);
        }else {
            currentHolder.ivLogo.setImageResource(R.drawable.device_xdt);
        }
        // Both the stored device and the connect flag are needed; a device still stored while the
        // flag is false shows as unconnected.
        if (bleConnectDevice != null && connectState) {
            // The null check keeps a row with no MAC from matching, since TextUtils.equals would
            // treat two null MACs as equal.
            if (bleDevice.getMac() != null && TextUtils.equals(bleConnectDevice.getMac(), bleDevice.getMac())) {
                setConnect(currentHolder.tvStatus);
            } else {
                setDisconnect(currentHolder.tvStatus, context.getString(R.string.unconnected));
            }
        } else {
            setDisconnect(currentHolder.tvStatus, context.getString(R.string.unconnected));
        }

        return convertView;
    }

    private void setConnect(TextView tvStatus) {
        tvStatus.setText(context.getString(R.string.connected));
        tvStatus.setTextColor(context.getResources().getColor(R.color.main_theme_color));
        Drawable logoDrawable = context.getResources().getDrawable(R.drawable.icon_ble_connect);
        // setCompoundDrawables draws nothing unless bounds are set, so the icon is first sized to
        // its minimum dimensions.
        logoDrawable.setBounds(0, 0, logoDrawable.getMinimumWidth(), logoDrawable.getMinimumHeight());
        tvStatus.setCompoundDrawables(logoDrawable, null, null, null);

    }

    private void setDisconnect(TextView tvStatus, String text) {
        tvStatus.setText(text);
        tvStatus.setTextColor(context.getResources().getColor(R.color.text_color_gray));
        // Clearing the icon matters because a recycled row may still carry the connected icon.
        tvStatus.setCompoundDrawables(null, null, null, null);
        tvStatus.setCompoundDrawablePadding(10);
    }
}
