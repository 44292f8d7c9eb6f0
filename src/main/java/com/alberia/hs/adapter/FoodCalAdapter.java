package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alberia.hs.R;
import com.alberia.hs.entity.FoodEntity;

import java.util.List;

/**
 * 一餐里已记录的食物：名字、数量+单位、这份食物的总热量
 */
public class FoodCalAdapter extends BaseAdapter {

    protected Context context;
    protected List<FoodEntity> datas;

    public FoodCalAdapter(Context context, List<FoodEntity> datas) {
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
     * The meal lists use the row id as the index into their food list.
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
        FoodEntity entity = datas.get(position);
        holder.setFood(entity.foodName, entity.healthLevel);
        // caloric of a logged entry is already the total for the chosen quantity.
        holder.tvCal.setText(entity.caloric + context.getString(R.string.calories_unit));
        holder.tvUnit.setText(entity.quantity + (entity.unit == null ? "" : entity.unit));
        return convertView;
    }
}
