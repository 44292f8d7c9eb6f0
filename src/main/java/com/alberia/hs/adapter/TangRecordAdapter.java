/*
 * Binds one day of blood sugar readings per row through RecordListAdapter. The date comes first,
 * then one text line for each slot built from getTangType's value and slot pairs. The message view
 * is hidden and the DIY tag follows isDiy.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.utils.DateUtil;

import java.util.List;
import java.util.Locale;

/**
 * 血糖记录列表：一条记录是一天，列出这天记录过的每个时间段和血糖值
 */
public class TangRecordAdapter extends RecordListAdapter<ETBRecordEntity> {

    public TangRecordAdapter(Context context, List<ETBRecordEntity> datas) {
        super(context, datas);
    }

    @Override
    void bind(RecordRowHolder holder, ETBRecordEntity entity) {
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.time, context.getString(R.string.date_yyyy_MM_dd), Locale.CHINA));
        // getTangType alternates value and slot name, e.g. ["5.6", 空腹, "7.2", 晚餐后].
        List<String> tangType = entity.getTangType(context);
        StringBuilder builder = new StringBuilder();
        // Steps two at a time. The i + 1 < size test stops before a trailing unpaired value, and
        // an empty list leaves the value text empty; the two pairs in the example above give two
        // lines.
        for (int i = 0; i + 1 < tangType.size(); i += 2) {
            // A newline goes only between entries, so the text has no trailing blank line.
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(tangType.get(i + 1)).append("  ")
                    .append(String.format(context.getString(R.string.mmol_value), tangType.get(i)));
        }
        holder.tvValue.setText(builder.toString());
        holder.tvMsg.setVisibility(View.GONE);
        holder.showDiy(context, entity.isDiy);
    }
}
