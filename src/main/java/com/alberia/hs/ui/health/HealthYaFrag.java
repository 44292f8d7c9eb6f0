/*
 * Shows a user's latest blood-pressure reading and a 90-day scatter history, both filled from one
 * server request. onCreateView inflates the layout once, binds every view and sets up the chart in
 * initView, then calls doRequestLastXY. On a successful response, the latest record goes to
 * setXueYaData and the daily list goes to set90day. Both write into the view fields bound by
 * initView, so the request must not be sent before those fields are set. Both helpers are public
 * and can also be called again with new data.
 */
package com.alberia.hs.ui.health;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.Data90dayEntity;
import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.entity.IndicatorEntity;
import com.alberia.hs.entity.RecordYaEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.ui.data.DataRecordAct;
import com.alberia.hs.ui.data.DataXueYaTestAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.HealthUtils;
import com.alberia.hs.view.BPIndicateProgressView;
import com.alberia.hs.view.IndicateProgressView;
import com.alberia.hs.view.WaveView;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the two action buttons registered in initView and dispatched
 * in onClick.
 */
public class HealthYaFrag extends BaseFrag implements View.OnClickListener{

    /**
     * The cached inflated layout; once set, later onCreateView calls reuse it, so the views are
     * not bound again and no second request is sent.
     */
    private View mRootView;

    private TextView tvDate;
    private TextView tvLabelShuo,tvShuoValue,tvLabelShu,tvShuValue;
    private WaveView wvShuo,wvShu;
    private TextView tvHealth;
    private BPIndicateProgressView indicateProgressView;
    private TextView tvHighValue,tvLowValue;
    private TextView tvBotm1,tvBotm2,tvBotm3,tvBotm4,tvBotm5,tvBotm6;
    private ScatterChart mScatterChart;
    private RecordYaEntity xySaveEntity;

    public HealthYaFrag() {
    }

    public static HealthYaFrag newInstance(){
        HealthYaFrag healthYaFrag = new HealthYaFrag();
        return healthYaFrag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view here skips initView and doRequestLastXY, so the screen keeps
        // the data it already shows.
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.f_health_xueya,null);
        initView(mRootView);
        // Sent only after initView, because both response handlers write straight into the fields
        // that initView binds.
        doRequestLastXY();
        return mRootView;
    }

    private void initView(View rootView){
        tvDate = rootView.findViewById(R.id.tv_date);
        tvLabelShuo = rootView.findViewById(R.id.tv_shuo_label);
        tvLabelShuo.setText(getString(R.string.xueya_value_7));

        tvShuoValue = rootView.findViewById(R.id.tv_shuo);
        wvShuo = rootView.findViewById(R.id.waveShuo);

        tvLabelShu = rootView.findViewById(R.id.tv_shu_label);
        tvLabelShu.setText(getString(R.string.xueya_value_8));

        tvShuValue = rootView.findViewById(R.id.tv_shu);
        wvShu = rootView.findViewById(R.id.waveShu);

        tvHealth = rootView.findViewById(R.id.tv_health);

        indicateProgressView = rootView.findViewById(R.id.indicator_view);
        tvHighValue = rootView.findViewById(R.id.tv_high_value);
        tvLowValue = rootView.findViewById(R.id.tv_low_value);
        rootView.findViewById(R.id.tv_check).setOnClickListener(this);
        rootView.findViewById(R.id.tv_celiang).setOnClickListener(this);

        tvBotm1 = rootView.findViewById(R.id.tv_bottom_time1);
        tvBotm2 = rootView.findViewById(R.id.tv_bottom_time2);
        tvBotm3 = rootView.findViewById(R.id.tv_bottom_time3);
        tvBotm4 = rootView.findViewById(R.id.tv_bottom_time4);
        tvBotm5 = rootView.findViewById(R.id.tv_bottom_time5);
        tvBotm6 = rootView.findViewById(R.id.tv_bottom_time6);
        //历史数据的chart
        mScatterChart = (ScatterChart) rootView.findViewById(R.id.lineChart);

        // The chart is set up here, once, so set90day only has to supply data.
        initLineChart();
    }

    @Override
    public void onClick(View v) {
        // tv_check opens DataRecordAct with the extra "index" set to 4. tv_celiang opens
        // DataXueYaTestAct with no extras. Clicks on any other view do nothing.
        switch (v.getId()){
            case R.id.tv_check:
                Intent intent = new Intent(getContext(), DataRecordAct.class);
                intent.putExtra("index", 4);
                startActivity(intent);
                break;
            case R.id.tv_celiang:
                startActivity(new Intent(getContext(), DataXueYaTestAct.class));
                break;
        }
    }

    /**
     * Fills the latest-reading panel: the date, both pressures shown as whole numbers, two wave
     * gauges, a banded indicator that compares this reading with the stored average, and an
     * assessment text chosen by band.
     */
    public void setXueYaData(RecordYaEntity entity) {
        this.xySaveEntity = entity;
        String timeFormat = DateUtil.getTimeFormat(entity.time, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvDate.setText(timeFormat);

        float shou = entity.systolicPressure;
        float shu = entity.diastolicPressure;

        tvShuoValue.setText(String.valueOf((int)shou));
        tvShuValue.setText(String.valueOf((int)shu));

        // Each gauge gets the reading as a fraction of its Constants maximum; a reading above that
        // maximum gives a value over 1.
        float shoupro = shou / (float) Constants.XUEYA_SHOU_MAX;
        float shupro = shu / (float) Constants.XUEYA_SHU_MAX;

        wvShuo.setProgress(shoupro);
        wvShu.setProgress(shupro);

        //血压水平提示进度条的设置===================
        int shouAvg = 0,shuAvg = 0;

        // The in-memory average on MPApp comes first, then HealthUtils' cache. If both are null,
        // both averages stay 0, which lies below the first band start of both scales (20 and 50),
        // so their band indices stay 0.
        HealthAvgEntity avgEntity = MPApp.avgEntity;
        if (avgEntity == null){
            avgEntity = HealthUtils.getAvgCache();
        }
        if (avgEntity != null ) {
            shouAvg = (int) avgEntity.systolicPressure;
            shuAvg = (int) avgEntity.diastolicPressure;
        }

        final int finalShouAvg = shouAvg;
        final int finalShuAvg = shuAvg;
        // The formatter ignores its input and always shows the two averages as
        // "systolic/diastolic", for example "118/76".
        indicateProgressView.setValueFormat(new IndicateProgressView.ValueFormat() {
            @Override
            public String formatValue(String text) {
                String avgValue = finalShouAvg +"/"+finalShuAvg;
                return avgValue;
            }
        });

        // Diastolic bands run from 20 to 150 in six steps. The systolic bands below use the same
        // six labels and colours over 50 to 250, so position i means the same level on either
        // scale.
        List<IndicatorEntity> xiEntities = new ArrayList<>();
        xiEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_1),Color.rgb(21,211,239),20,60));
        xiEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_2),Color.rgb(23,234,207),60,80));
        xiEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_3),Color.rgb(255,248,50),80,90));
        xiEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_4),Color.rgb(255,207,40),90,100));
        xiEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_5),Color.rgb(255,68,77),100,110));
        xiEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_6),Color.rgb(27,20,151),110,150));

        List<IndicatorEntity> shouEntities = new ArrayList<>();
        shouEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_1),Color.rgb(21,211,239),50,90));
        shouEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_2),Color.rgb(23,234,207),90,120));
        shouEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_3),Color.rgb(255,248,50),120,140));
        shouEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_4),Color.rgb(255,207,40),140,160));
        shouEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_5),Color.rgb(255,68,77),160,180));
        shouEntities.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.xueya_value_6),Color.rgb(27,20,151),180,250));

        int xi = 0; //在第几个指标段
        int shouIndex = 0; //在第几个指标段
        int xiAvg = 0; //在第几个指标段
        int shouAvgIndex = 0; //在第几个指标段
        // Bands include their start and exclude their end, except the last, which holds its end;
        // the stored index is 1-based. An index of 0 means the value is below the first start or
        // above the last end. Each index keeps the first band that matches.
        for (int i = 0; i < xiEntities.size(); i++) {
            IndicatorEntity xiEntity = xiEntities.get(i);
            IndicatorEntity shouEntity = shouEntities.get(i);
            // Example: a diastolic value of 85 falls in 80–90, so xi becomes 3; a systolic value
            // of 135 falls in 120–140, so shouIndex becomes 3.
            if (xi == 0 && xiEntity.holds(shu, i == xiEntities.size() - 1)) {
                xi = i + 1;
            }

            if (shouIndex == 0 && shouEntity.holds(shou, i == shouEntities.size() - 1)) {
                shouIndex = i + 1;
            }

            if (xiAvg == 0 && xiEntity.holds(shuAvg, i == xiEntities.size() - 1)) {
                xiAvg = i + 1;
            }

            if (shouAvgIndex == 0 && shouEntity.holds(shouAvg, i == shouEntities.size() - 1)) {
                shouAvgIndex = i + 1;
            }
        }
        // The bar uses the scale on which the reading reaches the higher band; a tie goes to
        // systolic. Example: diastolic 95 (xi 4) with systolic 130 (shouIndex 3) selects the
        // diastolic scale and a progress value of 95.
        indicateProgressView.setEntities(xi > shouIndex ? xiEntities : shouEntities);
        indicateProgressView.setHistoryEntities(xiAvg > shouAvgIndex ? xiEntities : shouEntities);
        // The current reading and the average choose their scales separately, so the two markers
        // can be measured against different band lists.
        indicateProgressView.setProgress(xi > shouIndex ? shu : shou ,xiAvg > shouAvgIndex ? shuAvg : shouAvg);
        // Converts the chosen 1-based band to 0-based for HealthUtils. If both indices are 0, the
        // result is -1.
        int indicate = xi > shouIndex ? xi -1 : shouIndex - 1;
        //健康测评==================
        String xueYaHealth = HealthUtils.getXueYaHealth(getContext(),indicate);
        tvHealth.setText(xueYaHealth);
    }

    /**
     * Plots up to 90 daily slots that end today. A null or empty list returns at once and leaves
     * the labels and the chart as they were.
     */
    public void set90day(List<Data90dayEntity> lastXYS){
        if (lastXYS == null || lastXYS.size() <= 0){
            return;
        }
        // The last entry seeds all four min/max values, before any check that they are positive.
        // So a value of 0 or less in that entry stays as the minimum.
        Data90dayEntity currentEntity = lastXYS.get(lastXYS.size() - 1);

        //=========看历史记录==start===============
        long timeMillis = System.currentTimeMillis();
        // Six axis labels: today on the right, then 90, 75, 60, 45 and 30 days back from the left,
        // at 15-day steps.
        tvBotm6.setText(DateUtil.getTimeFormat(timeMillis,getString(R.string.date_MM_dd), Locale.CHINA));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.add(Calendar.DAY_OF_YEAR, -90);
        long startMillis = calendar.getTimeInMillis();
        tvBotm1.setText(DateUtil.getTimeFormat(startMillis,getString(R.string.date_MM_dd), Locale.CHINA));
        calendar.add(Calendar.DAY_OF_YEAR, 15);
        tvBotm2.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(),getString(R.string.date_MM_dd), Locale.CHINA));
        calendar.add(Calendar.DAY_OF_YEAR, 15);
        tvBotm3.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(),getString(R.string.date_MM_dd), Locale.CHINA));
        calendar.add(Calendar.DAY_OF_YEAR, 15);
        tvBotm4.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(),getString(R.string.date_MM_dd), Locale.CHINA));
        calendar.add(Calendar.DAY_OF_YEAR, 15);
        tvBotm5.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(),getString(R.string.date_MM_dd), Locale.CHINA));

        // The long division runs before Math.ceil, so the result is already truncated: 90 whole
        // days give 90, and a span a little under 90 days (such as across a daylight-saving
        // change) gives 89.
        int dayCount = (int) Math.ceil((timeMillis - startMillis) / 86400000L);

        // One slot per day, where slot 0 is today; -1 marks a day with no reading.
        List<Integer> shous = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            shous.add(-1);
        }
        List<Integer> shus = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            shus.add(-1);
        }
        int historyShouMax = currentEntity.systolicPressure; //收缩压的最大值
        int historyShouMin = currentEntity.systolicPressure;//收缩压的最小值
        int historyShuMax = currentEntity.diastolicPressure; //舒张压的最大值
        int historyShuMin = currentEntity.diastolicPressure;//舒张压的最小值
        int size = lastXYS.size();
        for (int i = 0 ; i < size; i++) {
            Data90dayEntity entity = lastXYS.get(i);

            int shou = entity.systolicPressure;
            int shu = entity.diastolicPressure;
            //先判断记录值大不大和小不小，找到收缩压和舒张压的最大最小值，用于显示在坐标两边
            if (shou > 0) {
                if (shou < historyShouMin) {
                    historyShouMin = shou;
                }
                if (shou > historyShouMax) {
                    historyShouMax = shou;
                }
            }
            if (shu > 0) {
                if (shu < historyShuMin) {
                    historyShuMin = shu;
                }
                if (shu > historyShuMax) {
                    historyShuMax = shu;
                }
            }
            Calendar itemCalendar = Calendar.getInstance();
            itemCalendar.set(Calendar.YEAR, entity.year);
            // Calendar months are 0-based, so the entity's 1-based month is reduced by one.
            itemCalendar.set(Calendar.MONTH, entity.month - 1);
            itemCalendar.set(Calendar.DAY_OF_MONTH, entity.day);

            // Only year, month and day are set, so the time of day matches timeMillis and the
            // difference is whole days: today gives 0 and yesterday gives 1. An entry that is not
            // between today and dayCount - 1 days back has no slot and is skipped.
            int index = (int) Math.ceil((timeMillis - itemCalendar.getTimeInMillis()) / 86400000L);
            // When two entries fall into the same slot, the later one in the list replaces the
            // earlier one.
            if (index >= 0 && index < dayCount) {
                shous.set(index,entity.systolicPressure);
                shus.set(index,entity.diastolicPressure);
            }
        }

        // Each label shows the observed range as min then max, filled into the localized format
        // string.
        tvHighValue.setText(String.format(getString(R.string.systolic_label),String.valueOf(historyShouMin),String.valueOf(historyShouMax)));
        tvLowValue.setText(String.format(getString(R.string.diastolic_label),String.valueOf(historyShuMin),String.valueOf(historyShuMax)));

        List<Entry> shouEntries = new ArrayList<>();
        int j = 0;
        // Walks the slots backwards, so x = 0 is the oldest day and the highest x is today, which
        // matches the left-to-right date labels. Empty days keep y = -1, below the left axis
        // minimum of 0.
        for (int i = shous.size() -1 ; i >= 0; i--) {
            shouEntries.add(new Entry(j,shous.get(i)));
            j ++;
        }
        List<Entry> shuEntries = new ArrayList<>();
        int k = 0;
        for (int i = shus.size() -1 ; i >= 0; i--) {
            shuEntries.add(new Entry(k,shus.get(i)));
            k ++;
        }

        // Two point sets in different theme colours separate systolic from diastolic. The labels
        // are empty because initLineChart turns off the legend.
        ScatterDataSet shouEntryDate = new ScatterDataSet(shouEntries, ""); // add entries to dataset
        shouEntryDate.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        shouEntryDate.setColor(getResources().getColor(R.color.main_theme_color));
        shouEntryDate.setScatterShapeSize(14f);

        ScatterDataSet shuEntryDate = new ScatterDataSet(shuEntries, ""); // add entries to dataset
        shuEntryDate.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        shuEntryDate.setColor(getResources().getColor(R.color.main_theme_color3));
        shuEntryDate.setScatterShapeSize(14f);
        ArrayList<IScatterDataSet> allDatas = new ArrayList<>();
        allDatas.add(shouEntryDate);
        allDatas.add(shuEntryDate);

        ScatterData data = new ScatterData(allDatas);
        // invalidate forces a redraw with the new data.
        mScatterChart.setData(data);
        mScatterChart.invalidate();
    }

    /**
     * Sets up a static chart: no touch, drag, scale or pinch. Only the left Y axis stays, it
     * starts at 0, and the hidden X axis ends at 93, leaving a little space past the last of the
     * 90 slots.
     */
    private void initLineChart() {

        mScatterChart.getDescription().setEnabled(false);
        mScatterChart.setDrawGridBackground(false);
        mScatterChart.setTouchEnabled(false);//点击事件
        mScatterChart.setMaxHighlightDistance(10f);
        mScatterChart.setDragEnabled(false);//拖动事件
        mScatterChart.setScaleEnabled(false);

        // Each set holds about 90 points, which is above this limit, so the chart draws no
        // per-point value labels.
        mScatterChart.setMaxVisibleValueCount(10);//最大显示10条

        mScatterChart.setPinchZoom(false);//双指放大

        YAxis leftAxis = mScatterChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);

        mScatterChart.getAxisRight().setEnabled(false);

        XAxis xAxis = mScatterChart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisMaximum(93);

        Description description = new Description();
        description.setEnabled(false);
        mScatterChart.setDescription(description);

        Legend legend = mScatterChart.getLegend();
        legend.setEnabled(false);
    }

    /**
     * Sends an asynchronous GET with no parameters. Success requires "ret" to equal
     * HttpConstants.serverRequestOK; the payload sits under "errDesc" as two JSON strings, the
     * latest record and the 90-day list, and each one is handled on its own.
     */
    public void doRequestLastXY(){
        final HashMap<String, Object> requestParams = new HashMap<>();

        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_XY, requestParams, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String respose) {
                try {
                    LogUtil.d("HealthYaFrag", "doRequestLastXY:"+respose);

                    JSONObject jsonObject = new JSONObject(respose);
                    int state = jsonObject.optInt("ret");
                    if (state == HttpConstants.serverRequestOK){
                        // If "errDesc" is missing, the next line throws, and the catch below only
                        // logs it. A missing inner field reads as an empty string and is skipped.
                        JSONObject errDesc = jsonObject.optJSONObject("errDesc");
                        String xySaveRecods = errDesc.optString("bloodPressure");
                        String xyRecords90days = errDesc.optString("bloodPressure90days");

                        Gson gson = new Gson();
                        if (!TextUtils.isEmpty(xySaveRecods)){
                            // Gson turns the string into a RecordYaEntity; a null result is
                            // skipped instead of being passed on.
                            RecordYaEntity xySaveEntity = gson.fromJson(xySaveRecods, new TypeToken<RecordYaEntity>() {
                            }.getType());
                            if (xySaveEntity != null){
                                setXueYaData(xySaveEntity);
                            }
                        }

                        if (!TextUtils.isEmpty(xyRecords90days)){
                            List<Data90dayEntity> data90dayEntities = gson.fromJson(xyRecords90days, new TypeToken<List<Data90dayEntity>>() {
                            }.getType());
                            // Passed on without a null check, since set90day returns early itself
                            // on a null or empty list.
                            set90day(data90dayEntities);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while parsing or updating the views is logged, and whatever was
                    // already drawn stays on screen.
                    LogUtil.e("HealthYaFrag", "doRequestLastXY fail:"+e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure is only logged; the fragment shows nothing new and does not
                // retry.
                LogUtil.e("HealthYaFrag", "doRequestLastXY onFailure:"+e.toString());
            }
        });
    }

}
