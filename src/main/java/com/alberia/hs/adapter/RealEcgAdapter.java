/*
 * Shows a run's per-segment rows, each built from a list of strings. bind parses the distance and
 * the pace, places the heart rates as they are, and adds the ECG abnormal count when one is
 * present. Each field is read by its index, so the field order must hold. Indexes 0 to 4 must
 * exist and 0 and 1 must parse as numbers, or bind throws.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.utils.RunUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 跑步的分段（每公里）数据。每段是 SportDataManager 写的字符串列表：
 * 距离(米)/配速(秒)/最大心率/最小心率/平均心率/心电分析结果(异常次数，可为空)/累计数据量
 */
public class RealEcgAdapter extends RowListAdapter<ArrayList<String>, RealEcgAdapter.ViewHolder> {

    public RealEcgAdapter(Context context, List<ArrayList<String>> datas) {
        super(context, datas, R.layout.item_real_ecg);
    }

    @Override
    ViewHolder createHolder(View row) {
        return new ViewHolder(row);
    }

    @Override
    void bind(ViewHolder holder, ArrayList<String> data) {
        // The last segment's distance is the run's whole distance, e.g. "5300.0", so it shows as 5.30.
        float km = Float.parseFloat(data.get(0)) / 1000f;
        holder.tvDis.setText(String.format(context.getString(R.string.item_km_value), RunUtil.INSTANCE.formatNumber(km, 2)));
        // Pace is whole seconds per km; for example, "330" is passed to secondTime as 330. A
        // decimal string such as "330.0" would not parse as an int.
        holder.tvSpeed.setText(RunUtil.INSTANCE.secondTime(Integer.parseInt(data.get(1))));
        holder.tvHr.setText(String.format(context.getString(R.string.item_hr_value), data.get(4)) + "  "
                + String.format(context.getString(R.string.record_max_min), data.get(2), data.get(3)));
        // A list with only five fields has no ECG result and is treated like an empty one, which
        // leaves the text blank.
        String ecgResult = data.size() > 5 ? data.get(5) : "";
        if (TextUtils.isEmpty(ecgResult)) {
            holder.tvEcg.setText("");
        } else {
            holder.tvEcg.setText(String.format(context.getString(R.string.item_abnormal_value), ecgResult));
            // The result is compared as text: exactly "0" is gray, and any other non-empty value,
            // such as "3", is red.
            holder.tvEcg.setTextColor(context.getResources().getColor(
                    "0".equals(ecgResult) ? R.color.default_text_color_gray : R.color.default_text_color_red));
        }
    }

    /**
     * Holds the text views of item_real_ecg. They are looked up once, when RowListAdapter inflates
     * the row.
     */
    static class ViewHolder {
        TextView tvDis;
        TextView tvSpeed;
        TextView tvHr;
        TextView tvEcg;

        ViewHolder(View row) {
            tvDis = row.findViewById(R.id.tv_dis);
            tvSpeed = row.findViewById(R.id.tv_speed);
            tvHr = row.findViewById(R.id.tv_hr);
            tvEcg = row.findViewById(R.id.tv_ecg);
        }
    }
}
