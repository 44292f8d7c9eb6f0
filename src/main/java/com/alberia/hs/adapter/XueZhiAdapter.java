/*
 * Binds each total cholesterol record through RecordListAdapter: the date and minute from
 * date_yyyyMMdd_HHmm, the cholesterolTotal value inside the mmol_value text, the message view
 * hidden and the DIY tag set from isDiy.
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
 * 血脂（总胆固醇）记录列表：时间和 mmol/L 值
 */
public class XueZhiAdapter extends RecordListAdapter<ETBRecordEntity> {

    public XueZhiAdapter(Context context, List<ETBRecordEntity> datas) {
        super(context, datas);
    }

    @Override
    void bind(RecordRowHolder holder, ETBRecordEntity entity) {
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.time, context.getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA));
        holder.tvValue.setText(String.format(context.getString(R.string.mmol_value), String.valueOf(entity.cholesterolTotal)));
        // This list never shows the row's message text.
        holder.tvMsg.setVisibility(View.GONE);
        holder.showDiy(context, entity.isDiy);
    }
}
