package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.utils.FoodUtils;

/**
 * Views of item_food_row, the row shared by the four food adapters: a health-level dot, the
 * name, the calories and the amount.
 */
class FoodRowHolder {
    View point;
    TextView tvName;
    TextView tvCal;
    TextView tvUnit;

    FoodRowHolder(View view) {
        point = view.findViewById(R.id.point);
        tvName = view.findViewById(R.id.tv_name);
        tvCal = view.findViewById(R.id.tv_cal);
        tvUnit = view.findViewById(R.id.tv_unit);
    }

    /**
     * Sets the dot and the name. healthLevel 0 green, 1 yellow, anything else red.
     */
    void setFood(String name, int healthLevel) {
        tvName.setText(name);
        point.setBackgroundResource(FoodUtils.getHealthPoint(healthLevel));
    }

    /**
     * 克 for unitType FOOD_FEN_KE, otherwise 毫升, as the rule dialogs show it.
     */
    static String getDefaultUnit(Context context, int unitType) {
        return context.getString(unitType == Constants.FOOD_FEN_KE ? R.string.ke_unit : R.string.haosheng_unit);
    }
}
