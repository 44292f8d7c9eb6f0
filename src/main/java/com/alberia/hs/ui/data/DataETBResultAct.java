/*
 * Shows one measured value received through the "type" and "value" extras, collects symptoms and a
 * free-text note, and for type 3 a measurement time slot, then passes an ETBRecordEntity to
 * DataETBSaveAct. setData picks the title, label and unit for the type and decides where the value
 * goes: type 4 into cholesterolTotal, type 5 into uricAcidValue, and type 3 into tangValue until a
 * slot is confirmed in the dialog. Saving fills symptoms, note and time, and for type 3 first
 * requires a chosen slot.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.SelectItemAdapter;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.view.DoubleSelectDialog;
import com.alberia.hs.view.TopbarView;
import com.alberia.hs.view.WaveView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DataETBResultAct extends BaseAct implements View.OnClickListener{
    private WaveView waveHeader;
    private GridView gvData;
    /**
     * Twelve symptom labels in grid order; the adapter's selection is what gets saved.
     */
    private List<String> datas = new ArrayList<>();
    private SelectItemAdapter adapter;
    private int type;
    private TextView tvLabel,tvValue,tvUnit,etOhter,tvOther;
    private View tangLayer;
    private TextView etTang;
    /**
     * Built up in stages: setData writes type and value, the time dialog writes a glucose slot,
     * and save adds symptoms, note and time.
     */
    private ETBRecordEntity etbSaveEntity;
    /**
     * The type 3 reading is held here until the dialog copies it into one slot; it stays 0 for
     * other types.
     */
    private float tangValue;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_etb_result);
        initView();
        initData();
    }

    private void initView() {
        topbarView = (TopbarView)findViewById(R.id.topbar);
        etOhter = findViewById(R.id.et_other);
        tvOther = findViewById(R.id.tv_other);

        tangLayer = findViewById(R.id.tang_layer);
        etTang = findViewById(R.id.et_time);
        etTang.setOnClickListener(this);

        tvLabel = findViewById(R.id.tv_label);
        tvUnit = findViewById(R.id.tv_unit);
        tvValue = findViewById(R.id.tv_value);
        waveHeader = findViewById(R.id.waveHeader);

        initGV();

        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.input_layer).setOnClickListener(this);
    }

    private void initGV(){
        gvData = (GridView)findViewById(R.id.gv_data);
        gvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                adapter.chiceState((int)l);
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

        adapter = new SelectItemAdapter(this, datas);
        gvData.setAdapter(adapter);
    }

    private void initData() {
        etbSaveEntity = new ETBRecordEntity();
        // A missing type defaults to 0, which matches no case in setData, so only the value and
        // wave are updated.
        type = getIntent().getIntExtra("type",0);
        float value = getIntent().getFloatExtra("value",0f);
        setData(type,value);
    }

    private void setData(int type,float value){
        etbSaveEntity.type = type;
        switch (type){
            case 4:
                etbSaveEntity.cholesterolTotal = value;
                topbarView.setTitle(getString(R.string.data_xuezhi1));
                tvLabel.setText(getText(R.string.xuezhi_label));
                tvUnit.setText(getString(R.string.mmol_unit));
                tangLayer.setVisibility(View.GONE);
                break;
            case 5:
                // Uric acid is stored truncated, e.g. 356.7 becomes 356.
                etbSaveEntity.uricAcidValue = (int)value;
                topbarView.setTitle(getString(R.string.data_niaosuan1));
                tvLabel.setText(getText(R.string.niaosuan));
                tvUnit.setText(getString(R.string.umol_unit));
                tangLayer.setVisibility(View.GONE);
                break;
            case 3:
                topbarView.setTitle(getString(R.string.data_tang1));
                tvLabel.setText(getText(R.string.tang_label));
                tvUnit.setText(getString(R.string.mmol_unit));
                tangLayer.setVisibility(View.VISIBLE);
                // Glucose is not stored on the entity yet; chooseTimeDialog writes it into the
                // slot field matching the chosen time.
                tangValue = value;
                break;

        }
        // Runs for every type, including unmatched ones, so the raw value is always shown and
        // drives the wave.
        tvValue.setText(String.valueOf(value));
        waveHeader.setProgress(value);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.et_time:
                chooseTimeDialog();
                break;
            case R.id.input_layer:
                String value = etOhter.getText().toString();
                Intent intent = new Intent(DataETBResultAct.this,DataEditInputAct.class);
                // The current note goes to the editor so it opens with the existing text; request
                // code 111 is matched in onActivityResult.
                intent.putExtra("value",value);
                startActivityForResult(intent, 111);
                break;
            case R.id.tv_save:
                // For glucose the dialog's "time/status" text is the only proof a slot was picked;
                // if it is empty, a toast is shown and nothing is saved.
                if(type == 3 && TextUtils.isEmpty(etTang.getText().toString())){
                    AppToastUtil.showShortToast(DataETBResultAct.this,getString(R.string.data_tang5));
                    return;
                }
                List<String> selectChices = adapter.getSelectChice();
                // Symptoms are stored as a JSON array only when at least one is selected;
                // otherwise the field keeps the entity's default.
                if(selectChices != null && selectChices.size() > 0){
                    etbSaveEntity.symptom = new Gson().toJson(selectChices);
                }
                // The record time is when Save is pressed, not when the measurement was passed in.
                etbSaveEntity.time = System.currentTimeMillis();
                etbSaveEntity.symptomExtend = etOhter.getText().toString();
                etbSaveEntity.isDiy = 0;
                Intent intent1 = new Intent(DataETBResultAct.this,DataETBSaveAct.class);
                intent1.putExtra("entity",etbSaveEntity);
                startActivity(intent1);
                finish();
                break;
        }
    }

    /**
     * 显示选择时间dialog
     */
    private void chooseTimeDialog() {
        // The same string is used as the toast when saving glucose without a slot.
        String title = getString(R.string.data_tang5);
        // Eight time slots; confirmClick matches the chosen label text against these same
        // resources, not the index.
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.lingchen));
        items.add(getString(R.string.kongfu));
        items.add(getString(R.string.zaocanhou));
        items.add(getString(R.string.wucanqian));
        items.add(getString(R.string.wucanhou));
        items.add(getString(R.string.wancanqian));
        items.add(getString(R.string.wancanhou));
        items.add(getString(R.string.shuiqian));
        ArrayList<String> items1 = new ArrayList<>();
        items1.add(getString(R.string.weiyongyao));
        items1.add(getString(R.string.yiyongyao));
        DoubleSelectDialog dialog = new DoubleSelectDialog(this, R.style.BottomDialog);
        // Both wheels start at index 0.
        dialog.initData(title, items,0, items1,0, new DoubleSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String time, String status) {
                // The chained assignment sets all eight slot fields to 0; a time label that
                // matches none of the branches below leaves them all 0.
                etbSaveEntity.beforeDownGlyx = etbSaveEntity.breakfastGlyxBf = etbSaveEntity.breakfastGlyxAf = etbSaveEntity.lunchGlyxBf
                        = etbSaveEntity.lunchGlyxAf = etbSaveEntity.dinnerGlyxBf = etbSaveEntity.dinnerGlyxAf = etbSaveEntity.beforeSleepGlyx = 0;
                if(TextUtils.equals(getString(R.string.lingchen),time)){
                    // Each confirm writes one slot and clears the one an earlier choice set.
                    etbSaveEntity.beforeDownGlyx = tangValue;
                }else if(TextUtils.equals(getString(R.string.kongfu),time)){
                    etbSaveEntity.breakfastGlyxBf = tangValue;
                }else if(TextUtils.equals(getString(R.string.zaocanhou),time)){
                    etbSaveEntity.breakfastGlyxAf = tangValue;
                }else if(TextUtils.equals(getString(R.string.wucanqian),time)){
                    etbSaveEntity.lunchGlyxBf = tangValue;
                }else if(TextUtils.equals(getString(R.string.wucanhou),time)){
                    etbSaveEntity.lunchGlyxAf = tangValue;
                }else if(TextUtils.equals(getString(R.string.wancanqian),time)){
                    etbSaveEntity.dinnerGlyxBf = tangValue;
                }else if(TextUtils.equals(getString(R.string.wancanhou),time)){
                    etbSaveEntity.dinnerGlyxAf = tangValue;
                }else if(TextUtils.equals(getString(R.string.shuiqian),time)){
                    etbSaveEntity.beforeSleepGlyx = tangValue;
                }
                // Shown as, e.g., "time/status"; the medication status is only displayed, and no
                // entity field is set from it.
                String text = time +"/" +status ;
                etTang.setText(text);
            }

            @Override
            public void cancelClick() {

            }
        });
        dialog.show();
        // The dialog is stretched to the full screen width and anchored to the bottom.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(p);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result, such as from backing out, leaves the note unchanged; resultCode is not
        // checked.
        if(data != null){
            switch (requestCode){
                case 111:
                    String value = data.getStringExtra("input");
                    etOhter.setText(value);
                    // The counter shows the note length out of 15, e.g. "abc" gives "3/15".
                    int index = value.length();
                    tvOther.setText(index+"/15");
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
