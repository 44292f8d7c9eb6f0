/*
 * Collects one manual entry and hands it to DataETBSaveAct as an ETBRecordEntity. The entry holds
 * a date-time, a decimal reading picked from two wheels, a time-of-day slot, any number of preset
 * items and a free-text note. onCreate builds the views and the grid, then initData seeds the
 * entity's time with the current moment. The picker dialogs write straight into the shared fields
 * etbSaveEntity, tangValue and tangType and into the matching TextViews, and the save handler
 * reads those fields back. The note is edited in DataEditInputAct and comes back through
 * onActivityResult under request code 111.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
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

/**
 * 血糖数据
 */

public class DataXueTangAct extends BaseAct implements View.OnClickListener {

    /**
     * tvTime shows the picked slot, etOhter holds the note text and tvOther shows the note's
     * length counter.
     */
    private TextView tvDate, tvTang, tvTime, etOhter, tvOther;
    private GridView gvData;
    private List<String> datas = new ArrayList<>();
    private ETBRecordEntity etbSaveEntity;
    /**
     * tangValue and tangType are filled only by the two picker dialogs and stay 0 and null until
     * the user confirms them; save copies tangValue into one entity field chosen by tangType.
     */
    private float tangValue;
    private String tangType;
    private SelectItemAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_data_xuetang);
        // initView must run before initData, because initData writes into tvDate, which initView
        // looks up.
        initView();
        initData();
    }

    private void initView() {
        tvDate = findViewById(R.id.tv_date);
        findViewById(R.id.date_layer).setOnClickListener(this);

        tvTang = findViewById(R.id.tv_tang);
        findViewById(R.id.tang_layer).setOnClickListener(this);

        tvTime = findViewById(R.id.et_time);
        tvTime.setOnClickListener(this);

        etOhter = findViewById(R.id.et_other);
        tvOther = findViewById(R.id.tv_other);

        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.input_layer).setOnClickListener(this);

        initGV();
    }

    private void initGV() {
        gvData = findViewById(R.id.gv_data);
        gvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the adapter's item id, not the position, to chiceState, so the adapter's
                // getItemId decides which entry is affected.
                adapter.chiceState((int) id);
            }
        });

        // Twelve preset items in fixed order; getSelectChice later returns the chosen ones for the
        // symptom field.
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
        // The record time defaults to now, so saving without opening the date picker stores the
        // moment the screen was created.
        etbSaveEntity.time = (System.currentTimeMillis());
        String timeFormat = DateUtil.getTimeFormat(etbSaveEntity.time, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvDate.setText(timeFormat);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The note is edited on a separate screen that starts with the current text; its reply
            // arrives in onActivityResult under request code 111.
            case R.id.input_layer:
                String etContent = etOhter.getText().toString();
                Intent intent = new Intent(this, DataEditInputAct.class);
                intent.putExtra("value", etContent);
                startActivityForResult(intent, 111);
                break;
            case R.id.tv_save:
                // Saving is gated on the displayed texts, not the fields: tvTang and tvTime are
                // filled only when their dialogs are confirmed, so an untouched reading or slot
                // shows a toast and stops here.
                if (TextUtils.isEmpty(tvTang.getText().toString())) {
                    AppToastUtil.showShortToast(this, getString(R.string.data_tang3));
                    return;
                }
                if (TextUtils.isEmpty(tvTime.getText().toString())) {
                    AppToastUtil.showShortToast(this, getString(R.string.data_tang5));
                    return;
                }

                // Chosen items are stored as a JSON array string, for example ["a","b"]; with none
                // chosen, symptom keeps whatever it already held.
                List<String> selectChice = adapter.getSelectChice();
                if (null != selectChice && selectChice.size() > 0) {
                    etbSaveEntity.symptom = new Gson().toJson(selectChice);
                }
                etbSaveEntity.type = 3; // 设置类型
                etbSaveEntity.symptomExtend = etOhter.getText().toString();
                etbSaveEntity.isDiy = 1;
                // 保存血糖与时间段
                if (TextUtils.equals(getString(R.string.lingchen), tangType)) {
                    // Each branch targets one slot field, and matching uses the same string
                    // resources as the first list in chooseTimeDialog, so each slot maps to one
                    // field; a tangType matching none of them leaves all eight unset.
                    etbSaveEntity.beforeDownGlyx = (tangValue);
                } else if (TextUtils.equals(getString(R.string.kongfu), tangType)) {
                    etbSaveEntity.breakfastGlyxBf = (tangValue);
                } else if (TextUtils.equals(getString(R.string.zaocanhou), tangType)) {
                    etbSaveEntity.breakfastGlyxAf = (tangValue);
                } else if (TextUtils.equals(getString(R.string.wucanqian), tangType)) {
                    etbSaveEntity.lunchGlyxBf = (tangValue);
                } else if (TextUtils.equals(getString(R.string.wucanhou), tangType)) {
                    etbSaveEntity.lunchGlyxAf = (tangValue);
                } else if (TextUtils.equals(getString(R.string.wancanqian), tangType)) {
                    etbSaveEntity.dinnerGlyxBf = (tangValue);
                } else if (TextUtils.equals(getString(R.string.wancanhou), tangType)) {
                    etbSaveEntity.dinnerGlyxAf = (tangValue);
                } else if (TextUtils.equals(getString(R.string.shuiqian), tangType)) {
                    etbSaveEntity.beforeSleepGlyx = (tangValue);
                }

                // The entity travels as an intent extra, so ETBRecordEntity must be Serializable
                // or Parcelable; finish() removes this screen so Back does not return to the
                // filled form.
                Intent intent2 = new Intent(this, DataETBSaveAct.class);
                intent2.putExtra("entity", etbSaveEntity);
                startActivity(intent2);
                finish();

                break;
            case R.id.date_layer:
                showBirDialog();
                break;
            case R.id.tang_layer:
                chooseTangDialog();
                break;
            case R.id.et_time:
                chooseTimeDialog();
                break;
        }
    }

    private void showBirDialog() {
        //先把背景的键盘退出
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
                // The picker's parts are joined as "year/month/day hour:minute" and parsed by
                // DateUtil.strToTime2 into milliseconds, then reformatted so tvDate matches what
                // was stored.
                long strToTime2 = DateUtil.strToTime2(year + "/" + month + "/" + day + " " + hour + ":" + minute);
                etbSaveEntity.time = (strToTime2);
                String timeFormat = DateUtil.getTimeFormat(etbSaveEntity.time, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
                tvDate.setText(timeFormat);
            }
        });
        picker.show();
    }

    /**
     * 选择血糖数据
     */
    private void chooseTangDialog() {
        String title = getString(R.string.data_tang3);
        ArrayList<String> first = new ArrayList<>();
        // The whole part runs from 1 to 30 and the decimal digit from 0 to 9, so readings span 1.0
        // to 30.9.
        for (int i = 1; i <= 30; i++) {
            first.add("" + i);
        }

        ArrayList<String> second = new ArrayList<>();
        for (int i = 0; i <= 9; i++) {
            second.add("" + i);
        }
        DoubleSelectDialog bangDialog = new DoubleSelectDialog(this, R.style.BottomDialog);
        bangDialog.isShowPoint(true);
        // Position 4 of first is the entry "5" and position 0 of second is "0". Confirming "7" and
        // "5" builds the text "7.5", which is parsed to 7.5 and shown in tvTang.
        bangDialog.initData(title, first, 4, second, 0, new DoubleSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String first, String second) {
                String text = first + "." + second;
                tangValue = Float.parseFloat(text);
                tvTang.setText(text);
            }

            @Override
            public void cancelClick() {
            }
        });
        bangDialog.show();
        // After show(), the dialog's window is widened to the screen width and pinned to the
        // bottom.
        android.view.WindowManager.LayoutParams params = bangDialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(this);
        bangDialog.getWindow().setAttributes(params);
        bangDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * 选择时间段
     */
    private void chooseTimeDialog() {
        String title = getString(R.string.data_tang5);
        ArrayList<String> first = new ArrayList<>();
        // The eight slots use the same strings, in the same order, that the save branches compare
        // against.
        first.add(getString(R.string.lingchen));
        first.add(getString(R.string.kongfu));
        first.add(getString(R.string.zaocanhou));
        first.add(getString(R.string.wucanqian));
        first.add(getString(R.string.wucanhou));
        first.add(getString(R.string.wancanqian));
        first.add(getString(R.string.wancanhou));
        first.add(getString(R.string.shuiqian));

        ArrayList<String> second = new ArrayList<>();
        second.add(getString(R.string.weiyongyao));
        second.add(getString(R.string.yiyongyao));
        DoubleSelectDialog timeDialog = new DoubleSelectDialog(this, R.style.BottomDialog);
        timeDialog.initData(title, first, 0, second, 0, new DoubleSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String first, String second) {
                // Only the slot is kept in tangType; the second choice appears in tvTime but is
                // stored nowhere else, so it never reaches the entity.
                tangType = first;
                String text = first + "/" + second;
                tvTime.setText(text);
            }

            @Override
            public void cancelClick() {
            }
        });
        timeDialog.show();
        android.view.WindowManager.LayoutParams params = timeDialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(this);
        timeDialog.getWindow().setAttributes(params);
        timeDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that carries data updates the note, whatever resultCode is; the counter shows
        // the returned length against 15, for example "abc" gives "3/15".
        if (null != data) {
            if (requestCode == 111) {
                String input = data.getStringExtra("input");
                etOhter.setText(input);
                int length = input.length();
                String limter = length + "/15";
                tvOther.setText(limter);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
