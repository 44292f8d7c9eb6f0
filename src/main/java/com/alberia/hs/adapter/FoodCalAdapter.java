/*
 * Shows the foods logged in a meal. bind sets the name and health dot, the entry's total calories,
 * and the amount as the quantity followed by its unit. FoodRecentAdapter reuses this binding
 * unchanged.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.FoodEntity;

import java.util.List;

/**
 * 一餐里已记录的食物：名字、数量+单位、这份食物的总热量
 */
public class FoodCalAdapter extends RowListAdapter<FoodEntity, FoodRowHolder> {

    public FoodCalAdapter(Context context, List<FoodEntity> datas) {
        super(context, datas, R.layout.item_food_row);
    }

    @Override
    FoodRowHolder createHolder(View row) {
        return new FoodRowHolder(row);
    }

    @Override
    void bind(FoodRowHolder holder, FoodEntity entity) {
        holder.setFood(entity.foodName, entity.healthLevel);
        // caloric of a logged entry is already the total for the chosen quantity.
        holder.tvCal.setText(entity.caloric + context.getString(R.string.calories_unit));
        // A null unit is shown as an empty string instead of the word null, so quantity 2 with no
        // unit reads "2".
        holder.tvUnit.setText(entity.quantity + (entity.unit == null ? "" : entity.unit));
    }
}
