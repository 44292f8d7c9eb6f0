/*
 * Shows one saved ETB measurement record on a card and, on the first creation of the screen,
 * uploads it to the server. The record arrives in one of two intent extras. An "entity" extra is
 * uploaded; a "record" extra is only displayed. switchRecordData uses the record's type to choose
 * the value to show and compares it against averages from MPApp.avgEntity, or from
 * HealthUtils.getAvgCache() when that is null. Each upload method builds a form map with a
 * formatted time plus year, month and day fields and posts it through OkHttpManager. An accepted
 * response posts an UpdateIndexEvent with the matching type, and every parsed response toasts the
 * server's errDesc.
 */
package com.alberia.hs.ui.data;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.entity.UpdateIndexEvent;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.HealthUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.ETBCardView;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DataETBSaveAct extends BaseAct {

    private String TAG = "DataETBSaveAct";


    /**
     * Card that displays the record's value next to the stored average for the same measurement.
     */
    private ETBCardView cardView;

    /**
     * Container for the tip text; type 5 hides it because no tip is produced for that type.
     */
    private View healthLayer;

    private TextView tvHealth;
    private ETBRecordEntity entity;
    /**
     * True when the activity is rebuilt from saved state, for example after a rotation. initData
     * then shows the record again without posting it a second time.
     */
    private boolean restored;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initData, because switchRecordData writes to topbarView,
        // cardView and tvHealth.
        setContentView(R.layout.a_etb_save);
        initView();
        // Must be assigned before initData reads it. Left at its default of false, every
        // recreation would upload the same record again.
        restored = savedInstanceState != null;
        initData();
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        cardView = (ETBCardView) findViewById(R.id.cardview);
        healthLayer = findViewById(R.id.health_layer);
        tvHealth = (TextView) findViewById(R.id.tv_health);
    }

    /**
     * The upload runs from onCreate. A recreation with saved state only shows the record again.
     */
    private void initData() {
        // Created before any upload method runs, because each of them starts the dialog and each
        // callback closes it.
        loadDialogUtils = new LoadDialogUtils(this);
        if (getIntent().hasExtra("entity")) {
            // getParcelableExtra can still return null when the extra is present but holds null,
            // so the null check below is needed before uploading.
            entity = getIntent().getParcelableExtra("entity");
            switchRecordData(entity);
            if (entity != null && !restored) {
                int type = entity.type;
                String finalType = "";
                // Type 3 posts to RECORD_XT_URL, 4 to RECORD_XZ_URL with cholesterolTotal, and 5
                // to RECORD_NS_URL with uricAcidValue. Any other type is displayed but not
                // uploaded.
                switch (type) {
                    case 3:
                        List<String> typeNames = entity.getTangType(this);
                        // getTangType is expected to return the reading text at index 0 and its
                        // time-slot label at index 1. For example, a first element of "6.1" gives
                        // value 6.1f. A list of any other size skips the upload silently.
                        if (typeNames.size() == 2) {
                            float value = CommonDataUtil.parseFloatValue(typeNames.get(0));
                            finalType = typeNames.get(1);
                            doRequestUploadXT(entity.time, finalType, value, entity.symptom, entity.symptomExtend, entity.isDiy);
                        }
                        break;
                    case 4:
                        doRequestUploadXZ(entity.time, entity.cholesterolTotal, entity.symptom, entity.symptomExtend, entity.isDiy);
                        break;
                    case 5:
                        doRequestUploadNS(entity.time, entity.uricAcidValue, entity.symptom, entity.symptomExtend, entity.isDiy);
                        break;
                }
            }
        } else {
            // Display-only path: a record passed under "record" is shown with no upload and no
            // loading dialog.
            switchRecordData((ETBRecordEntity) getIntent().getParcelableExtra("record"));
        }
    }

    private void switchRecordData(ETBRecordEntity entity) {
        if (entity == null) {
            return;
        }

        int type = entity.type;
        // Prefers the in-memory averages and falls back to the cache. When both are null, every
        // average passed to the card below is 0.
        HealthAvgEntity healthAvgEntity = MPApp.avgEntity;
        if(healthAvgEntity == null){
            healthAvgEntity = HealthUtils.getAvgCache();
        }
        float xuezhi = 0;
        float niaosuan = 0;
        if (healthAvgEntity != null) {
            xuezhi = healthAvgEntity.cholesterolTotal;
            niaosuan = healthAvgEntity.uricAcidValue;
        }
        // Types other than 3, 4 and 5 leave the title, card and tip untouched.
        switch (type) {
            case 3:
                topbarView.setTitle(getString(R.string.data_tang1));
                String timeType = "";
                // The slots are checked from beforeSleepGlyx back to beforeDownGlyx, and the first
                // positive value wins. For example, with beforeSleepGlyx 0 and dinnerGlyxAf 7.2,
                // the card shows 7.2 against the dinnerGlyxAf average with the wancanhou label.
                // When no slot is positive, the card gets no data and timeType stays "".
                if (entity.beforeSleepGlyx > 0) {
                    cardView.setCardData(entity,
                            entity.beforeSleepGlyx,
                            healthAvgEntity != null ? healthAvgEntity.beforeSleepGlyx : 0);
                    timeType = getString(R.string.shuiqian);
                } else if (entity.dinnerGlyxAf > 0) {
                    cardView.setCardData(entity,
                            entity.dinnerGlyxAf,
                            healthAvgEntity != null ? healthAvgEntity.dinnerGlyxAf : 0);
                    timeType = getString(R.string.wancanhou);
                } else if (entity.dinnerGlyxBf > 0) {
                    cardView.setCardData(entity,
                            entity.dinnerGlyxBf,
                            healthAvgEntity != null ? healthAvgEntity.dinnerGlyxBf : 0);
                    timeType = getString(R.string.wancanqian);
                } else if (entity.lunchGlyxAf > 0) {
                    cardView.setCardData(entity,
                            entity.lunchGlyxAf,
                            healthAvgEntity != null ? healthAvgEntity.lunchGlyxAf : 0);
                    timeType = getString(R.string.wucanhou);
                } else if (entity.lunchGlyxBf > 0) {
                    cardView.setCardData(entity,
                            entity.lunchGlyxBf,
                            healthAvgEntity != null ? healthAvgEntity.lunchGlyxBf : 0);
                    timeType = getString(R.string.wucanqian);
                } else if (entity.breakfastGlyxAf > 0) {
                    cardView.setCardData(entity,
                            entity.breakfastGlyxAf,
                            healthAvgEntity != null ? healthAvgEntity.breakfastGlyxAf : 0);
                    timeType = getString(R.string.zaocanhou);
                } else if (entity.breakfastGlyxBf > 0) {
                    cardView.setCardData(entity,
                            entity.breakfastGlyxBf,
                            healthAvgEntity != null ? healthAvgEntity.breakfastGlyxBf : 0);
                    timeType = getString(R.string.kongfu);
                } else if (entity.beforeDownGlyx > 0) {
                    cardView.setCardData(entity,
                            entity.beforeDownGlyx,
                            healthAvgEntity != null ? healthAvgEntity.beforeDownGlyx : 0);
                    timeType = getString(R.string.lingchen);
                }
                // Passes the chosen slot label and the value of UserUtil.getHuaiYun() to the card.
                // Both are passed even when no slot matched.
                cardView.setXueTangParams(timeType, UserUtil.getHuaiYun());

                //血糖测量等等提示
                String health1 = HealthUtils.getXueTangHealth(this, cardView.getCurType());
                tvHealth.setText(health1);
                break;

            case 4:
                topbarView.setTitle(getString(R.string.data_xuezhi1));
                cardView.setCardData(entity,
                        entity.cholesterolTotal,
                        xuezhi);
                //血脂测量提示
                String health2 = HealthUtils.getXueZhiHealth(this, cardView.getCurType());
                tvHealth.setText(health2);
                break;
            case 5:
                topbarView.setTitle(getString(R.string.data_niaosuan1));
                // Only type 5 hides the tip layer, so tvHealth is left unset for this type.
                healthLayer.setVisibility(View.GONE);
                cardView.setCardData(entity,
                        entity.uricAcidValue,
                        niaosuan);
                break;
        }
    }

    private void doRequestUploadXZ(long time,
                                   float cholesterolTotal,
                                   String symptom,
                                   String symptomExtend,
                                   int isDiy) {

        // The server receives the time as text in the pattern "yyyy-MM-dd HH:mm:ss", together with
        // separate date parts taken from a Calendar in the device's default time zone.
        String timeStr = DateUtil.getTimeFormat(time,
                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March gives 2, and the +1 sends 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Map<String, Object> map = new HashMap<>();
        map.put("time", timeStr);
        map.put("cholesterolTotal", cholesterolTotal);
        map.put("symptom", symptom);
        map.put("symptomExtend", symptomExtend);
        map.put("isDiy", isDiy);
        map.put("year", year);
        map.put("month", month);
        map.put("day", day);
        // The dialog opens before the asynchronous post and is closed in both onSuccess and
        // onFailure.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.RECORD_XZ_URL, map,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String result) {
                        try {
                            // Closed first so the dialog goes away even when the response body
                            // fails to parse.
                            loadDialogUtils.closeDialog();
                            LogUtil.d(TAG, "doRequestUploadXZ:" + result);
                            JSONObject dataJson = new JSONObject(result);
                            // optString and optInt do not throw on missing keys: a missing errDesc
                            // gives "" and a missing ret gives 0, which counts as not accepted.
                            String errDesc = dataJson.optString("errDesc");
                            int ret = dataJson.optInt("ret");
                            // Only ret 200 notifies subscribers with type 4. The errDesc toast
                            // below is shown for any parsed response, success or not.
                            if (ret == 200) {
                                UpdateIndexEvent updateIndexEvent = new UpdateIndexEvent();
                                updateIndexEvent.type = 4;
                                EventBus.getDefault().post(updateIndexEvent);
                            }
                            AppToastUtil.showShortToast(DataETBSaveAct.this, errDesc);
                        } catch (Exception e) {
                            AppToastUtil.showShortToast(DataETBSaveAct.this, getString(R.string.network_error));
                            LogUtil.e(TAG, "doRequestUploadXZ fail:" + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(DataETBSaveAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG, "doRequestUploadXZ onFailure:" + e.toString());
                    }
                });
    }

    /**
     * Same request shape as doRequestUploadXZ, except that the value is the integer uricAcidValue
     * and the URL is RECORD_NS_URL.
     */
    private void doRequestUploadNS(long time, int uricAcidValue,
                                   String symptom,
                                   String symptomExtend,
                                   int isDiy) {

        String timeStr = DateUtil.getTimeFormat(time,
                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Map<String, Object> map = new HashMap<>();
        map.put("time", timeStr);
        map.put("uricAcidValue", uricAcidValue);
        map.put("symptom", symptom);
        map.put("symptomExtend", symptomExtend);
        map.put("isDiy", isDiy);
        map.put("year", year);
        map.put("month", month);
        map.put("day", day);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.RECORD_NS_URL, map,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String result) {
                        try {
                            loadDialogUtils.closeDialog();
                            LogUtil.d(TAG, "doRequestUploadNS:" + result);
                            JSONObject dataJson = new JSONObject(result);
                            String errDesc = dataJson.optString("errDesc");
                            int ret = dataJson.optInt("ret");
                            // Notifies subscribers with type 5 only on ret 200.
                            if (ret == 200) {
                                UpdateIndexEvent updateIndexEvent = new UpdateIndexEvent();
                                updateIndexEvent.type = 5;
                                EventBus.getDefault().post(updateIndexEvent);
                            }
                            AppToastUtil.showShortToast(DataETBSaveAct.this, errDesc);
                        } catch (Exception e) {
                            AppToastUtil.showShortToast(DataETBSaveAct.this, getString(R.string.network_error));
                            LogUtil.e(TAG, "doRequestUploadNS fail:" + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(DataETBSaveAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG, "doRequestUploadNS onFailure:" + e.toString());
                    }
                });
    }

    /**
     * typeStr is the localized slot label from getTangType. This method converts it back into the
     * server field name that carries the reading.
     */
    private void doRequestUploadXT(
            long time,
            String typeStr,
            float value,
            String symptom,
            String symptomExtend,
            int isDiy) {

        String timeStr = DateUtil.getTimeFormat(time,
                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Each label is compared with the current locale's string resource. The label zaocanhou,
        // for example, sends the value under "breakfastGlyxAf".
        String valueType = "";
        if (TextUtils.equals(getString(R.string.lingchen), typeStr)) {
            valueType = "beforeDownGlyx";
        } else if (TextUtils.equals(getString(R.string.kongfu), typeStr)) {
            valueType = "breakfastGlyxBf";
        } else if (TextUtils.equals(getString(R.string.zaocanhou), typeStr)) {
            valueType = "breakfastGlyxAf";
        } else if (TextUtils.equals(getString(R.string.wucanqian), typeStr)) {
            valueType = "lunchGlyxBf";
        } else if (TextUtils.equals(getString(R.string.wucanhou), typeStr)) {
            valueType = "lunchGlyxAf";
        } else if (TextUtils.equals(getString(R.string.wancanqian), typeStr)) {
            valueType = "dinnerGlyxBf";
        } else if (TextUtils.equals(getString(R.string.wancanhou), typeStr)) {
            valueType = "dinnerGlyxAf";
        } else if (TextUtils.equals(getString(R.string.shuiqian), typeStr)) {
            valueType = "beforeSleepGlyx";
        }
        Map<String, Object> map = new HashMap<>();
        map.put("time", timeStr);
        // When the label matches no resource, valueType stays "", and the request goes out with
        // time, symptom and date fields but no reading.
        if (!TextUtils.isEmpty(valueType)) {
            map.put(valueType, value);
        }
        map.put("symptom", symptom);
        map.put("symptomExtend", symptomExtend);
        map.put("isDiy", isDiy);
        map.put("year", year);
        map.put("month", month);
        map.put("day", day);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.RECORD_XT_URL, map,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String result) {
                        try {
                            loadDialogUtils.closeDialog();
                            LogUtil.d(TAG, "doRequestUploadXT:" + result);
                            JSONObject dataJson = new JSONObject(result);
                            String errDesc = dataJson.optString("errDesc");
                            int ret = dataJson.optInt("ret");
                            // Unlike the other two uploads, this one also treats ret 201 as
                            // accepted and notifies with type 3.
                            if (ret == 200 || ret == 201) {
                                UpdateIndexEvent updateIndexEvent = new UpdateIndexEvent();
                                updateIndexEvent.type = 3;
                                EventBus.getDefault().post(updateIndexEvent);
                            }
                            AppToastUtil.showShortToast(DataETBSaveAct.this, errDesc);
                        } catch (Exception e) {
                            AppToastUtil.showShortToast(DataETBSaveAct.this, getString(R.string.network_error));
                            LogUtil.e(TAG, "doRequestUploadXT fail:" + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(DataETBSaveAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG, "doRequestUploadXT onFailure:" + e.toString());
                    }
                });
    }

}
