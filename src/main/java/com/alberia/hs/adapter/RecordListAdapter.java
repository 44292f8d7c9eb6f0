package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alberia.hs.R;

import java.util.List;

/**
 * What the six measurement record adapters share: their list and the item_record_row row; each fills
 * the row from its own record in bind.
 */
abstract class RecordListAdapter<T> extends BaseAdapter {

    protected Context context;
    private List<T> datas;

    RecordListAdapter(Context context, List<T> datas) {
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
        bind(holder, datas.get(position));
        return convertView;
    }

    abstract void bind(RecordRowHolder holder, T entity);
}
