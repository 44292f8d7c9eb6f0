package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alberia.hs.R;
import com.alberia.hs.entity.RecordBmiEntity;
import com.alberia.hs.utils.DateUtil;

import java.util.List;
import java.util.Locale;

/**
 * 体重记录列表：时间、体重和体脂率，手动记录带"手动"标签
 */
public class BmiRecordAdapter extends BaseAdapter {

    private Context context;
    private List<RecordBmiEntity> datas;

    public BmiRecordAdapter(Context context, List<RecordBmiEntity> datas) {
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
        RecordBmiEntity entity = datas.get(position);
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.time, context.getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA));
        holder.tvValue.setText(entity.weight + context.getString(R.string.weight_unit));
        holder.tvMsg.setVisibility(View.VISIBLE);
        holder.tvMsg.setText(entity.fatMass + "%");
        holder.showDiy(context, entity.isDiy);
        return convertView;
    }
}
