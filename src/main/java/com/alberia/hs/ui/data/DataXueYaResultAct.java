/*
 * Shows a systolic and diastolic reading passed in as int intent extras, with a wave gauge for
 * each. The user marks items from a twelve-entry grid and can write a short note on a separate
 * edit screen. On save, the selections, note and reading go into one XYSaveEntity. That entity is
 * passed to DataXueYaSaveAct, and this screen closes.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.SelectItemAdapter;
import com.alberia.hs.entity.XYSaveEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.view.WaveView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 血压结果
 **/
public class DataXueYaResultAct extends BaseAct {
    private GridView gvData;
    private TextView tvSystolicValue; // 收缩压
    private WaveView wvSystolic;
    private TextView tvDiastolicValue; // 舒张压
    private WaveView wvDiastolic;
    private TextView etOhter;
    private TextView tvOther;
    /**
     * Option labels in grid order; SelectItemAdapter is built over this list, so its entries
     * follow this order.
     */
    private List<String> datas = new ArrayList<>();
    private SelectItemAdapter adapter;
    /**
     * Created and given the reading in initData, then completed in saveClick, so initData has to
     * run before any save.
     */
    private XYSaveEntity xySaveEntity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_xy_result);
        // initView must come first, because initData writes into the views it looks up.
        initView();
        initData();
    }

    private void initView() {
        tvSystolicValue = findViewById(R.id.tv_shuo);
        wvSystolic = findViewById(R.id.waveShuo);
        tvDiastolicValue = findViewById(R.id.tv_shu);
        wvDiastolic = findViewById(R.id.waveShu);
        etOhter = findViewById(R.id.et_other);
        tvOther = findViewById(R.id.tv_other);

        initGV();

        findViewById(R.id.input_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current note goes along as "value" so the editor opens with it; the edited
                // text comes back through onActivityResult with request code 111.
                String otherTxt = etOhter.getText().toString();
                Intent intent = new Intent(DataXueYaResultAct.this, DataEditInputAct.class);
                intent.putExtra("value", otherTxt);
                startActivityForResult(intent, 111);
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClick();
            }
        });
    }

    private void initGV() {
        gvData = (GridView) findViewById(R.id.gv_data);
        gvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is toggled by its row id narrowed to int, not by the position argument.
                adapter.chiceState((int) id);
            }
        });

        datas.add(getString(R.string.xuezhi_select_1));
        datas.add(getString(R.string.xuezhi_select_2));
        datas.add(getString(R.string.xuezhi_select_3));
        datas.add(getString(R.string.xuezhi_select_4));
        datas.add(getString(R.string.xuezhi_select_5));
        datas.add(getString(R.string.xuezhi_select_6));
        datas.add(getString(R.string.xuezhi_select_7));
        datas.add(getString(R.string.xuezhi_select_8));
        datas.add(getString(R.string.xuezhi_select_9));
        datas.add(getString(R.string.xuezhi_select_10));
        datas.add(getString(R.string.xuezhi_select_11));
        datas.add(getString(R.string.xuezhi_select_12));
        // The adapter is created only after all labels are in datas.
        adapter = new SelectItemAdapter(this, datas);
        gvData.setAdapter(adapter);
    }

    private void initData() {
        xySaveEntity = new XYSaveEntity();
        // The timestamp is taken when this screen opens, not when the user saves.
        xySaveEntity.timestamp = System.currentTimeMillis();
        // A missing extra reads as 0, which shows "0" and an empty gauge.
        int systolic = getIntent().getIntExtra("systolic", 0);
        tvSystolicValue.setText(String.valueOf(systolic));
        // Float division scales the gauge against 250 for systolic and 150 for diastolic; for
        // example, 125 gives 0.5 and diastolic 75 gives 0.5.
        wvSystolic.setProgress(systolic / 250f);
        xySaveEntity.systolic = systolic;

        int diastolic = getIntent().getIntExtra("diastolic", 0);
        tvDiastolicValue.setText(String.valueOf(diastolic));
        wvDiastolic.setProgress(diastolic / 150f);
        xySaveEntity.diastolic = diastolic;
    }

    /**
     * 保存
     */
    private void saveClick() {
        List<String> listCache = adapter.getSelectChice();
        // status is set only when at least one item is selected, as a JSON array of the chosen
        // labels such as ["a","b"]; otherwise the field is left untouched.
        if (listCache != null && listCache.size() > 0) {
            xySaveEntity.status = new Gson().toJson(listCache);
        }
        String other = etOhter.getText().toString();
        xySaveEntity.other = other;
        xySaveEntity.isDiy = 0;

        Intent intent = new Intent(this, DataXueYaSaveAct.class);
        intent.putExtra("entity", xySaveEntity);
        startActivity(intent);
        // Closing here means back from the save screen skips this result screen.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result data, as when the editor is left without returning one, the note stays as
        // it was; resultCode is not checked.
        if (data != null) {
            if (requestCode == 111) {
                String input = data.getStringExtra("input");
                etOhter.setText(input);
                int size = input.length();
                // The counter shows the note length against 15; for example, "hello" gives "5/15".
                tvOther.setText(size + "/" + 15);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
