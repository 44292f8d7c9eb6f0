/*
 * Shows the physiological readings page: six items are filled from MainAct's static today entity,
 * and each value is formatted with a unit format string. Views are looked up in onCreateView and
 * filled in onActivityCreated. initData is private and has no other caller here, so these items
 * are not refreshed when HealthAct handles a profile edit.
 */
package com.alberia.hs.ui.me;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.view.CommonItemView;

public class HealthPhysiologicalFrag extends BaseFrag {

    private CommonItemView danguItem;
    private CommonItemView shousuoItem;
    private CommonItemView niaosuanItem;
    private CommonItemView kongfuItem;
    private CommonItemView canhouItem;
    private CommonItemView shuzhangItem;
    public static HealthPhysiologicalFrag newInstance(){
        return new HealthPhysiologicalFrag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_health_physiological, null);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initView(View rootView) {
       danguItem = (CommonItemView)rootView.findViewById(R.id.dangu_layer);
        shousuoItem = (CommonItemView)rootView.findViewById(R.id.shousuo_layer);
        niaosuanItem = (CommonItemView)rootView.findViewById(R.id.niaosuan_layer);
        kongfuItem = (CommonItemView)rootView.findViewById(R.id.kongfu_layer);
        canhouItem = (CommonItemView)rootView.findViewById(R.id.canhou_layer);
        shuzhangItem = (CommonItemView)rootView.findViewById(R.id.shuzhang_layer);
    }

    private void initData() {
        // With no today entity, every item keeps its layout text.
        if(MainAct.todayEntity != null){
            // Each value goes through String.valueOf first, so the format strings receive text; a
            // cholesterolTotal of 4.5 becomes "4.5" inserted into mmol_value.
            danguItem.setRightText(String.format(getString(R.string.mmol_value),String.valueOf(MainAct.todayEntity.cholesterolTotal)));
            kongfuItem.setRightText(String.format(getString(R.string.mmol_value),String.valueOf(MainAct.todayEntity.beforeTang)));
            canhouItem.setRightText(String.format(getString(R.string.mmol_value),String.valueOf(MainAct.todayEntity.afterTang)));
            // The shousuo and shuzhang items use mmHg_value, niaosuan uses umol_value, and the
            // other three use mmol_value.
            shousuoItem.setRightText(String.format(getString(R.string.mmHg_value),String.valueOf(MainAct.todayEntity.systolicPressure)));
            shuzhangItem.setRightText(String.format(getString(R.string.mmHg_value),String.valueOf(MainAct.todayEntity.diastolicPressure)));
            niaosuanItem.setRightText(String.format(getString(R.string.umol_value),String.valueOf(MainAct.todayEntity.uricAcidValue)));
        }
    }
}
