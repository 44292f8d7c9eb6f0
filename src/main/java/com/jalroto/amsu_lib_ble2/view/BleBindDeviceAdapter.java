/*
 * Feeds BleBind rows to a list view. Each row is drawn as its text plus either a spinner for a
 * step in progress or a state icon for a finished step. The adapter keeps the list it is given
 * rather than a copy, so the owner adds to that same list and calls notifyDataSetChanged. A null
 * list falls back to an empty one. Row views are reused through a holder kept in each view's tag.
 */
package com.jalroto.amsu_lib_ble2.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.entity.BleBind;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙绑定过程Adapter
 */
public class BleBindDeviceAdapter extends BaseAdapter {
    /**
     * This empty default is kept only when the constructor receives null.
     */
    private List<BleBind> bindList = new ArrayList<>();
    private Context context;

    public BleBindDeviceAdapter(Context context, List<BleBind> bindList){
        this.context = context;
        if(bindList != null) {
            this.bindList = bindList;
        }
    }

    @Override
    public int getCount() {
        return bindList.size();
    }

    @Override
    public Object getItem(int position) {
        return bindList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        MyHolder holder = null;
        // A recycled view already carries its holder in its tag, so the findViewById lookups are
        // skipped.
        if (convertView != null) {
            holder = (MyHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.item_ble_bind, null);
            holder = new MyHolder();
            holder.bindProgressBar = (ProgressBar) convertView.findViewById(R.id.bindProgressBar);
            holder.bindTxt = (TextView) convertView.findViewById(R.id.bindTxt);
            holder.bindStateIcon = (ImageView) convertView.findViewById(R.id.bindStateIcon);
            convertView.setTag(holder);
        }

        BleBind bleBind = (BleBind) getItem(i);
        if(bleBind != null) {
            boolean bindState = bleBind.state;
            String content = bleBind.content;
            holder.bindTxt.setText(content);
            // Exactly one of icon and spinner is visible. GONE frees the hidden one's space.
            if(bindState) {
                holder.bindStateIcon.setVisibility(View.VISIBLE);
                holder.bindProgressBar.setVisibility(View.GONE);
            } else {
                holder.bindProgressBar.setVisibility(View.VISIBLE);
                holder.bindStateIcon.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class MyHolder {
        ProgressBar bindProgressBar;
        TextView bindTxt;
        ImageView bindStateIcon;
    }
}
