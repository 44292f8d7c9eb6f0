/*
 * Shows six record entries, each a clickable layer paired with a text view giving the last record
 * time, read from the shared MainAct.todayEntity. onCreate fills the six labels once. onClick maps
 * the tapped layer to its screen: ECG, XueYa and weight open their own activities. XueTang, XueZhi
 * and NiaoSuan share DataETBTestAct and are told apart by an integer type passed through
 * gotoETBAct.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.utils.DateUtil;

import java.util.Locale;

public class DataIndexAct extends BaseAct implements View.OnClickListener {

    private TextView tvXueZhiDate;
    private TextView tvXueTangDate;
    private TextView tvNiaosuanDate;
    private TextView tvEcgDate;
    private TextView tvXueYaDate;
    private TextView tvWeightDate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_data_index);

        tvXueZhiDate = findViewById(R.id.tv_xuezhi);
        findViewById(R.id.xuezhi_layer).setOnClickListener(this);
        tvXueTangDate = findViewById(R.id.tv_xuetang);
        findViewById(R.id.xuetang_layer).setOnClickListener(this);
        tvNiaosuanDate = findViewById(R.id.tv_niaosuan);
        findViewById(R.id.niaosuan_layer).setOnClickListener(this);
        tvEcgDate = findViewById(R.id.tv_ecg);
        findViewById(R.id.ecg_layer).setOnClickListener(this);
        tvXueYaDate = findViewById(R.id.tv_xueya);
        findViewById(R.id.xueya_layer).setOnClickListener(this);
        tvWeightDate = findViewById(R.id.tv_weight);
        findViewById(R.id.weight_layer).setOnClickListener(this);

        //更新界面上的记录时间
        if (MainAct.todayEntity != null) {
            // Every timestamp uses the same pattern and Locale.CHINA, then goes into the
            // more_label3 format string, so changing that string's placeholder changes all six
            // rows.
            String time = DateUtil.getTimeFormat(MainAct.todayEntity.lastXZTime, "yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
            tvXueZhiDate.setText(String.format(getString(R.string.more_label3), time));

            time = DateUtil.getTimeFormat(MainAct.todayEntity.lastXTTime, "yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
            tvXueTangDate.setText(String.format(getString(R.string.more_label3), time));

            time = DateUtil.getTimeFormat(MainAct.todayEntity.lastNSTime, "yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
            tvNiaosuanDate.setText(String.format(getString(R.string.more_label3), time));

            time = DateUtil.getTimeFormat(MainAct.todayEntity.lastEcgTime, "yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
            tvEcgDate.setText(String.format(getString(R.string.more_label3), time));

            time = DateUtil.getTimeFormat(MainAct.todayEntity.lastXYTime, "yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
            tvXueYaDate.setText(String.format(getString(R.string.more_label3), time));

            time = DateUtil.getTimeFormat(MainAct.todayEntity.lastTZTime, "yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
            tvWeightDate.setText(String.format(getString(R.string.more_label3), time));
        }
    }

    @Override
    public void onClick(View v) {
        // Cases match the layer ids registered in onCreate, not the tv_* labels. A click from any
        // other view falls through and does nothing.
        switch (v.getId()) {
            case R.id.ecg_layer:
                startActivity(new Intent(this, DataEcgAct.class));
                break;
            case R.id.xuetang_layer:
                // Codes passed to DataETBTestAct are 3 for XueTang, 4 for XueZhi and 5 for
                // NiaoSuan. The uric acid list fragment uses the same 5 on its records and index
                // events.
                gotoETBAct(3);
                break;
            case R.id.xuezhi_layer:
                gotoETBAct(4);
                break;
            case R.id.xueya_layer:
                startActivity(new Intent(this, DataXueYaTestAct.class));
                break;
            case R.id.weight_layer:
                startActivity(new Intent(this, DataBmiTestAct.class));
                break;
            case R.id.niaosuan_layer:
                gotoETBAct(5);
                break;
        }
    }

    /**
     * Starts DataETBTestAct with the code under the "type" extra; this is the one path used by the
     * three measurements that share that screen.
     */
    private void gotoETBAct(int type) {
        Intent intent = new Intent(this, DataETBTestAct.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
