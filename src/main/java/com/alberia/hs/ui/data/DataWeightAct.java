/*
 * Collects a weight entry: a date and time, a weight and a body fat value, each chosen through a
 * picker dialog and shown in its TextView. The chosen values live in fields that start from the
 * current time and the stored user profile. Saving requires a weight picked in this screen. It
 * passes the three values with isDiy set to 1 to DataBmiSaveAct and closes this activity.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.DoubleSelectDialog;
import com.alberia.hs.view.datepicker.DateTimePicker;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 输入体重指标
 */
public class DataWeightAct extends BaseAct implements View.OnClickListener {

    private TextView tvDate;
    private TextView tvWeight;
    private TextView tvBfr;

    private UserInfoEntity user;
    /**
     * Milliseconds since the epoch; starts at the moment the screen opens and is replaced by the
     * picker's choice.
     */
    private long timestamp;
    /**
     * Preloaded from the profile but not shown, so tvWeight stays empty until the weight dialog is
     * used.
     */
    private float weight;
    /**
     * If the body fat dialog is never used, the profile's value is sent on save unchanged.
     */
    private float bfr;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_data_weight);
        tvDate = (TextView) findViewById(R.id.tv_date);
        findViewById(R.id.date_layer).setOnClickListener(this);

        tvWeight = (TextView) findViewById(R.id.tv_weight);
        findViewById(R.id.weight_layer).setOnClickListener(this);

        tvBfr = (TextView) findViewById(R.id.tv_bfr);
        findViewById(R.id.bfr_layer).setOnClickListener(this);

        timestamp = System.currentTimeMillis();
        String time = DateUtil.getTimeFormat(timestamp, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvDate.setText(time);

        user = UserUtil.getUser();
        // A blank entity stands in when no user is stored, so the two field reads below do not
        // dereference null.
        if (user == null){
            user = new UserInfoEntity();
        }
        weight = user.weight;
        bfr = user.bodyfat;

        findViewById(R.id.tv_save).setOnClickListener(this);
    }



    private void showBirDialog() {
        //隐藏软键盘
        CommonUtil.hideSoftKeyboard(this);
        DateTimePicker dateTimePicker = new DateTimePicker(this, 0, 3);
        dateTimePicker.setTextColor(getResources().getColor(R.color.main_theme_color));
        dateTimePicker.setLabelTextColor(getResources().getColor(R.color.main_theme_color));
        dateTimePicker.setCancelTextColor(getResources().getColor(R.color.default_text_color_black));
        dateTimePicker.setSubmitTextColor(getResources().getColor(R.color.default_text_color_black));
        dateTimePicker.setCanceledOnTouchOutside(true);
        dateTimePicker.setUseWeight(true);
        dateTimePicker.setTopPadding(CommonUtil.dip2px(this,10));
        dateTimePicker.setResetWhileWheel(false);
        dateTimePicker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
            @Override
            public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                // The picked parts are joined as year/month/day hour:minute, the text
                // DateUtil.strToTime2 turns into milliseconds for timestamp.
                String fomatTime = year + "/" + month + "/" + day + " "+ hour + ":"+ minute ;
                long timeMillions = DateUtil.strToTime2(fomatTime);
                timestamp = timeMillions;
                String time = DateUtil.getTimeFormat(timestamp, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
                tvDate.setText(time);
            }
        });
        dateTimePicker.show();
    }

    /**
     * First wheel offers whole values 3 to 60 and second wheel one decimal digit 0 to 9, so the
     * result has one decimal place.
     */
    private void chooseBfrDialog() {
        String title = getString(R.string.data_weight5);
        ArrayList<String> fData = new ArrayList<>();
        int count = 0, selectPos = 0;
        for (int i = 3; i <= 60; i++) {
            count++;

            // count already includes i, so the value at i sits at index count - 1, which is i - 3;
            // for 20 that is index 17.
            if (20 == i) {
                selectPos = (count - 1);
            }
            fData.add(i + "");
        }

        ArrayList<String> sData = new ArrayList<>();
        for (int i = 0; i <= 9; i++) {
            sData.add(i + "");
        }

        DoubleSelectDialog dialog = new DoubleSelectDialog(this, R.style.BottomDialog);
        dialog.isShowPoint(true);
        dialog.initData(title, fData, selectPos, sData, 0, new DoubleSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String firstVal, String secondVal) {
                // The two wheel values are joined around a point, e.g. "20" and "5" give 20.5.
                String val = firstVal + "." + secondVal;
                bfr = Float.parseFloat(val);
                tvBfr.setText(val);
            }

            @Override
            public void cancelClick() {

            }
        });
        dialog.show();
        // The window is widened to the screen width and pinned to the bottom after show(), so the
        // dialog appears as a full-width bottom sheet.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void chooseWeightDialog() {
        String title = getString(R.string.data_weight3);
        ArrayList<String> fData = new ArrayList<>();
        int count = 0, selectPos = 0;
        // Whole values 30 to 200 with 60 preselected; its index is 60 - 30 = 30.
        for (int i = 30; i <= 200; i++) {
            count++;

            if (60 == i) {
                selectPos = (count - 1);
            }
            fData.add(i + "");
        }

        ArrayList<String> sData = new ArrayList<>();
        for (int i = 0; i <= 9; i++) {
            sData.add(i + "");
        }

        DoubleSelectDialog dialog = new DoubleSelectDialog(this, R.style.BottomDialog);
        dialog.isShowPoint(true);
        dialog.initData(title, fData, selectPos, sData, 0, new DoubleSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String firstVal, String secondVal) {

                // E.g. "72" and "3" give 72.3; the text shown and the float stored come from the
                // same string.
                String val = firstVal + "." + secondVal;
                weight = Float.parseFloat(val);
                tvWeight.setText(val);
            }

            @Override
            public void cancelClick() {

            }
        });
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.date_layer:
                showBirDialog();
                break;
            case R.id.weight_layer:
                chooseWeightDialog();
                break;
            case R.id.bfr_layer:
                chooseBfrDialog();
                break;
            case R.id.tv_save:
                // The check reads the TextView, not the weight field, because only the weight
                // dialog fills tvWeight; a profile weight alone cannot be saved.
                if (TextUtils.isEmpty(tvWeight.getText().toString())){
                    AppToastUtil.showShortToast(this,getString(R.string.data_weight3));
                    return;
                }
                Intent intent = new Intent(this,DataBmiSaveAct.class);
                intent.putExtra("weight",weight);
                intent.putExtra("bfr",bfr);
                intent.putExtra("timestamp",timestamp);
                // isDiy is always 1 on this path.
                intent.putExtra("isDiy",1);
                startActivity(intent);
                // This screen is finished, so going back from the save screen skips it.
                finish();
                break;
        }
    }
}
