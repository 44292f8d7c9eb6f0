/*
 * Fills the shared record row for weight records. RecordListAdapter supplies the row and its
 * holder. bind writes the time, the weight with its unit and the body fat percentage, then lets
 * the holder show or hide the manual tag.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.RecordBmiEntity;
import com.alberia.hs.utils.DateUtil;

import java.util.List;
import java.util.Locale;

/**
 * 体重记录列表：时间、体重和体脂率，手动记录带"手动"标签
 */
public class BmiRecordAdapter extends RecordListAdapter<RecordBmiEntity> {

    public BmiRecordAdapter(Context context, List<RecordBmiEntity> datas) {
        super(context, datas);
    }

    @Override
    void bind(RecordRowHolder holder, RecordBmiEntity entity) {
        // The time is formatted with a fixed Chinese locale, whatever the device language is.
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.time, context.getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA));
        holder.tvValue.setText(entity.weight + context.getString(R.string.weight_unit));
        // The message line is made visible on every bind before the body fat value is written into
        // it.
        holder.tvMsg.setVisibility(View.VISIBLE);
        holder.tvMsg.setText(entity.fatMass + "%");
        holder.showDiy(context, entity.isDiy);
    }
}
