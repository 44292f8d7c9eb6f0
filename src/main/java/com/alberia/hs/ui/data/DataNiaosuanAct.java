/*
 * Lets the user build one record from four inputs: a date-time, a value picked from 60 to 1500 in
 * a bottom dialog, any of twelve grid choices, and a free-text note taken from a separate input
 * screen. Every edit lands in the single ETBRecordEntity held by the activity, which initData
 * seeds with the current time and 250. Saving needs the value label to have been filled by the
 * dialog. It then copies the grid choices and the note into the entity, hands the entity to
 * DataETBSaveAct and closes this screen.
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
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.view.BottomSelectDialog;
import com.alberia.hs.view.datepicker.DateTimePicker;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataNiaosuanAct extends BaseAct implements View.OnClickListener {
    private TextView tvDate, tvNiaosuan, etOhter, tvOther;
    private GridView gvData;
    private SelectItemAdapter adapter;
    /**
     * Backing list for the grid adapter, filled once in initGV, so grid positions follow the order
     * in which the twelve strings are added.
     */
    private List<String> datas = new ArrayList<>();

    /**
     * The one record being edited; the dialog callbacks and the save branch write into this object
     * rather than reading values back from the views.
     */
    private ETBRecordEntity etbSaveEntity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_data_niaosuan);
        // initView must run before initData, because initData writes the formatted time into
        // tvDate, and tvDate is only looked up in initView.
        initView();
        initData();
    }

    private void initView() {
        tvDate = (TextView) findViewById(R.id.tv_date);
        findViewById(R.id.date_layer).setOnClickListener(this);

        tvNiaosuan = (TextView) findViewById(R.id.tv_niao);
        findViewById(R.id.niao_layer).setOnClickListener(this);

        etOhter = (TextView) findViewById(R.id.et_other);
        tvOther = (TextView) findViewById(R.id.tv_other);

        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.input_layer).setOnClickListener(this);
        initGV();
    }

    private void initGV() {
        gvData = (GridView) findViewById(R.id.gv_data);
        gvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection state lives in the adapter; the save branch reads it back later
                // through getSelectChice.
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
        adapter = new SelectItemAdapter(this, datas);
        gvData.setAdapter(adapter);
    }

    private void initData() {
        etbSaveEntity = new ETBRecordEntity();
        // Seeds the value with 250, the same entry chooseNSDialog preselects, but tvNiaosuan stays
        // empty, so saving still needs one confirm in that dialog.
        etbSaveEntity.uricAcidValue = 250;
        etbSaveEntity.time = System.currentTimeMillis();
        String strDate = DateUtil.getTimeFormat(etbSaveEntity.time, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvDate.setText(strDate);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_layer:       //日期
                showBirDialog();
                break;
            case R.id.niao_layer:       //尿酸值
                chooseNSDialog();
                break;
            case R.id.input_layer:      //其他输入层
                String isInputStr = etOhter.getText().toString();
                Intent intent = new Intent(this, DataEditInputAct.class);
                intent.putExtra("value", isInputStr);
                // Request code 111 is the one onActivityResult checks; the current note goes out
                // under "value" so the input screen can start from it.
                startActivityForResult(intent, 111);
                break;
            case R.id.tv_save:
                // Checks the label, not the entity, because the entity already holds 250 from
                // initData; only a confirmed pick fills the label.
                if (TextUtils.isEmpty(tvNiaosuan.getText().toString())) {
                    AppToastUtil.showShortToast(this, getString(R.string.data_niaosuan3));
                    return;
                }
                List<String> selectList = adapter.getSelectChice();
                // With no choices selected, symptom is left as it was instead of being set to an
                // empty JSON array.
                if (selectList != null && selectList.size() > 0) {
                    etbSaveEntity.symptom = new Gson().toJson(selectList);
                }
                etbSaveEntity.type = 5;
                etbSaveEntity.symptomExtend = etOhter.getText().toString();
                etbSaveEntity.isDiy = 1;
                Intent intent2 = new Intent(this, DataETBSaveAct.class);
                // The entity travels as an Intent extra, so its type must be Parcelable or
                // Serializable for putExtra to accept it.
                intent2.putExtra("entity", etbSaveEntity);
                startActivity(intent2);
                // finish removes this screen from the back stack, so leaving the save screen does
                // not return to the filled-in form.
                finish();
                break;
        }
    }

    private void showBirDialog() {
        // The keyboard is hidden first so it does not cover the wheel dialog.
        CommonUtil.hideSoftKeyboard(this);
        DateTimePicker picker = new DateTimePicker(this, 0, 3);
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
                //时间转换
                String strDate = year + "/" + month + "/" + day + " " + hour + ":" + minute;//yyyy/MM/dd HH:mm
                // The picked parts are joined as yyyy/MM/dd HH:mm and passed to strToTime2. The
                // resulting time is stored, then formatted with the same pattern as initData, so
                // the label looks the same whether it was set at start or from the picker.
                long time = DateUtil.strToTime2(strDate);
                etbSaveEntity.time = time;
                strDate = DateUtil.getTimeFormat(etbSaveEntity.time, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
                tvDate.setText(strDate);
            }
        });
        picker.show();
    }

    private void chooseNSDialog() {
        String title = getString(R.string.data_niaosuan3) + "(umol/L)";
        ArrayList<String> list = new ArrayList<>();
        int chiceIndex = 0;
        int item = 0;
        // Builds 1441 entries, "60" through "1500". item counts the entries, so at i = 250 item is
        // 191 and chiceIndex becomes 190, the position of "250" in the list.
        for (int i = 60; i <= 1500; i++) {
            item++;
            if (250 == i) {
                chiceIndex = item - 1;
            }
            list.add(i + "");
        }
        BottomSelectDialog dialog = new BottomSelectDialog(this, R.style.BottomDialog);
        dialog.initData(title, list, chiceIndex, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String selectValue) {
                // selectValue comes from the list built above, so parseInt sees only digit
                // strings; the label is set too, and that is what the save check looks at.
                etbSaveEntity.uricAcidValue = Integer.parseInt(selectValue);
                tvNiaosuan.setText(selectValue);
            }

            @Override
            public void cancelClick() {

            }
        });
        dialog.show();
        // Width and gravity are applied to the dialog's window after show, stretching it to the
        // full screen width and pinning it to the bottom.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(p);     //设置生效
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any returned Intent with request code 111 replaces the
        // note.
        if (data != null && requestCode == 111) {
            String inputData = data.getStringExtra("input");
            etOhter.setText(inputData);
            int inputLenth = inputData.length();
            // The counter shows the note length over 15; a 7-character note reads "7/15".
            tvOther.setText(inputLenth + "/15");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
