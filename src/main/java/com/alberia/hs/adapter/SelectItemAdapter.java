package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alberia.hs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 症状多选网格：点击切换选中状态，getSelectChice 按网格顺序返回选中的文字（保存为症状 JSON）
 */
public class SelectItemAdapter extends BaseAdapter {

    private Context context;
    private List<String> datas;
    /**
     * Positions of the chosen cells.
     */
    private List<Integer> chices = new ArrayList<>();

    public SelectItemAdapter(Context context, List<String> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * Toggles the cell at position and redraws the grid.
     */
    public void chiceState(int position) {
        if (chices.contains(position)) {
            chices.remove(Integer.valueOf(position));
        } else {
            chices.add(position);
        }
        notifyDataSetChanged();
    }

    /**
     * The chosen texts in grid order, whatever order they were tapped in; empty when none.
     */
    public List<String> getSelectChice() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (chices.contains(i)) {
                result.add(datas.get(i));
            }
        }
        return result;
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
     * The screens toggle by row id, so it equals the position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_choice, parent, false);
        }
        TextView tvItem = convertView.findViewById(R.id.tv_item);
        boolean chosen = chices.contains(position);
        tvItem.setText(datas.get(position));
        // The background selector shows the chosen state.
        tvItem.setSelected(chosen);
        tvItem.setTextColor(context.getResources().getColor(chosen ? R.color.white : R.color.default_text_color_black));
        return convertView;
    }
}
