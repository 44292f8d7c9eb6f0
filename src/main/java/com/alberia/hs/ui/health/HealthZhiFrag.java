/*
 * Shows the latest total-cholesterol reading and a 90-day scatter chart of daily readings. The
 * first onCreateView inflates the layout, binds the views, styles the chart and sends one
 * asynchronous request; later calls return the cached root view without requesting again. The
 * errDesc object in the response carries two JSON strings. The last record goes to setXZData,
 * which fills the card and health text and copies the value into MainAct.todayEntity. The 90-day
 * list goes to set90day, which labels the date axis, shows max and min, and plots one point per
 * day. Both setters write to views bound in initView, so they need it to have run first.
 */
package com.alberia.hs.ui.health;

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
import com.alberia.hs.entity.Data90dayEntity;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.HealthUtils;
import com.alberia.hs.view.ETBCardView;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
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
 * 血脂界面
 */

public class HealthZhiFrag extends BaseFrag {

    /**
     * tvBotm1 to tvBotm6 label the chart's time axis from the oldest day to today; tvHighValue and
     * tvLowValue show the extremes of the 90-day list.
     */
    private TextView tvHealth, tvHighValue, tvLowValue, tvBotm1, tvBotm2, tvBotm3, tvBotm4, tvBotm5, tvBotm6;
    /**
     * Kept across onCreateView calls, so the inflated hierarchy, its bound views and the one-time
     * request are reused rather than repeated.
     */
    private View mRootView;
    private ETBCardView cardView;
    private ScatterChart mScatterChart;

    public static HealthZhiFrag newInstance() {
        HealthZhiFrag frag = new HealthZhiFrag();
        return frag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (null != mRootView) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.f_health_common, null);
        initView(mRootView);
        // The request is made only here, on first inflation. Its callback fills views bound by
        // initView, so this call stays after initView.
        doRequestLastXZ();

        return mRootView;
    }

    private void initView(View mRootView) {
        cardView = mRootView.findViewById(R.id.cardview);
        cardView.setTopUnit(getString(R.string.mmol_unit));
        cardView.setTopLabel(getString(R.string.xuezhi_label));
        // Type code 4 is the same one setXZData stamps on each record before handing it to the
        // card.
        cardView.setBtnClickType(4);

        tvHealth = mRootView.findViewById(R.id.tv_health);
        tvHighValue = mRootView.findViewById(R.id.tv_high_value);
        tvLowValue = mRootView.findViewById(R.id.tv_low_value);
        tvBotm1 = mRootView.findViewById(R.id.tv_bottom_time1);
        tvBotm2 = mRootView.findViewById(R.id.tv_bottom_time2);
        tvBotm3 = mRootView.findViewById(R.id.tv_bottom_time3);
        tvBotm4 = mRootView.findViewById(R.id.tv_bottom_time4);
        tvBotm5 = mRootView.findViewById(R.id.tv_bottom_time5);
        tvBotm6 = mRootView.findViewById(R.id.tv_bottom_time6);
        mScatterChart = mRootView.findViewById(R.id.lineChart);
        initLineChart();
    }

    private void initLineChart() {
        //禁用chart的Description
        mScatterChart.getDescription().setEnabled(false);
        //不绘制网格背景
        mScatterChart.setDrawGridBackground(false);
        //设置chart的触发事件（均为false时，图表不能点击）
        mScatterChart.setTouchEnabled(false);
        //设置选中点最大的距离
        mScatterChart.setMaxHighlightDistance(10f);
        mScatterChart.setDragEnabled(false);// 是否可以拖拽
        mScatterChart.setScaleEnabled(false);// 是否可以缩放
        // With about 90 entries and this limit of 10, the chart draws no per-point value labels.
        mScatterChart.setMaxVisibleValueCount(10);
        mScatterChart.setPinchZoom(false);
        //设置左边y轴的最小值
        mScatterChart.getAxisLeft().setAxisMinimum(0f);
        //禁用右边的y轴
        mScatterChart.getAxisRight().setEnabled(false);
        //x轴
        XAxis xAxis = mScatterChart.getXAxis();
        //禁用x轴
        xAxis.setEnabled(false);
        //不绘制网格线
        xAxis.setDrawGridLines(false);
        //设置x轴的最大值
        xAxis.setAxisMaximum(93f);

        //重新构造一个Description
        Description description = new Description();
        //重新设置是否启用
        description.setEnabled(false);
        //设置Description
        mScatterChart.setDescription(description);
        //禁用图例
        mScatterChart.getLegend().setEnabled(false);
    }

    /**
     * The average comes from MPApp.avgEntity, else the cached average, else 0. The record is
     * tagged type 4, and its value and time are mirrored into MainAct.todayEntity when that
     * exists. The health text is then chosen from the card's type.
     */
    public void setXZData(ETBRecordEntity entity) {
        if (null == entity) {
            return;
        }

        // Stays 0 when neither the in-memory nor the cached average exists.
        float avgVal = 0;
        HealthAvgEntity avgEntity = MPApp.avgEntity;
        if (null == avgEntity) {
            avgEntity = HealthUtils.getAvgCache();
        }
        if (null != avgEntity) {
            avgVal = avgEntity.cholesterolTotal;
        }
        entity.type = 4;
        // Keeps the shared today record in step with this reading; this is skipped without notice
        // when MainAct.todayEntity is null.
        if (null != MainAct.todayEntity) {
            MainAct.todayEntity.cholesterolTotal = entity.cholesterolTotal;
            MainAct.todayEntity.lastXZTime = entity.time;
        }
        cardView.setCardData(entity, entity.cholesterolTotal, avgVal);
        // Read only after setCardData has received the new value and average.
        int curType = cardView.getCurType();
        String data = HealthUtils.getXueZhiHealth(getContext(), curType);
        tvHealth.setText(data);
    }

    /**
     * 设置90天的数据，开始时间就是90天前的第一天
     */
    public void set90day(List<Data90dayEntity> list) {
        // Null or empty input leaves the axis labels, the max/min text and the chart as they were.
        if (null == list || list.size() <= 0) {
            return;
        }
        // The last element seeds both max and min. Its value keeps its fraction, and a min of 0 is
        // replaced by the first positive value.
        Data90dayEntity todayEntity = list.get(list.size() - 1);
        // One timestamp serves today's label, the start date and every day offset below, so all of
        // them agree.
        long currentTimeMillis = System.currentTimeMillis();
        String today = DateUtil.getTimeFormat(currentTimeMillis, getString(R.string.date_MM_dd), Locale.CHINA);
        tvBotm6.setText(today);
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(currentTimeMillis);
        // The labels sit 90, 75, 60, 45 and 30 days before today, then today: five 15-day steps
        // and a final 30-day gap.
        instance.add(Calendar.DAY_OF_YEAR, -90);
        long startTimeMillis = instance.getTimeInMillis();
        String startStr = DateUtil.getTimeFormat(startTimeMillis, getString(R.string.date_MM_dd), Locale.CHINA);
        tvBotm1.setText(startStr);
        instance.add(Calendar.DAY_OF_YEAR, 15);
        String time2 = DateUtil.getTimeFormat(instance.getTimeInMillis(), getString(R.string.date_MM_dd), Locale.CHINA);
        tvBotm2.setText(time2);
        instance.add(Calendar.DAY_OF_YEAR, 15);
        String time3 = DateUtil.getTimeFormat(instance.getTimeInMillis(), getString(R.string.date_MM_dd), Locale.CHINA);
        tvBotm3.setText(time3);
        instance.add(Calendar.DAY_OF_YEAR, 15);
        String time4 = DateUtil.getTimeFormat(instance.getTimeInMillis(), getString(R.string.date_MM_dd), Locale.CHINA);
        tvBotm4.setText(time4);
        instance.add(Calendar.DAY_OF_YEAR, 15);
        String time5 = DateUtil.getTimeFormat(instance.getTimeInMillis(), getString(R.string.date_MM_dd), Locale.CHINA);
        tvBotm5.setText(time5);

        //天数按整数除法计算
        int d = (int) Math.ceil((currentTimeMillis - startTimeMillis) / 86400000L);
        // One slot per day, indexed by days before now (0 = today); -1 marks a day with no record.
        List<Float> lineList = new ArrayList<>();
        for (int i = 0; i < d; i++) {
            lineList.add(-1f);
        }

        float maxValue = (float) todayEntity.cholesterolTotal, minValue = (float) todayEntity.cholesterolTotal;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Data90dayEntity dateEntity = list.get(i);
            float bmValue = (float) dateEntity.cholesterolTotal;
            // Zero and negative values are left out of max and min, but they are still written
            // into their day slot below.
            if(bmValue > 0){
                if(minValue <= 0 || bmValue < minValue){
                    minValue = bmValue;
                }
                if(bmValue > maxValue){
                    maxValue = bmValue;
                }
            }
            // Calendar.getInstance() carries the current time of day. Setting only year, month and
            // day therefore places each record at now's clock time on its date, which makes the
            // difference a whole multiple of a day.
            Calendar instance1 = Calendar.getInstance();
            instance1.set(Calendar.YEAR, dateEntity.year);
            // The entity's month is 1-based, while Calendar.MONTH is 0-based.
            instance1.set(Calendar.MONTH, dateEntity.month - 1);
            instance1.set(Calendar.DAY_OF_MONTH, dateEntity.day);

            long dateTime = instance1.getTimeInMillis();
            // Example: a record dated three days ago differs by 3 × 86400000 ms, so detay = 3 and
            // it fills lineList[3]. Of two records for the same day, the later one in the list
            // keeps the slot.
            int detay = (int) Math.ceil((currentTimeMillis - dateTime) / 86400000L);
            // A record dated d or more days back, or later than now, has no slot on the chart and
            // is skipped.
            if (detay >= 0 && detay < d) {
                lineList.set(detay, bmValue);
            }
        }

        // String.valueOf prints the float as is, for example 5.2. If no value is positive, min
        // stays at the seed taken from the last element.
        tvHighValue.setText(String.format(getString(R.string.high_value_label), String.valueOf(maxValue)));
        tvLowValue.setText(String.format(getString(R.string.low_value_label), String.valueOf(minValue)));

        //点的集合
        List<Entry> yVals = new ArrayList<>();
        //生成点集合（x,y），x点的坐标自行传入
        int index = 0;
        // Walks the slots from oldest to today, so x = 0 is d − 1 days back and x = d − 1 is
        // today. The x-axis maximum of 93 leaves room on the right. Empty days are plotted at y =
        // -1, below the left axis minimum of 0.
        for (int i = lineList.size() - 1; i >= 0; i--) {
            yVals.add(new Entry(index, lineList.get(i)));
            index++;
        }
        ScatterDataSet scatterDataSet = new ScatterDataSet(yVals, "");
        scatterDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        //设置颜色
        scatterDataSet.setColor(getResources().getColor(R.color.main_theme_color));
        scatterDataSet.setScatterShapeSize(14);

        List<IScatterDataSet> sets = new ArrayList<>();
        sets.add(scatterDataSet);

        ScatterData scatterData = new ScatterData(sets);
        // Each call replaces the whole data set; invalidate then redraws the chart.
        mScatterChart.setData(scatterData);
        //图表刷新
        mScatterChart.invalidate();
    }

    /**
     * 获取最新数值
     */
    public void doRequestLastXZ() {
        // The request carries no parameters.
        HashMap<String, Object> map = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_XZ, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d("HealthZhiFrag", "doRequestLastXZ:" + response);
                    JSONObject json = new JSONObject(response);
                    // Any other ret leaves the screen unchanged, and the server message is not
                    // shown.
                    int ret = json.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // If errDesc is not an object, jsonDesc is null, the next line throws, and
                        // the catch below logs it.
                        JSONObject jsonDesc = json.optJSONObject("errDesc");
                        // Each field is itself a JSON string, parsed separately with Gson. An
                        // absent field gives an empty string and is skipped.
                        String lastLipid = jsonDesc.optString("lastLipid");
                        String lipid90days = jsonDesc.optString("lipid90days");

                        Gson gson = new Gson();
                        if(!TextUtils.isEmpty(lastLipid)){
                            ETBRecordEntity eqdRecordEntity = gson.fromJson(lastLipid, new TypeToken<ETBRecordEntity>() {
                            }.getType());
                            if (null != eqdRecordEntity) {
                                setXZData(eqdRecordEntity);
                            }
                        }
                        if(!TextUtils.isEmpty(lipid90days)){
                            List<Data90dayEntity> list = gson.fromJson(lipid90days, new TypeToken<List<Data90dayEntity>>() {
                            }.getType());
                            // A literal null list from Gson is handled by set90day's early return.
                            set90day(list);
                        }
                    }
                } catch (Exception e) {
                    // Any parsing or view-update error ends here and is only logged; views updated
                    // before the error keep their new values.
                    LogUtil.e("HealthZhiFrag", "doRequestLastXZ fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure is only logged; the card and chart keep their previous
                // contents.
                LogUtil.e("HealthZhiFrag", "doRequestLastXZ onFailure:" + e.toString());
            }
        });

    }
}
