package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;

/**
 * Views of item_record_row, the row shared by the six measurement record adapters.
 */
class RecordRowHolder {
    TextView tvDate;
    TextView tvValue;
    TextView tvMsg;
    TextView tvTag;

    RecordRowHolder(View view) {
        tvDate = view.findViewById(R.id.tv_date);
        tvValue = view.findViewById(R.id.tv_value);
        tvMsg = view.findViewById(R.id.tv_msg);
        tvTag = view.findViewById(R.id.tv_tag);
    }

    /**
     * isDiy 1 marks a record entered by hand ("手动"); device records show no tag.
     */
    void showDiy(Context context, int isDiy) {
        tvTag.setVisibility(isDiy == 1 ? View.VISIBLE : View.GONE);
        tvTag.setText(context.getString(R.string.shoudong));
    }
}
