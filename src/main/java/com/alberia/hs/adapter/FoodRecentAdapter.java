/*
 * Recent foods reuse FoodCalAdapter's row, holder and binding entirely; only the constructor is
 * declared here.
 */
package com.alberia.hs.adapter;

import android.content.Context;

import com.alberia.hs.entity.FoodEntity;

import java.util.List;

/**
 * 最近添加的食物。保存的是添加时的那一份（数量、单位、总热量），所以与一餐的记录显示相同。
 */
public class FoodRecentAdapter extends FoodCalAdapter {

    public FoodRecentAdapter(Context context, List<FoodEntity> datas) {
        super(context, datas);
    }
}
