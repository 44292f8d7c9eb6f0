package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;

import java.util.List;

/**
 * What the six measurement record adapters share: the item_record_row row; each fills it from its
 * own record in bind.
 */
abstract class RecordListAdapter<T> extends RowListAdapter<T, RecordRowHolder> {

    RecordListAdapter(Context context, List<T> datas) {
        super(context, datas, R.layout.item_record_row);
    }

    @Override
    RecordRowHolder createHolder(View row) {
        return new RecordRowHolder(row);
    }
}
