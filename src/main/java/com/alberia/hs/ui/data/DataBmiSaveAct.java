/*
 * Displays one weight and body-fat measurement together with basal metabolic rate and BMI derived
 * from the height, age and gender of the user returned by UserUtil. When started with a "record"
 * extra it only shows that stored record. Otherwise it builds the measurement from the timestamp,
 * bfr, weight and isDiy extras, shows it, and posts it to RECORD_BMI_URL. A successful upload
 * posts an UpdateIndexEvent with type 6, and the upload is skipped when the activity is recreated
 * from saved state.
 */
package com.alberia.hs.ui.data;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.RecordBmiEntity;
import com.alberia.hs.entity.UpdateIndexEvent;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.BMIView;
import com.alberia.hs.view.WaveView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DataBmiSaveAct extends BaseAct {

    private TextView tvBmiBmi;
    private TextView tvBmiDaixie;
    private TextView tvBmiWeight;
    private TextView tvBmiValue;
    private TextView tvDate;
    private WaveView wvBmi;
    /**
     * Profile values used by setData. They keep the defaults set in onCreate (height 0, age 0,
     * gender 1) when UserUtil has no user.
     */
    private float userHeight;
    private int userAge;
    private int userSex;
    private BMIView bmiView;
    /**
     * Only recomputed when the squared height is non-zero, so with height 0 it stays at its
     * initial 0.
     */
    private float bmi;
    /**
     * True when the activity is recreated with saved state, e.g. after rotation, so the
     * measurement is not uploaded twice.
     */
    private boolean restored;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_bmi_save);
        userHeight = 0;
        userAge = 0;
        userSex = 1;
        restored = savedInstanceState != null;
        initView();
        // initData must follow initView, since setData writes into the views initView looks up.
        initData();
    }

    private void initView() {
        findViewById(R.id.bmi_btn_layer).setVisibility(View.GONE);
        tvDate = (TextView) findViewById(R.id.tv_bmi_date);
        wvBmi = (WaveView) findViewById(R.id.wv_bmi);
        tvBmiValue = (TextView) findViewById(R.id.tv_bmi_value);
        tvBmiWeight = (TextView) findViewById(R.id.tv_bmi_weight);
        tvBmiDaixie = (TextView) findViewById(R.id.tv_bmi_daixie);
        tvBmiBmi = (TextView) findViewById(R.id.tv_bmi_bmi);

        bmiView = (BMIView) findViewById(R.id.bmiview);

        findViewById(R.id.tag_view).setVisibility(View.GONE);
    }

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        UserInfoEntity userEntity = UserUtil.getUser();
        if (userEntity != null) {
            userHeight = userEntity.height;
            userAge = userEntity.age;
            userSex = userEntity.gender;
        }

        // A record passed from the list is only shown; only the extras branch uploads.
        if (getIntent().hasExtra("record")) {
            RecordBmiEntity recordBmiEntity = getIntent().getParcelableExtra("record");
            if (recordBmiEntity != null) {
                setData(recordBmiEntity.time,recordBmiEntity.weight, recordBmiEntity.fatMass);
            }
        } else {
            long timestamp = getIntent().getLongExtra("timestamp", 0);
            // A missing or zero timestamp falls back to the current time.
            if (timestamp == 0) {
                timestamp = System.currentTimeMillis();
            }

            float bfr = getIntent().getFloatExtra("bfr", 0.0f);

            // A zero body-fat value is replaced by MainAct.todayEntity.lastBfr when that entity is
            // available.
            if (bfr == 0 && MainAct.todayEntity != null) {
                bfr = MainAct.todayEntity.lastBfr;
            }
            float weight = getIntent().getFloatExtra("weight", 0.0f);
            // isDiy defaults to 1 when the extra is absent and is sent unchanged with the upload.
            int isDiy = getIntent().getIntExtra("isDiy", 1);
            setData(timestamp,weight, bfr);

            if (!restored) {
                doRequestUpload(timestamp,weight, bfr, isDiy);
            }
        }

    }

    /**
     * 设置数据
     * @param weight
     * @param bfr
     */
    private void setData(long timestamp,float weight, float bfr) {
        String dateFormat = DateUtil.getTimeFormat(timestamp,getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvDate.setText(dateFormat);
        bfr = CommonDataUtil.getFloatValue(bfr, 1);
        // The wave fill is the body-fat percentage over 50, e.g. 25 gives 0.5.
        wvBmi.setProgress(bfr / 50f);
        tvBmiValue.setText(String.valueOf(bfr));
        tvBmiWeight.setText(String.valueOf(weight));

        float thermic;
        // Example for the first formula: 70 kg, 175 cm and 30 years give 66 + 945 + 875 - 204 =
        // 1682. Every gender value other than USER_SEX_MALE takes the second formula.
        if (userSex == Constants.USER_SEX_MALE) { //BMR=66+(13.5×体重kg)+(5.0×身高cm)-(6.8×年龄years)
            thermic = 66f + (weight * 13.5f) + (userHeight * 5.0f) - userAge * 6.8f;
        } else {//BMR=655+(9.6×体重kg)+(1.7×身高cm)-(4.7×年龄years)
            // The same inputs here give 655 + 672 + 297.5 - 141 = 1483.5.
            thermic = 655f + (weight * 9.6f) + (userHeight * 1.7f) - userAge * 4.7f;
        }
        tvBmiDaixie.setText(String.valueOf(CommonDataUtil.getFloatValue(thermic, 1)));

        // Height in cm is divided by 100 before squaring, e.g. 170 cm gives 2.89, so 65 kg yields
        // a BMI of about 22.49.
        float bmiTemp = (userHeight / 100) * (userHeight / 100); //身高cm转化为m
        // With no height the division is skipped instead of dividing by zero.
        if (bmiTemp != 0) {
            bmi = weight / bmiTemp;
        }
        tvBmiBmi.setText(String.valueOf(CommonDataUtil.getFloatValue(bmi, 1)));
        bmiView.setData(bmi, bfr);
    }

    /**
     * 上传保存数据
     *
     * @param weight
     * @param bfr
     * @param isDiy
     */
    private void doRequestUpload(long timestamp,float weight, float bfr, int isDiy) {
        String time = DateUtil.getTimeFormat(timestamp, "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March reads as 2 and is sent as 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Map<String, Object> params = new HashMap<>();
        params.put("time", time);
        params.put("weight", weight);
        params.put("fatMass", bfr);
        params.put("isDiy", isDiy);

        params.put("year", year);
        params.put("month", month);
        params.put("day", day);

        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.RECORD_BMI_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    // Closed first so the dialog goes away even if parsing fails.
                    loadDialogUtils.closeDialog();
                    LogUtil.d("DataBmiSaveAct", "doRequestUpload:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == 200) {
                        UpdateIndexEvent event = new UpdateIndexEvent();
                        event.type = 6;
                        EventBus.getDefault().post(event);
                    }

                    // errDesc is toasted whatever ret is, so the server's message is shown for
                    // success and rejection alike.
                    AppToastUtil.showShortToast(DataBmiSaveAct.this, errDesc);
                } catch (Exception e) {
                    AppToastUtil.showShortToast(DataBmiSaveAct.this, getString(R.string.network_error));
                    LogUtil.e("DataBmiSaveAct", "doRequestUpload fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(DataBmiSaveAct.this, getString(R.string.network_error));
                LogUtil.e("DataBmiSaveAct", "doRequestUpload onFailure:" + e.toString());
            }
        });
    }
}
