/*
 * Lists favourite and custom foods in the food row. bind sets the name and health dot, then writes
 * a calorie text whose form depends on isDiy, and hides the amount column.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.FoodEntity;

import java.util.List;

/**
 * 收藏的食物和自定义食物：名字和每份热量（如 "130千卡/100克"）
 */
public class FoodAddAdapter extends RowListAdapter<FoodEntity, FoodRowHolder> {

    public FoodAddAdapter(Context context, List<FoodEntity> datas) {
        super(context, datas, R.layout.item_food_row);
    }

    @Override
    FoodRowHolder createHolder(View row) {
        return new FoodRowHolder(row);
    }

    @Override
    void bind(FoodRowHolder holder, FoodEntity entity) {
        holder.setFood(entity.foodName, entity.healthLevel);
        // Resolved once here because both branches append it. unitType FOOD_FEN_KE gives 克; any
        // other value gives 毫升.
        String defaultUnit = FoodRowHolder.getDefaultUnit(context, entity.unitType);
        if (entity.isDiy == 1) {
            // A custom food states its calories per 100 of the default unit, as DiyFoodRuleDialog does.
            holder.tvCal.setText(String.format(context.getString(R.string.food_label3), String.valueOf(entity.caloric)) + defaultUnit);
        } else {
            // Non-custom entries read as calories over weigh and unit. For example, caloric 130
            // and weigh 100 with 克 give "130" plus the calorie unit plus "/100克".
            holder.tvCal.setText(entity.caloric + context.getString(R.string.calories_unit) + "/" + entity.weigh + defaultUnit);
        }
        holder.tvUnit.setVisibility(View.GONE);
    }
}
