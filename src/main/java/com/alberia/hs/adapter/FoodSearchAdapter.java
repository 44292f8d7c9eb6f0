package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alberia.hs.R;
import com.alberia.hs.entity.FoodSearchEntity;

import java.util.List;

/**
 * 食物搜索结果：名字和每 100 克（毫升）的热量
 */
public class FoodSearchAdapter extends BaseAdapter {

    private Context context;
    private List<FoodSearchEntity> datas;

    public FoodSearchAdapter(Context context, List<FoodSearchEntity> datas) {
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
     * FoodSearchAct uses the row id as the index into its result list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FoodRowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_food_row, parent, false);
            holder = new FoodRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FoodRowHolder) convertView.getTag();
        }
        FoodSearchEntity entity = datas.get(position);
        holder.setFood(entity.name, entity.health_level);
        // Catalog calories are per 100 g or ml.
        holder.tvCal.setText(entity.calories + context.getString(R.string.calories_unit) + "/100"
                + FoodRowHolder.getDefaultUnit(context, entity.unit_type));
        holder.tvUnit.setVisibility(View.GONE);
        return convertView;
    }
}
