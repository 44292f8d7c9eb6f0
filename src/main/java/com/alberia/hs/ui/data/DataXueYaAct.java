/*
 * Collects one manual entry and hands it to DataXueYaSaveAct as an XYSaveEntity. The entry holds a
 * date-time, two integer readings picked from wheels, any number of preset items and a free-text
 * note. initData seeds the entity with 115, 75 and the current time; each picker writes straight
 * into xySaveEntity and its TextView, and the save handler reads them back. The two reading
 * pickers share showSelectDialog and use the entity's current value to compute the starting
 * position. The note is edited in DataEditInputAct and comes back through onActivityResult under
 * request code 111.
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
import com.alberia.hs.entity.XYSaveEntity;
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

/**
 * 血压数据
 */
public class DataXueYaAct extends BaseAct implements View.OnClickListener {

    private TextView tvDate, tvShou, tvShu, etOhter, tvOther;
    private GridView gvData;
    private List<String> datas = new ArrayList<>();
    /**
     * Shared by every dialog callback and by the save handler; it is created once in initData.
     */
    private XYSaveEntity xySaveEntity;
    private SelectItemAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_data_xueya);
        initView();
        initData();
    }

    private void initView() {
        tvDate = findViewById(R.id.tv_date);
        findViewById(R.id.date_layer).setOnClickListener(this);

        tvShou = findViewById(R.id.tv_shou);
        findViewById(R.id.shou_layer).setOnClickListener(this);

        tvShu = findViewById(R.id.tv_shu);
        findViewById(R.id.shu_layer).setOnClickListener(this);

        etOhter = findViewById(R.id.et_other);
        tvOther = findViewById(R.id.tv_other);

        findViewById(R.id.tv_save).setOnClickListener(this);

        initGV();

        // The note row has its own listener instead of a case in the onClick switch, which has
        // none for input_layer.
        findViewById(R.id.input_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String etContent = etOhter.getText().toString();
                Intent intent = new Intent(DataXueYaAct.this, DataEditInputAct.class);
                intent.putExtra("value", etContent);
                startActivityForResult(intent, 111);
            }
        });
    }

    private void initGV() {
        gvData = findViewById(R.id.gv_data);
        gvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the adapter's item id, not the position, so getItemId decides which entry
                // chiceState receives.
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
        xySaveEntity = new XYSaveEntity();
        // These defaults are not shown on screen; they set the starting position of the two
        // pickers, for example 115 sits at position 65.
        xySaveEntity.systolic = (115);
        xySaveEntity.diastolic = (75);
        xySaveEntity.timestamp = (System.currentTimeMillis());
        String timeFormat = DateUtil.getTimeFormat(xySaveEntity.timestamp, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvDate.setText(timeFormat);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                // Because the entity already holds defaults, the check is on the TextViews, which
                // are filled only by confirming a picker, so each reading must be confirmed once
                // before saving.
                if (TextUtils.isEmpty(tvShou.getText().toString())) {
                    AppToastUtil.showShortToast(this, getString(R.string.data_xueya3));
                    return;
                }
                if (TextUtils.isEmpty(tvShu.getText().toString())) {
                    AppToastUtil.showShortToast(this, getString(R.string.data_xueya5));
                    return;
                }

                // Chosen items become a JSON array string such as ["a","b"]; with none chosen,
                // status keeps whatever it already held.
                List<String> selectChice = adapter.getSelectChice();
                if (null != selectChice && selectChice.size() > 0) {
                    xySaveEntity.status = new Gson().toJson(selectChice);
                }
                xySaveEntity.other = etOhter.getText().toString();
                xySaveEntity.isDiy = 1;

                // The entity travels as an intent extra, so XYSaveEntity must be Serializable or
                // Parcelable; finish() keeps Back from returning to this form.
                Intent intent = new Intent(this, DataXueYaSaveAct.class);
                intent.putExtra("entity", xySaveEntity);
                startActivity(intent);
                finish();

                break;
            case R.id.date_layer:
                showBirDialog();
                break;
            case R.id.shou_layer:
                chooseShouDialog();
                break;
            case R.id.shu_layer:
                chooseShuDialog();
                break;

        }
    }

    /**
     * 选择收缩压
     */

    private void chooseShouDialog() {
        String title = getString(R.string.data_xueya3);
        ArrayList<String> shou = new ArrayList<>();
        int index = 0;
        int i = 0;
        // Values 50 to 250 give 201 entries and i counts them, so the match gets index j - 50, for
        // example 115 gives 65; a value outside the range leaves index at 0, the entry "50".
        for (int j = 50; j <= 250; j++) {
            i++;
            if (xySaveEntity.systolic == j) {
                index = i - 1;
            }
            shou.add("" + j);
        }

        showSelectDialog(title, index, shou, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String select) {
                // The selection is always one of the number strings built above, so parseInt gets
                // a valid integer.
                xySaveEntity.systolic = Integer.parseInt(select);
                tvShou.setText(select);
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * 选择舒张压
     */
    private void chooseShuDialog() {
        String title = getString(R.string.data_xueya5);
        ArrayList<String> shuZhang = new ArrayList<>();
        int index = 0;
        int i = 0;
        // Values 20 to 150 give 131 entries; the default 75 lands at position 55, and a value out
        // of range falls back to 0, the entry "20".
        for (int j = 20; j <= 150; j++) {
            i++;
            if (xySaveEntity.diastolic == j) {
                index = i - 1;
            }
            shuZhang.add("" + j);
        }

        showSelectDialog(title, index, shuZhang, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String select) {
                xySaveEntity.diastolic = Integer.parseInt(select);
                tvShu.setText(select);
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    private void showSelectDialog(String title, int index, ArrayList<String> shou, BottomSelectDialog.IBottomDialogInteface listener) {
        BottomSelectDialog bangDialog = new BottomSelectDialog(this, R.style.BottomDialog);
        bangDialog.initData(title, shou, index, listener);
        bangDialog.show();
        // After show(), the dialog's window is widened to the screen width and pinned to the
        // bottom.
        android.view.WindowManager.LayoutParams params = bangDialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(this);
        bangDialog.getWindow().setAttributes(params);
        bangDialog.getWindow().setGravity(Gravity.BOTTOM);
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
                // The parts are joined as "year/month/day hour:minute", parsed to milliseconds by
                // DateUtil.strToTime2, then reformatted so tvDate shows what was stored.
                long strToTime2 = DateUtil.strToTime2(year + "/" + month + "/" + day + " " + hour + ":" + minute);
                xySaveEntity.timestamp = (strToTime2);
                String timeFormat = DateUtil.getTimeFormat(xySaveEntity.timestamp, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
                tvDate.setText(timeFormat);
            }
        });
        picker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result with data updates the note regardless of resultCode; the counter shows the
        // length against 15, for example "hello" gives "5/15".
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
