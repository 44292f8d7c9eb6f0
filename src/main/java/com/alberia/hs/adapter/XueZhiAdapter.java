package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alberia.hs.R;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.utils.DateUtil;

import java.util.List;
import java.util.Locale;

/**
 * 血脂（总胆固醇）记录列表：时间和 mmol/L 值
 */
public class XueZhiAdapter extends BaseAdapter {

    private Context context;
    private List<ETBRecordEntity> datas;

    public XueZhiAdapter(Context context, List<ETBRecordEntity> datas) {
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
     * The record screens use the row id as the index into their list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordRowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_record_row, parent, false);
            holder = new RecordRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RecordRowHolder) convertView.getTag();
        }
        ETBRecordEntity entity = datas.get(position);
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.time, context.getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA));
        holder.tvValue.setText(String.format(context.getString(R.string.mmol_value), String.valueOf(entity.cholesterolTotal)));
        holder.tvMsg.setVisibility(View.GONE);
        holder.showDiy(context, entity.isDiy);
        return convertView;
    }
}
