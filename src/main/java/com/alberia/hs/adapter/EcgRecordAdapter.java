package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alberia.hs.R;
import com.alberia.hs.entity.EcgRecordEntity;
import com.alberia.hs.utils.DateUtil;

import java.util.List;
import java.util.Locale;

/**
 * 心电记录列表：时间、平均心率、最高/最低心率和心律异常次数（有异常时红色）
 */
public class EcgRecordAdapter extends BaseAdapter {

    private Context context;
    private List<EcgRecordEntity> datas;

    public EcgRecordAdapter(Context context, List<EcgRecordEntity> datas) {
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
        EcgRecordEntity entity = datas.get(position);
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.time, context.getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA));
        holder.tvValue.setText(String.format(context.getString(R.string.item_hr_value), String.valueOf(entity.AHR)));
        holder.tvMsg.setVisibility(View.VISIBLE);
        holder.tvMsg.setText(String.format(context.getString(R.string.record_max_min), String.valueOf(entity.MaxHR), String.valueOf(entity.MinHR))
                + "  " + String.format(context.getString(R.string.item_abnormal_value), String.valueOf(entity.arhythmiaTimes)));
        holder.tvMsg.setTextColor(context.getResources().getColor(entity.arhythmiaTimes > 0
                ? R.color.default_text_color_red : R.color.default_text_color_gray));
        // isDiy of an ECG record tells a local file from a server one, not a manual entry.
        holder.tvTag.setVisibility(View.GONE);
        return convertView;
    }
}
