/*
 * First step of creating or editing a record. It collects a name through EditInputAct and a date
 * through a DatePicker. When an "entity" extra is present, both fields are pre-filled, and the
 * record's id and picture URL are kept. Save checks the date first and then the name, and passes
 * title, timestamp, id and pic on to TJBGCreatePhotoAct with request code 111. When that step
 * returns an Intent, this screen returns result code 11 and finishes, which makes TJBGAct reload.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.TJBGEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.login.EditInputAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.view.TopbarView;
import com.alberia.hs.view.datepicker.DatePicker;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TJBGCreateAct extends BaseAct implements View.OnClickListener {

    private final int REQUEST_EDIT_NICKNAME = 100;
    private TextView tvTime;
    /**
     * A value of 0 means no date has been chosen yet, and save refuses until one is. It is set
     * from the entity or when the picker is confirmed.
     */
    private long createTime;
    private TextView tvName;
    private TJBGEntity entity;
    private String name;
    /**
     * Stays 0 when no entity is passed in, and is forwarded to the photo step either way.
     */
    private int id;
    private String pic;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_tjbg_create);
        topbarView=findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date is validated before the name, so when both are missing only the date
                // message is shown.
                if (createTime==0){
                    AppToastUtil.showShortToast(TJBGCreateAct.this,getString(R.string.tjbg_label_5));
                    return;
                }
                if (TextUtils.isEmpty(name)){
                    AppToastUtil.showShortToast(TJBGCreateAct.this,getString(R.string.tjbg_label_6));
                    return;
                }
                Intent intent=new Intent(TJBGCreateAct.this,TJBGCreatePhotoAct.class);
                intent.putExtra("title",name);
                intent.putExtra("timestamp",createTime);
                intent.putExtra("id",id);
                intent.putExtra("pic",pic);
                startActivityForResult(intent, 111);
            }
        });
        tvTime=findViewById(R.id.tv_time);
        findViewById(R.id.time_layer).setOnClickListener(this);
        tvName=findViewById(R.id.tv_name);
        tvName.setOnClickListener(this);

        // Without an entity, every field keeps its default: no name, createTime 0, id 0 and no
        // pic.
        entity = getIntent().getParcelableExtra("entity");
        if (entity != null) {
            //昵称
            name = entity.title;
            tvName.setText(name);

            createTime = entity.timestamp;
            // format(Object) treats the long as epoch milliseconds. The yyyy-MM-dd output is what
            // showBirDialog later splits on "-".
            String time = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(createTime);
            tvTime.setText(time);

            id=entity.id;
            pic=entity.picture_url;
        }
    }

    private void showBirDialog() {

        Date newDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(newDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;//0-11
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePicker picker = new DatePicker(this);
        picker.setTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setLabelTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setCancelTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setSubmitTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(CommonUtil.dip2px(this, 10));
        // The allowed range runs from 1990-01-01 to today, and setSelectedItem needs month as
        // 1-12, hence the +1 above.
        picker.setRangeEnd(year, month, day);
        picker.setRangeStart(1990, 1, 1);
        if (TextUtils.isEmpty(tvTime.getText())) {
            picker.setSelectedItem(year, month, day);
        } else {
            // Reuses the date already shown. Text in the yyyy-MM-dd form splits into year, month
            // and day. A non-numeric part or fewer than three parts throws, and the catch falls
            // back to today.
            String[] dateStr = tvTime.getText().toString().split("-");
            try {
                picker.setSelectedItem(Integer.parseInt(dateStr[0]), Integer.parseInt(dateStr[1]), Integer.parseInt(dateStr[2]));
            } catch (Exception e) {
                picker.setSelectedItem(year, month, day);
            }

        }
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // createTime changes only when a date is confirmed here. It is converted from the
                // joined string by DateUtil.strToTime, and the same string becomes the label.
                String time = year + "-" + month + "-" + day;
                createTime = DateUtil.strToTime(time);
                tvTime.setText(time);
            }
        });
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
                // The wheel listeners only update the title preview. They do not change createTime
                // or the label.
                picker.setTitleText(year + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String month) {
                picker.setTitleText(picker.getSelectedYear() + "-" + month + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDayWheeled(int index, String day) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + day);
            }
        });
        picker.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.time_layer:
                showBirDialog();
                break;
            case R.id.tv_name:
                // Passes the current name as the initial value. The edited text comes back in
                // onActivityResult as "input".
                gotoIunputAct(REQUEST_EDIT_NICKNAME, getString(R.string.user_name_label), name);
                break;
        }
    }
    private void gotoIunputAct(int requestType, String title, String content) {
        Intent intent = new Intent(this, EditInputAct.class);
        intent.putExtra("title", title);
        intent.putExtra("value", content);
        startActivityForResult(intent, requestType);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result code of 0 (cancelled) returns before the switch and also skips the super call.
        if (resultCode==0)return;
        switch (requestCode)
        {
            case REQUEST_EDIT_NICKNAME:
                if (data!=null) {
                    name = data.getStringExtra("input");
                    tvName.setText(name);
                }
                break;
            // The photo step has finished with data. Code 11 with an empty Intent is enough for
            // TJBGAct, which checks only request code 111 and a non-null Intent before reloading.
            case 111:
                if (data!=null){
                    //添加成功
                    Intent intent=new Intent();
                    setResult(11,intent);
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
