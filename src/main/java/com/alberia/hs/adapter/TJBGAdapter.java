/*
 * Lists health check reports in item_tjbg_row rows. createHolder caches the title and date
 * TextViews in a ViewHolder. bind then writes the report title and its timestamp, formatted with
 * the date_yyyy_MM_dd pattern from string resources.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.TJBGEntity;
import com.alberia.hs.utils.DateUtil;

import java.util.List;
import java.util.Locale;

/**
 * 体检报告列表：标题和体检日期
 */
public class TJBGAdapter extends RowListAdapter<TJBGEntity, TJBGAdapter.ViewHolder> {

    public TJBGAdapter(Context context, List<TJBGEntity> datas) {
        super(context, datas, R.layout.item_tjbg_row);
    }

    @Override
    ViewHolder createHolder(View row) {
        return new ViewHolder(row);
    }

    @Override
    void bind(ViewHolder holder, TJBGEntity entity) {
        holder.tvTitle.setText(entity.title);
        // The pattern is read from resources on every bind, and Locale.CHINA fixes the formatting
        // locale whatever language the device uses.
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.timestamp, context.getString(R.string.date_yyyy_MM_dd), Locale.CHINA));
    }

    static class ViewHolder {
        TextView tvTitle;
        TextView tvDate;

        /**
         * Both views are looked up once per row view, so later binds of that row only set text.
         */
        ViewHolder(View row) {
            tvTitle = row.findViewById(R.id.tv_title);
            tvDate = row.findViewById(R.id.tv_date);
        }
    }
}
