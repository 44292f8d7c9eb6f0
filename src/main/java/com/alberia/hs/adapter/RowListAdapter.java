package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * What the list adapters share: their list, one row layout kept with its holder in the row's tag,
 * and row ids that are positions. Each makes its holder and fills the row from its own item.
 */
abstract class RowListAdapter<T, H> extends BaseAdapter {

    protected Context context;
    private List<T> datas;
    private int rowLayout;

    RowListAdapter(Context context, List<T> datas, int rowLayout) {
        this.context = context;
        this.datas = datas;
        this.rowLayout = rowLayout;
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
     * The screens use the row id as the index into their list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        H holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (H) convertView.getTag();
        }
        bind(holder, datas.get(position));
        return convertView;
    }

    abstract H createHolder(View row);

    abstract void bind(H holder, T entity);
}
