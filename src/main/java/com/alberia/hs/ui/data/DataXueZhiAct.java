/*
 * Builds one ETBRecordEntity from user input on a single form and hands it to DataETBSaveAct for
 * saving. initData seeds the entity with the current time and a cholesterolTotal of 4.0. The date
 * picker, the two-wheel value dialog, the twelve-item option grid and the separate text-input
 * screen each write into that same entity or into the form's views. Pressing save needs tvDan to
 * hold text. It then copies the grid choices and the typed text into the entity, starts the save
 * screen and finishes this one.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.SelectItemAdapter;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.view.DoubleSelectDialog;
import com.alberia.hs.view.datepicker.DateTimePicker;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataXueZhiAct extends BaseAct implements View.OnClickListener {
    private TextView tvDate;
    private TextView tvDan;
    private TextView tvOther;
    private TextView etOhter;
    private GridView gvData;
    /**
     * Holds the twelve option labels in grid order; the adapter is built over this same list.
     */
    private List<String> datas = new ArrayList<>();
    private SelectItemAdapter adapter;
    /**
     * The one record this screen fills in. Every handler writes to it and save sends it onward, so
     * it must exist before any click; initData, called from onCreate, creates it.
     */
    private ETBRecordEntity etbSaveEntity;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_data_xuezhi);
        initView();
        initData();
    }

    private void initView() {
        tvDate = findViewById(R.id.tv_date);
        findViewById(R.id.date_layer).setOnClickListener(this);
        tvDan = findViewById(R.id.tv_dan);
        findViewById(R.id.dan_layer).setOnClickListener(this);
        etOhter = findViewById(R.id.et_other);
        tvOther = findViewById(R.id.tv_other);
        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.input_layer).setOnClickListener(this);
        initGV();
    }

    private void initGV() {
        gvData = (GridView) findViewById(R.id.gv_data);
        gvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter receives the row id, not the position, and keeps the selection state
                // that save later reads back through getSelectChice.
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
        adapter = new SelectItemAdapter(DataXueZhiAct.this, datas);
        gvData.setAdapter(adapter);
    }

    private void initData() {
        etbSaveEntity = new ETBRecordEntity();
        // Matches the dialog's default wheel positions, "4" and "0", so confirming without moving
        // them stores the same 4.0.
        etbSaveEntity.cholesterolTotal = 4.0f;
        etbSaveEntity.time = System.currentTimeMillis();
        // Uses the same date_yyyyMMdd_HHmm pattern and Locale.CHINA as the picker callback, so
        // both paths display alike. tvDan is not filled here, so the save check fails until a
        // value is confirmed in the dialog.
        String date = DateUtil.getTimeFormat(etbSaveEntity.time,getString(R.string.date_yyyyMMdd_HHmm),Locale.CHINA);
        tvDate.setText(date);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                String dan = tvDan.getText().toString();
                // The guard reads the label rather than the entity, because cholesterolTotal
                // already holds a default and cannot show whether the user picked a value.
                if (TextUtils.isEmpty(dan)) {
                    AppToastUtil.showShortToast(DataXueZhiAct.this,getString(R.string.data_label10));
                    return;
                }
                List<String> selectChice = adapter.getSelectChice();
                // With no choices, symptom keeps whatever the new entity held. Otherwise it
                // becomes a JSON array of the selected labels, e.g. two picks give
                // ["label1","label2"].
                if (selectChice != null && selectChice.size() > 0) {
                    Gson gson = new Gson();
                    String json = gson.toJson(selectChice);
                    etbSaveEntity.symptom = json;
                }
                etbSaveEntity.type = 4;
                String inputOther = etOhter.getText().toString();
                etbSaveEntity.symptomExtend = inputOther;
                etbSaveEntity.isDiy = 1;
                Intent intent = new Intent(DataXueZhiAct.this,DataETBSaveAct.class);
                // Putting the entity into an Intent extra requires ETBRecordEntity to be
                // Serializable or Parcelable.
                intent.putExtra("entity",etbSaveEntity);
                startActivity(intent);
                // finish removes this form, so going back from the save screen does not return
                // here.
                finish();
                break;
            case R.id.dan_layer:
                chooseDanDialog();
                break;
            case R.id.date_layer:
                showBirDialog();
                break;
            case R.id.input_layer:
                String value = etOhter.getText().toString();
                Intent intent1 = new Intent(DataXueZhiAct.this,DataEditInputAct.class);
                intent1.putExtra("value",value);
                // Request code 111 must match the case in onActivityResult, which reads the edited
                // text back under the "input" key.
                startActivityForResult(intent1,111);
                break;
        }
    }

    private void showBirDialog() {
        CommonUtil.hideSoftKeyboard(DataXueZhiAct.this);
        DateTimePicker picker = new DateTimePicker(DataXueZhiAct.this, 0, 3);
        picker.setTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setLabelTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setCancelTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setSubmitTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(CommonUtil.dip2px(this, 10));
        picker.setResetWhileWheel(false);
        picker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
            @Override
            public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                // The wheel values are joined as year/month/day hour:minute, the form passed to
                // DateUtil.strToTime2. The label is then formatted from the stored time, not from
                // the raw wheel strings.
                String time = year + "/" + month + "/" + day + " " + hour + ":" + minute;
                long timeStamp = DateUtil.strToTime2(time);
                etbSaveEntity.time = timeStamp;
                String dateStr = DateUtil.getTimeFormat(etbSaveEntity.time,getString(R.string.date_yyyyMMdd_HHmm),Locale.CHINA);
                tvDate.setText(dateStr);
            }
        });
        picker.show();
    }

    private void chooseDanDialog() {
        String title = getString(R.string.data_label10);
        List<String> list1 = new ArrayList<>();
        // The integer wheel runs 1 to 10 and the decimal wheel 0 to 9, so the values range from
        // 1.0 to 10.9 in steps of 0.1.
        for (int i = 1; i <= 10; i++) {
            list1.add(i + "");
        }
        List<String> list2 = new ArrayList<>();
        for (int i = 0; i <= 9; i++) {
            list2.add(i + "");
        }
        DoubleSelectDialog dialog = new DoubleSelectDialog(DataXueZhiAct.this, R.style.BottomDialog);
        dialog.isShowPoint(true);
        // Indices 3 and 0 preselect "4" and "0". Confirming 5 and 2 builds "5.2", which is parsed
        // to 5.2f for the entity and shown as text in tvDan, which satisfies the save check.
        dialog.initData(title, list1, 3, list2, 0, new DoubleSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String integer, String point) {
                String strValue = integer + "." + point;
                etbSaveEntity.cholesterolTotal = Float.parseFloat(strValue);
                tvDan.setText(strValue);
            }

            @Override
            public void cancelClick() {
            }
        });
        dialog.show();
        // The window is changed after show(): it is stretched to the full screen width and
        // anchored at the bottom.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = CommonUtil.getScreenWidth(DataXueZhiAct.this); // 设置dialog宽度
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a returned Intent is handled, and resultCode is not checked, so any data that comes
        // back under request 111 replaces the text.
        if (data != null) {
            switch (requestCode) {
                case 111:
                    String inputOtherStr = data.getStringExtra("input");
                    etOhter.setText(inputOtherStr);
                    int length = inputOtherStr.length();
                    // The counter shows the text length out of 15; seven characters read "7/15".
                    tvOther.setText(length+"/"+15);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
