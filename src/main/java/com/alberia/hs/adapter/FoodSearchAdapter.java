/*
 * Lists food search results in the food row. bind sets the name and health dot from the catalog
 * fields and writes the calories per 100 of the default unit. For example, calories 52 with a
 * unit_type other than FOOD_FEN_KE reads "52" plus the calorie unit plus "/100毫升".
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.FoodSearchEntity;

import java.util.List;

/**
 * 食物搜索结果：名字和每 100 克（毫升）的热量
 */
public class FoodSearchAdapter extends RowListAdapter<FoodSearchEntity, FoodRowHolder> {

    public FoodSearchAdapter(Context context, List<FoodSearchEntity> datas) {
        super(context, datas, R.layout.item_food_row);
    }

    @Override
    FoodRowHolder createHolder(View row) {
        return new FoodRowHolder(row);
    }

    @Override
    void bind(FoodRowHolder holder, FoodSearchEntity entity) {
        holder.setFood(entity.name, entity.health_level);
        // Catalog calories are per 100 g or ml.
        holder.tvCal.setText(entity.calories + context.getString(R.string.calories_unit) + "/100"
                + FoodRowHolder.getDefaultUnit(context, entity.unit_type));
        // The amount column is hidden on every bind, so a search row shows only the name and the
        // calorie text.
        holder.tvUnit.setVisibility(View.GONE);
    }
}
