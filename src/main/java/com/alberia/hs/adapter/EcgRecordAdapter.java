/*
 * Fills the shared record row for ECG records. bind writes the time and the average heart rate,
 * then one line with the max and min rates and the arrhythmia count. That line is coloured by the
 * count. The manual tag is always hidden rather than driven by isDiy.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.EcgRecordEntity;
import com.alberia.hs.utils.DateUtil;

import java.util.List;
import java.util.Locale;

/**
 * 心电记录列表：时间、平均心率、最高/最低心率和心律异常次数（有异常时红色）
 */
public class EcgRecordAdapter extends RecordListAdapter<EcgRecordEntity> {

    public EcgRecordAdapter(Context context, List<EcgRecordEntity> datas) {
        super(context, datas);
    }

    @Override
    void bind(RecordRowHolder holder, EcgRecordEntity entity) {
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.time, context.getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA));
        holder.tvValue.setText(String.format(context.getString(R.string.item_hr_value), String.valueOf(entity.AHR)));
        holder.tvMsg.setVisibility(View.VISIBLE);
        // The max/min text and the abnormal-count text are joined with two spaces into one line.
        holder.tvMsg.setText(String.format(context.getString(R.string.record_max_min), String.valueOf(entity.MaxHR), String.valueOf(entity.MinHR))
                + "  " + String.format(context.getString(R.string.item_abnormal_value), String.valueOf(entity.arhythmiaTimes)));
        // Any count above zero turns the line red and zero leaves it gray. The colour is set on
        // every bind, so a recycled row does not keep the colour of the record it showed before.
        holder.tvMsg.setTextColor(context.getResources().getColor(entity.arhythmiaTimes > 0
                ? R.color.default_text_color_red : R.color.default_text_color_gray));
        // isDiy of an ECG record tells a local file from a server one, not a manual entry.
        holder.tvTag.setVisibility(View.GONE);
    }
}
