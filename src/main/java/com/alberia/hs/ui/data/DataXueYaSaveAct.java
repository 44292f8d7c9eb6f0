/*
 * Displays one reading with its date, value gauges and a health label, and places it on a six-band
 * indicator next to the user's average. An "entity" extra holds a new measurement, which is also
 * uploaded once. A "record" extra is only shown. setData picks the band list for the current
 * reading and for the average separately, choosing whichever of systolic or diastolic sits in the
 * higher band. doRequestUpload posts the fields with a loading dialog, toasts the server message,
 * and announces success with an UpdateIndexEvent.
 */
package com.alberia.hs.ui.data;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.entity.IndicatorEntity;
import com.alberia.hs.entity.RecordYaEntity;
import com.alberia.hs.entity.UpdateIndexEvent;
import com.alberia.hs.entity.XYSaveEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.HealthUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.BPIndicateProgressView;
import com.alberia.hs.view.IndicateProgressView;
import com.alberia.hs.view.WaveView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 血压保存
 **/
public class DataXueYaSaveAct extends BaseAct {
    private final String TAG = "DataXueYaSaveAct";
    private TextView tvDate;
    private TextView tvSystolicValue; // 收缩压
    private WaveView wvSystolic;
    private TextView tvDiastolicValue; // 舒张压
    private WaveView wvDiastolic;
    private BPIndicateProgressView indicateProgressView;
    private TextView tvHealth;

    private XYSaveEntity xySaveEntity;
    /**
     * True when the activity is recreated from saved state; it stops a recreated screen from
     * uploading the same reading again.
     */
    private boolean restored;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_xy_save);
        restored = savedInstanceState != null;
        initView();
        initData();
    }

    private void initView() {
        tvDate = findViewById(R.id.tv_date);
        tvSystolicValue = findViewById(R.id.tv_shuo);
        wvSystolic = findViewById(R.id.waveShuo);
        tvDiastolicValue = findViewById(R.id.tv_shu);
        wvDiastolic = findViewById(R.id.waveShu);
        indicateProgressView = findViewById(R.id.indicator_view);
        tvHealth = findViewById(R.id.tv_health);
    }

    private void initData() {
        // loadDialogUtils is an inherited field, and it must exist before doRequestUpload starts
        // the dialog.
        loadDialogUtils = new LoadDialogUtils(this);
        if (getIntent().hasExtra("entity")) {
            xySaveEntity = getIntent().getParcelableExtra("entity");
            // When both extras are present, "entity" wins and "record" is ignored.
            setData(xySaveEntity.timestamp, xySaveEntity.systolic, xySaveEntity.diastolic);
            if (!restored) {
                doRequestUpload(xySaveEntity);
            }
        } else if (getIntent().hasExtra("record")) {
            // 记录
            RecordYaEntity bean = getIntent().getParcelableExtra("record");
            // A null record leaves every view at its layout default.
            if (bean != null) {
                setData(bean.time, bean.systolicPressure, bean.diastolicPressure);
            }
        }
    }

    /**
     * Values arrive as floats, so the text shows a decimal; for example, 120 is displayed as
     * "120.0".
     */
    private void setData(long timestamp, float systolic, float diastolic) {
        String date = DateUtil.getTimeFormat(timestamp, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvDate.setText(date);

        tvSystolicValue.setText(String.valueOf(systolic));
        // The gauge fill is the value as a fraction of the constant maximum for its side.
        wvSystolic.setProgress(systolic / Constants.XUEYA_SHOU_MAX);

        tvDiastolicValue.setText(String.valueOf(diastolic));
        wvDiastolic.setProgress(diastolic / Constants.XUEYA_SHU_MAX);

        int avgSystolic = 0;
        int avgDiastolic = 0;
        // The in-memory average is preferred and the cached one used as a fallback. If neither
        // exists, both averages stay 0, which lies below every band, so both average levels stay
        // 0.
        HealthAvgEntity healthAvgEntity = MPApp.avgEntity;
        if (healthAvgEntity == null){
            healthAvgEntity = HealthUtils.getAvgCache();
        }
        if (healthAvgEntity != null) {
            // The cast truncates; for example, 118.7 becomes 118.
            avgSystolic = (int) healthAvgEntity.systolicPressure;
            avgDiastolic = (int) healthAvgEntity.diastolicPressure;
        }
        int finalAvgSystolic = avgSystolic;
        int finalAvgDiastolic = avgDiastolic;
        // The formatter ignores the value it is given and always shows the averages as
        // systolic/diastolic, for example "118/76".
        indicateProgressView.setValueFormat(new IndicateProgressView.ValueFormat() {
            @Override
            public String formatValue(String value) {
                return finalAvgSystolic + "/" + finalAvgDiastolic;
            }
        });


        // Bands are half-open, [start, end), and the last also holds its end. Diastolic runs from
        // 20 to 150 and systolic from 50 to 250. Index i in both lists shares a label and colour,
        // so the two levels can be compared directly. Both lists must keep the same length,
        // because the loop reads systolicEntities with the diastolic index.
        List<IndicatorEntity> diastolicEntities = new ArrayList<>();
        diastolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_1), Color.rgb(21, 211, 239), 20f, 60f));
        diastolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_2), Color.rgb(23, 234, 207), 60f, 80f));
        diastolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_3), Color.rgb(255, 248, 50), 80f, 90f));
        diastolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_4), Color.rgb(255, 207, 40), 90f, 100f));
        diastolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_5), Color.rgb(255, 68, 77), 100f, 110f));
        diastolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_6), Color.rgb(27, 20, 151), 110f, 150f));

        List<IndicatorEntity> systolicEntities = new ArrayList<>();
        systolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_1), Color.rgb(21, 211, 239), 50f, 90f));
        systolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_2), Color.rgb(23, 234, 207), 90f, 120f));
        systolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_3), Color.rgb(255, 248, 50), 120f, 140f));
        systolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_4), Color.rgb(255, 207, 40), 140f, 160f));
        systolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_5), Color.rgb(255, 68, 77), 160f, 180f));
        systolicEntities.add(new IndicatorEntity(CommonUtil.getStringById(this, R.string.xueya_value_6), Color.rgb(27, 20, 151), 180f, 250f));

        int diastolicLevel = 0;
        int systolicLevel = 0;
        int avgDiastolicLevel = 0;
        int avgSystolicLevel = 0;
        // A level is the 1-based band index. A value stays at level 0 when it is outside every
        // band, e.g. diastolic 15.
        for (int i = 0; i < diastolicEntities.size(); i++) {
            // Both lists are read at index i, which relies on the equal lengths noted above.
            IndicatorEntity diastolicEntity = diastolicEntities.get(i);
            IndicatorEntity systolicEntity = systolicEntities.get(i);
            // The level == 0 guard keeps the first matching band. For example, diastolic 85
            // matches 80–90 at i = 2, giving level 3, and systolic 135 matches 120–140 at i = 2,
            // also giving level 3.
            if (diastolicLevel == 0 && diastolicEntity.holds(diastolic, i == diastolicEntities.size() - 1)) {
                diastolicLevel = i + 1;
            }
            if (systolicLevel == 0 && systolicEntity.holds(systolic, i == systolicEntities.size() - 1)) {
                systolicLevel = i + 1;
            }
            if (avgDiastolicLevel == 0 && diastolicEntity.holds(avgDiastolic, i == diastolicEntities.size() - 1)) {
                avgDiastolicLevel = i + 1;
            }
            if (avgSystolicLevel == 0 && systolicEntity.holds(avgSystolic, i == systolicEntities.size() - 1)) {
                avgSystolicLevel = i + 1;
            }
        }
        // The side with the higher level decides which list and value are shown, and a tie goes to
        // systolic. For example, systolic 150 (level 4) with diastolic 85 (level 3) shows the
        // systolic bands at 150.
        indicateProgressView.setEntities(diastolicLevel > systolicLevel ? diastolicEntities : systolicEntities);
        // The average chooses its side on its own, so the history band list can belong to a
        // different side than the current one.
        indicateProgressView.setHistoryEntities(avgDiastolicLevel > avgSystolicLevel ? diastolicEntities : systolicEntities);
        // Each value comes from the same side as its band list, so the marker and the band scale
        // match.
        indicateProgressView.setProgress(diastolicLevel > systolicLevel ? diastolic : systolic, avgDiastolicLevel > avgSystolicLevel ? avgDiastolic : avgSystolic);

        // This is the higher level as a 0-based band index; for example, level 4 gives 3, and two
        // out-of-range values give -1.
        int healthLevel = diastolicLevel > systolicLevel ? diastolicLevel - 1 : systolicLevel - 1;
        String health = HealthUtils.getXueYaHealth(this, healthLevel);
        tvHealth.setText(health);
    }

    // 上传数据
    private void doRequestUpload(XYSaveEntity entity) {
        if (entity == null) {
            return;
        }
        // The time string and the year, month and day below all come from the same timestamp,
        // formatted in the device's default time zone.
        String time = DateUtil.getTimeFormat(entity.timestamp, "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Calendar instance = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1 below; for example, March reads 2 and is sent
        // as 3.
        instance.setTimeInMillis(entity.timestamp);
        // 年份
        int year = instance.get(Calendar.YEAR);
        // 月份
        int month = instance.get(Calendar.MONTH) + 1;
        // 哪一天
        int day = instance.get(Calendar.DAY_OF_MONTH);

        // The keys are the request's field names; "symptom" carries the JSON selection list, or
        // whatever status held if nothing was selected.
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("time", time);
        paraMap.put("systolicPressure", entity.systolic);
        paraMap.put("diastolicPressure", entity.diastolic);
        paraMap.put("symptom", entity.status);
        paraMap.put("symptomExtend", entity.other);
        paraMap.put("isDiy", entity.isDiy);
        paraMap.put("year", year);
        paraMap.put("month", month);
        paraMap.put("day", day);
        // The dialog opened here is closed in both callbacks, so every path dismisses it.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.RECORD_XY_URL, paraMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    // The dialog is closed before parsing, so it also closes when the body is not
                    // valid JSON.
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, "doRequestUpload:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    // optInt gives 0 for a missing "ret", and 0 counts as not successful.
                    int ret = jsonObject.optInt("ret");
                    if (ret == 200) {
                        // 更新
                        UpdateIndexEvent event = new UpdateIndexEvent();
                        // Type 7 is sent on the default bus only when ret is 200; errDesc is
                        // toasted either way, or an empty string if it is missing.
                        event.type = 7;
                        EventBus.getDefault().post(event);
                    }
                    AppToastUtil.showShortToast(DataXueYaSaveAct.this, errDesc);
                } catch (Exception e) {
                    // Any exception while handling the response, such as a body that is not JSON,
                    // shows the generic network error.
                    AppToastUtil.showShortToast(DataXueYaSaveAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestUpload fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A transport failure shows the same network error; no retry is made.
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(DataXueYaSaveAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestUpload onFailure:" + e.toString());
            }
        });
    }

}
