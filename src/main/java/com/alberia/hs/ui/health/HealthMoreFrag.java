/*
 * Shows the latest readings of three kinds in one fragment: an ETBCardView record, an ECG summary
 * with a bar chart of abnormal-beat counts, and a weight and body-fat panel. onCreateView inflates
 * the layout once, binds the views in initView and then fires three asynchronous GET requests from
 * initData. Each success callback reads a JSON envelope, checks "ret", turns the "errDesc" string
 * into an entity with Gson and writes it into the views bound earlier. The ECG entity is also kept
 * in a field so the "into" button can pass it on, and the other buttons open measurement or record
 * screens.
 */
package com.alberia.hs.ui.health;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.entity.EcgEntity;
import com.alberia.hs.entity.RecordBmiEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.ui.data.DataBmiTestAct;
import com.alberia.hs.ui.data.DataEcgAct;
import com.alberia.hs.ui.data.DataRecordAct;
import com.alberia.hs.ui.data.EcgNewAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.HealthUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.BMIView;
import com.alberia.hs.view.ETBCardView;
import com.alberia.hs.view.WaveView;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONObject;

public class HealthMoreFrag extends BaseFrag implements View.OnClickListener {
    private View mRootView;
    private ETBCardView niaosuanCard;
    private TextView tvEcDate;

    private TextView tvAvgHR;
    private TextView tvHHR;
    private TextView tvLHR;
    private TextView tvHHRTime;
    private TextView tvHHRTime2;
    private TextView tvLHRTime;
    private TextView tvLHRTime2;
    private TextView tvExcTotal;
    private LinearLayout paceLayer;

    private TextView tvBmiDate;
    private WaveView wvBmi;
    private TextView tvBmiValue;
    private TextView tvBmiWeight;
    private TextView tvBmiDaixie;
    private TextView tvBmiBmi;
    private BMIView bmiView;


    private String TAG = "HealthMoreFrag";
    /**
     * Set by the ECG success callback and stays null until that request succeeds and parses, so an
     * earlier tap on tv_into_ecg sends a null "entity" extra.
     */
    private EcgEntity ecgEntity;

    public static HealthMoreFrag newInstance() {
        HealthMoreFrag frag = new HealthMoreFrag();
        return frag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached root skips inflating, binding and re-requesting when the view is
        // asked for again, so the views keep what the earlier callbacks wrote.
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.f_health_more, null);
        // initView must run before initData, because the request callbacks write straight into the
        // fields bound here.
        initView(mRootView);
        initData();
        return mRootView;
    }

    private void initView(View mRootView) {
        niaosuanCard = mRootView.findViewById(R.id.cardview);
        niaosuanCard.setTopUnit(getString(R.string.umol_unit));
        niaosuanCard.setTopLabel(getString(R.string.niaosuan));
        // Uses the same value 5 that doRequestLastNS puts into the record's type before handing it
        // to this card.
        niaosuanCard.setBtnClickType(5);

        tvEcDate = mRootView.findViewById(R.id.tv_date_ecg);
        tvAvgHR = mRootView.findViewById(R.id.tv_avg_hr);
        tvHHR = mRootView.findViewById(R.id.tv_h_hr);
        tvLHR = mRootView.findViewById(R.id.tv_l_hr);
        tvHHRTime = mRootView.findViewById(R.id.tv_h_time);
        tvHHRTime2 = mRootView.findViewById(R.id.tv_h_time2);
        tvLHRTime = mRootView.findViewById(R.id.tv_l_time);
        tvLHRTime2 = mRootView.findViewById(R.id.tv_l_time2);
        tvExcTotal = mRootView.findViewById(R.id.tv_exc_total);
        paceLayer = mRootView.findViewById(R.id.pace_layer);

        mRootView.findViewById(R.id.tv_celiang_ecg).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_check_ecg).setOnClickListener(this);
        // An inner listener, not the shared onClick, so it reads ecgEntity at click time and
        // passes whatever the last ECG response left there.
        mRootView.findViewById(R.id.tv_into_ecg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), EcgNewAct.class);
                intent.putExtra("entity", ecgEntity);
                startActivity(intent);
            }
        });


        mRootView.findViewById(R.id.tv_bmi_celiang).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_bmi_check).setOnClickListener(this);
        tvBmiDate = mRootView.findViewById(R.id.tv_bmi_date);
        wvBmi = mRootView.findViewById(R.id.wv_bmi);
        tvBmiValue = mRootView.findViewById(R.id.tv_bmi_value);
        tvBmiWeight = mRootView.findViewById(R.id.tv_bmi_weight);
        tvBmiDaixie = mRootView.findViewById(R.id.tv_bmi_daixie);
        tvBmiBmi = mRootView.findViewById(R.id.tv_bmi_bmi);
        bmiView = mRootView.findViewById(R.id.bmiview);

    }

    private void initData() {
        doRequestLastNS();
        doRequestLastECG();
        doRequestLastWeight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bmi_celiang:
                startActivity(new Intent(getContext(), DataBmiTestAct.class));
                break;
            case R.id.tv_bmi_check:
                Intent intent = new Intent(getContext(), DataRecordAct.class);
                // The "index" extra, 5 here and 3 for the ECG check below, is passed to
                // DataRecordAct unchanged.
                intent.putExtra("index", 5);
                startActivity(intent);
                break;
            case R.id.tv_celiang_ecg:
                startActivity(new Intent(getContext(), DataEcgAct.class));
                break;
            case R.id.tv_check_ecg:
                Intent intent2 = new Intent(getContext(), DataRecordAct.class);
                intent2.putExtra("index", 3);
                startActivity(intent2);
                break;
        }
    }

    public void setBmidData(RecordBmiEntity entity) {
        if (entity == null) {
            return;
        }
        // Without a user, height and age stay 0; the daily figure then uses weight alone plus the
        // constants, and the BMI stays 0.
        int sex = UserUtil.getSex();
        UserInfoEntity user = UserUtil.getUser();
        float height = 0;
        int age = 0;
        if (user != null) {
            height = user.height;
            age = user.age;
        }

        float weight = entity.weight;
        String date = DateUtil.getTimeFormat(entity.time, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvBmiDate.setText(date);
        float fatMass = CommonDataUtil.getFloatValue(entity.fatMass, 1);
        // The wave fills in proportion to fatMass out of 50, so a fatMass of 25 gives a progress
        // of 0.5; the text beside it shows the raw entity.fatMass, not the value from
        // getFloatValue.
        wvBmi.setProgress(fatMass / 50f);
        tvBmiValue.setText(String.valueOf(entity.fatMass));
        tvBmiWeight.setText(String.valueOf(weight));
        float daixie = 0;
        // Height is still in centimetres here. Male example: weight 70, height 175, age 30 gives
        // 945 + 66 + 875 - 204 = 1682. Female example: weight 60, height 165, age 30 gives 576 +
        // 655 + 280.5 - 141 = 1370.5.
        if (sex == Constants.USER_SEX_MALE) {
            daixie = 13.5f * weight + 66 + 5 * height - age * 6.8f;
        } else {
            daixie = 9.6f * weight + 655 + 1.7f * height - age * 4.7f;
        }
        daixie = CommonDataUtil.getFloatValue(daixie, 1);
        tvBmiDaixie.setText(String.valueOf(daixie));
        // This conversion to metres has to come after the daily figure, which expects centimetres:
        // 175 becomes 1.75, and weight 70 then gives a BMI of about 22.86.
        height = height / 100f;
        float bmi = 0;
        // Guards against a zero height, such as a missing user, so the BMI stays 0 instead of
        // dividing by zero.
        if (height * height != 0) {
            bmi = weight / (height * height);
        }
        tvBmiBmi.setText(String.valueOf(CommonDataUtil.getFloatValue(bmi, 1)));
        // The view gets the BMI before getFloatValue is applied, while the label above shows the
        // processed value.
        bmiView.setData(bmi, fatMass);
    }

    private void loadEcg(EcgEntity ecgEntity) {
        if (ecgEntity == null) {
            return;
        }
        String date = DateUtil.getTimeFormat(ecgEntity.time, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvEcDate.setText(date);
        // Fills the total from getTotalEx into the more_label6 format string.
        tvExcTotal.setText(String.format(getString(R.string.more_label6), String.valueOf(ecgEntity.getTotalEx())));

        tvAvgHR.setText(String.valueOf(ecgEntity.ahr));
        tvHHR.setText(String.valueOf(ecgEntity.maxhr));
        tvLHR.setText(String.valueOf(ecgEntity.minhr));
        // The time of the highest rate is split into a date view and a clock view, and the lowest
        // rate below is split the same way.
        tvHHRTime.setText(DateUtil.getTimeFormat(ecgEntity.maxhrTime, "yyyy-MM-dd", Locale.CHINA));
        tvHHRTime2.setText(DateUtil.getTimeFormat(ecgEntity.maxhrTime, "HH:mm:ss", Locale.CHINA));
        tvLHRTime.setText(DateUtil.getTimeFormat(ecgEntity.minhrTime, "yyyy-MM-dd", Locale.CHINA));
        tvLHRTime2.setText(DateUtil.getTimeFormat(ecgEntity.minhrTime, "HH:mm:ss", Locale.CHINA));

        // Six counts in a fixed order, and this order sets the order of the rows added to
        // paceLayer.
        List<Integer> paceList = new ArrayList<>();
        paceList.add(ecgEntity.tachycardia);
        paceList.add(ecgEntity.bradycardia);
        paceList.add(ecgEntity.apb);
        paceList.add(ecgEntity.vpb);
        paceList.add(ecgEntity.arrest);
        paceList.add(ecgEntity.ventricularTachycardia);
        setPaceData(paceList);
    }

    /**
     * Adds one horizontal bar per count to paceLayer, each bar's width scaled between a 30 dp
     * floor and the screen width minus 120 dp. The rows are added to whatever paceLayer already
     * holds.
     */
    private void setPaceData(List<Integer> paceList) {
        try {
            int maxCount = Collections.max(paceList);
            int minCount = Collections.min(paceList);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            int height = CommonUtil.dip2px(getContext(), 20);
            int topMargin = CommonUtil.dip2px(getContext(), 10);
            int maxLen = CommonUtil.getScreenWidth(getContext()) - CommonUtil.dip2px(getContext(), 120);
            int minLen = CommonUtil.dip2px(getContext(), 30);
            for (int i = 0, len = paceList.size(); i < len; i++) {
                int value = paceList.get(i);
                View v = inflater.inflate(R.layout.v_report_ecg_item, null);
                ((TextView) v.findViewById(R.id.tv_value)).setText(String.valueOf(paceList.get(i)));
                int front = 0;
                // Testing for min and max first means that when every value is equal, each bar
                // takes the min branch, so the division by maxCount - minCount below is never
                // reached with zero.
                if (value == minCount) {
                    front = minLen;
                } else if (value == maxCount) {
                    front = maxLen;
                } else {
                    // Linear interpolation, for example with min 2, max 12, minLen 90 and maxLen
                    // 900: a value of 7 gives 5 * 810 / 10 + 90 = 495 pixels.
                    front = (value - minCount) * (maxLen - minLen) / (maxCount - minCount) + minLen;
                }
                // A zero count gets zero width even when it is the minimum, which hides the bar.
                if (value == 0) {
                    front = 0;
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(front, height);
                params.topMargin = topMargin;
                v.setLayoutParams(params);
                paceLayer.addView(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求尿酸
     */
    public void doRequestLastNS() {
        // No query parameters are sent; the request carries nothing beyond what OkHttpManager adds
        // itself.
        HashMap<String, Object> hashMap = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_NS, hashMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String returnData) {
                try {
                    LogUtil.d(TAG, "doRequestLastNS:" + returnData);
                    JSONObject jsonObject = new JSONObject(returnData);
                    // optInt gives 0 when "ret" is absent, so a body without it is treated as any
                    // non-OK code and ignored.
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // Despite its name, "errDesc" holds the record as a JSON string on
                        // success, and Gson parses it.
                        String errDesc = jsonObject.optString("errDesc");
                        Gson gson = new Gson();
                        ETBRecordEntity recordEntity = gson.fromJson(errDesc, new TypeToken<ETBRecordEntity>() {
                        }.getType());
                        if (recordEntity != null) {
                            // type is set to 5 before handing the record to the card, along with
                            // the uric-acid value and HealthUtils.getNSAvg().
                            recordEntity.type = 5;
                            niaosuanCard.setCardData(recordEntity, recordEntity.uricAcidValue, HealthUtils.getNSAvg());
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "doRequestLastNS fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            // Failures are only logged, and the card keeps its current content.
            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "doRequestLastNS onFailure:" + e.toString());
            }
        });
    }

    /**
     * 请求心电
     */
    public void doRequestLastECG() {
        HashMap<String, Object> hashMap = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_ECG, hashMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String returnData) {
                try {
                    LogUtil.d(TAG, "doRequestLastECG:" + returnData);
                    JSONObject jsonObject = new JSONObject(returnData);
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        String errDesc = jsonObject.optString("errDesc");
                        Gson gson = new Gson();
                        // Stored in the field and not in a local, so the tv_into_ecg click can
                        // send this record.
                        ecgEntity = gson.fromJson(errDesc, new TypeToken<EcgEntity>() {
                        }.getType());
                        if (ecgEntity != null) {
                            // loadEcg also checks for null, but this check skips the call entirely
                            // when Gson yields nothing.
                            loadEcg(ecgEntity);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "doRequestLastECG fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "doRequestLastECG onFailure:" + e.toString());
            }
        });
    }

    /**
     * 请求体脂仪
     */
    public void doRequestLastWeight() {
        HashMap<String, Object> hashMap = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_WEIGHT, hashMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String returnData) {
                try {
                    LogUtil.d(TAG, "doRequestLastWeight:" + returnData);
                    JSONObject jsonObject = new JSONObject(returnData);
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        String errDesc = jsonObject.optString("errDesc");
                        Gson gson = new Gson();
                        RecordBmiEntity recordBmiEntity = gson.fromJson(errDesc, new TypeToken<RecordBmiEntity>() {
                        }.getType());
                        // No null check here, because setBmidData returns early on a null entity
                        // itself.
                        setBmidData(recordBmiEntity);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "doRequestLastWeight fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Only logged, so the weight panel keeps its earlier values or its layout
                // defaults.
                LogUtil.e(TAG, "doRequestLastWeight onFailure:" + e.toString());
            }
        });
    }

}
