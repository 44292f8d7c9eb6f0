/*
 * Binds each blood pressure record through RecordListAdapter: the time from date_yyyyMMdd_HHmm,
 * and systolic and diastolic joined by a slash inside the mmHg_value text, so 120 and 80 give
 * "120/80".
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.RecordYaEntity;
import com.alberia.hs.utils.DateUtil;

import java.util.List;
import java.util.Locale;

/**
 * 血压记录列表：时间和"收缩压/舒张压 mmHg"
 */
public class YaRecordAdapter extends RecordListAdapter<RecordYaEntity> {

    public YaRecordAdapter(Context context, List<RecordYaEntity> datas) {
        super(context, datas);
    }

    @Override
    void bind(RecordRowHolder holder, RecordYaEntity entity) {
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.time, context.getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA));
        holder.tvValue.setText(String.format(context.getString(R.string.mmHg_value),
                entity.systolicPressure + "/" + entity.diastolicPressure));
        holder.tvMsg.setVisibility(View.GONE);
        // Unlike the sugar and lipid lists, the tag here is always hidden rather than set from a
        // DIY flag.
        holder.tvTag.setVisibility(View.GONE);
    }
}
