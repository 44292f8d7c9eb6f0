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
 * 收藏的食物和自定义食物：名字和每份热量（如 "130千卡/100克"）
 */
public class FoodAddAdapter extends BaseAdapter {

    private Context context;
    private List<FoodEntity> datas;

    public FoodAddAdapter(Context context, List<FoodEntity> datas) {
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
     * The food tabs use the row id as the index into their list.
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
        String defaultUnit = FoodRowHolder.getDefaultUnit(context, entity.unitType);
        if (entity.isDiy == 1) {
            // A custom food states its calories per 100 of the default unit, as DiyFoodRuleDialog does.
            holder.tvCal.setText(String.format(context.getString(R.string.food_label3), String.valueOf(entity.caloric)) + defaultUnit);
        } else {
            holder.tvCal.setText(entity.caloric + context.getString(R.string.calories_unit) + "/" + entity.weigh + defaultUnit);
        }
        holder.tvUnit.setVisibility(View.GONE);
        return convertView;
    }
}
