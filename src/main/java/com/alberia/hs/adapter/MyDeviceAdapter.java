package com.alberia.hs.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.DeviceEntity;

import java.util.List;

/**
 * 我的设备：设备名（有自定义名字时显示自定义名字）
 */
public class MyDeviceAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceEntity> datas;

    public MyDeviceAdapter(Context context, List<DeviceEntity> datas) {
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
     * MyDeviceAct uses the row id as the index into its device lists.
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
        DeviceEntity entity = datas.get(position);
        holder.tvName.setText(TextUtils.isEmpty(entity.userdefinedName) ? entity.deviceName : entity.userdefinedName);
        holder.ivSignal.setVisibility(View.GONE);
        return convertView;
    }

    class ViewHolder {
        TextView tvName;
        ImageView ivSignal;
    }
}
