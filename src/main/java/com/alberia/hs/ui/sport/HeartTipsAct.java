/*
 * Settings screen with two switches that read and write the heart-time flags through RunSetUtil.
 * Each toggle writes its flag at once. Leaving by the top-bar back button or the system back key
 * returns result code 1 with an empty Intent.
 */
package com.alberia.hs.ui.sport;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.RunSetUtil;
import com.alberia.hs.view.TopbarView;

/**
 * 设置
 */
public class HeartTipsAct extends BaseAct {

    private RunSetUtil runSetUtil;
    private Switch swItem1;
    private Switch swItem2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_heart_tips);

        topbarView = findViewById(R.id.topbar);
        topbarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller gets code 1 whichever way the screen is left; the back-key path below
                // does the same.
                setResult(1, new Intent());
                finish();
            }
        });
        runSetUtil = new RunSetUtil();
        swItem1 = findViewById(R.id.sw_item_1);
        swItem1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runSetUtil.setHeartTime10(isChecked);
            }
        });
        swItem2 = findViewById(R.id.sw_item_2);
        swItem2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runSetUtil.setHeartTime5(isChecked);
            }
        });
        // Listeners are attached before the saved state is applied, so if setting the initial
        // state changes a switch, its listener writes back the same value just read.
        swItem1.setChecked(runSetUtil.getHeartTime10());
        swItem2.setChecked(runSetUtil.getHeartTime5());
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so that the caller
        // receives it.
        setResult(1, new Intent());
        super.onBackPressed();
        finish();
    }
}
