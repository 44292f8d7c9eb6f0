/*
 * Shows the user's latest blood glucose reading on a card, plus a scatter chart of the same
 * reading slot over the last 90 days. onCreateView inflates the layout once, sets up the views and
 * chart, then sends one request. The success callback passes the "glu" JSON to setXZData and then
 * the "glu90days" JSON to set90day. setXZData picks the first positive slot from a fixed list and
 * stores its index in the type field, and set90day reads that field to take the matching value
 * from each day. setXZData also copies the chosen value into the shared MainAct.todayEntity when
 * that object exists.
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
import com.alberia.hs.entity.Data90TangEntity;
import com.alberia.hs.entity.Data90dayEntity;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.HealthUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.ETBCardView;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Description;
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

public class HealthTangFrag extends BaseFrag {

    private View mRootView;
    private ScatterChart mScatterChart;
    private ETBCardView cardView;
    private TextView tvHealth;
    private TextView tvLabel;
    private TextView tvHighValue;
    private TextView tvLowValue;

    /**
     * Date labels under the chart, from 90 days ago in tvBotm1 to today in tvBotm6; set90day fills
     * them.
     */
    private TextView tvBotm1;
    private TextView tvBotm2;
    private TextView tvBotm3;
    private TextView tvBotm4;
    private TextView tvBotm5;
    private TextView tvBotm6;

    /**
     * Index 0 to 7 of the reading slot that setXZData last chose, read by set90day. It starts at
     * 0, the before-sleep slot. It keeps its previous value when a record has no positive slot.
     */
    private int type;

    public static HealthTangFrag newInstance() {
        HealthTangFrag frag = new HealthTangFrag();
        return frag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept after the first inflate, so recreating the view returns the same tree
        // and does not send the request again.
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.f_health_common, null);
        initView(mRootView);
        // The request comes after initView because its callback writes to the views and chart
        // found there.
        doRequestLastXT();
        return mRootView;
    }

    private void initView(View rootView) {
        cardView = rootView.findViewById(R.id.cardview);
        cardView.setTopUnit(getString(R.string.mmol_unit));
        cardView.setTopLabel(getString(R.string.tang_label));
        // The same constant 3 is written to entity.type in setXZData before the entity reaches
        // this card.
        cardView.setBtnClickType(3);

        tvLabel = rootView.findViewById(R.id.tv_label2);
        tvHealth = rootView.findViewById(R.id.tv_health);

        tvHighValue = rootView.findViewById(R.id.tv_high_value);
        tvLowValue = rootView.findViewById(R.id.tv_low_value);

        tvBotm1 = rootView.findViewById(R.id.tv_bottom_time1);
        tvBotm2 = rootView.findViewById(R.id.tv_bottom_time2);
        tvBotm3 = rootView.findViewById(R.id.tv_bottom_time3);
        tvBotm4 = rootView.findViewById(R.id.tv_bottom_time4);
        tvBotm5 = rootView.findViewById(R.id.tv_bottom_time5);
        tvBotm6 = rootView.findViewById(R.id.tv_bottom_time6);

        mScatterChart = rootView.findViewById(R.id.lineChart);

        initLineChart();

    }

    /**
     * 初始化图表
     */
    private void initLineChart() {
        mScatterChart.getDescription().setEnabled(false);
        mScatterChart.setDrawGridBackground(false);
        // Touch, drag, scale and pinch are all off, so the chart only displays data.
        mScatterChart.setTouchEnabled(false);

        mScatterChart.setMaxHighlightDistance(10f);
        mScatterChart.setDragEnabled(false);
        mScatterChart.setScaleEnabled(false);

        // In MPAndroidChart, value labels are drawn only while fewer entries than this are
        // visible. With up to 90 daily points, the numbers are not printed on the dots.
        mScatterChart.setMaxVisibleValueCount(10);

        // scaling can now only be done on x- and y-axis separately
        mScatterChart.setPinchZoom(false);

        YAxis leftAxis = mScatterChart.getAxisLeft();
        // The y axis starts at 0. The -1 placeholders that set90day uses for days without a
        // reading therefore lie below the axis range.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = mScatterChart.getAxisRight();
        rightAxis.setEnabled(false);

        XAxis xAxis = mScatterChart.getXAxis();
        xAxis.setDrawGridLines(false);
        // The x axis is hidden; the dates come from the tvBotm labels instead.
        xAxis.setEnabled(false);

        // Points sit at x 0 to days-1 (0 to 89 for 90 days), so a maximum of 93 leaves a small
        // margin after today's point.
        xAxis.setAxisMaximum(93f);
        Description description = new Description();
        description.setEnabled(false);
        mScatterChart.setDescription(description);
        mScatterChart.getLegend().setEnabled(false);
    }


    /**
     * Checks the slots in a fixed order: before sleep, after dinner, before dinner, after lunch,
     * before lunch, after breakfast, fasting, early morning. It shows the first one above zero,
     * together with that slot's average, or 0 when no average is known. For example, a record with
     * only lunchGlyxAf = 7.8 positive takes the fourth branch: type becomes 3 and
     * todayEntity.afterTang becomes 7.8. If no slot is positive, the card and label keep their old
     * content, but the health text below is still refreshed.
     */
    public void setXZData(ETBRecordEntity entity) {
        if (entity == null) {
            return;
        }

        // This assignment changes the caller's entity object itself, before it is handed to the
        // card.
        entity.type = 3;

        // The in-memory averages from MPApp take precedence; the cached copy is the fallback. If
        // both are null, each branch passes 0 as the average.
        HealthAvgEntity avgEntity = MPApp.avgEntity;
        if (avgEntity == null) {
            avgEntity = HealthUtils.getAvgCache();
        }

        int huaiYun = UserUtil.getHuaiYun();

        // The label stays empty unless getTangType returns exactly two entries, in which case the
        // second one is used.
        String typeLabel = "";
        List<String> typeList = entity.getTangType(getContext());
        if (typeList.size() == 2) {
            typeLabel = typeList.get(1);
        }

        if (entity.beforeSleepGlyx > 0) {
            cardView.setCardData(entity, entity.beforeSleepGlyx, avgEntity != null ? avgEntity.beforeSleepGlyx : 0);
            tvLabel.setText(String.format(getString(R.string.xuezhi_label_1), getString(R.string.shuiqian)));
            // After-meal values go to todayEntity.afterTang; every other slot goes to beforeTang.
            if (MainAct.todayEntity != null) {
                MainAct.todayEntity.beforeTang = entity.beforeSleepGlyx;
            }
            type = 0;
        } else if (entity.dinnerGlyxAf > 0) {
            cardView.setCardData(entity, entity.dinnerGlyxAf, avgEntity != null ? avgEntity.dinnerGlyxAf : 0);
            tvLabel.setText(String.format(getString(R.string.xuezhi_label_1), getString(R.string.wancanhou)));
            if (MainAct.todayEntity != null) {
                MainAct.todayEntity.afterTang = entity.dinnerGlyxAf;
            }
            type = 1;
        } else if (entity.dinnerGlyxBf > 0) {
            cardView.setCardData(entity, entity.dinnerGlyxBf, avgEntity != null ? avgEntity.dinnerGlyxBf : 0);
            tvLabel.setText(String.format(getString(R.string.xuezhi_label_1), getString(R.string.wancanqian)));
            if (MainAct.todayEntity != null) {
                MainAct.todayEntity.beforeTang = entity.dinnerGlyxBf;
            }
            type = 2;
        } else if (entity.lunchGlyxAf > 0) {
            cardView.setCardData(entity, entity.lunchGlyxAf, avgEntity != null ? avgEntity.lunchGlyxAf : 0);
            tvLabel.setText(String.format(getString(R.string.xuezhi_label_1), getString(R.string.wucanhou)));
            if (MainAct.todayEntity != null) {
                MainAct.todayEntity.afterTang = entity.lunchGlyxAf;
            }
            type = 3;
        } else if (entity.lunchGlyxBf > 0) {
            cardView.setCardData(entity, entity.lunchGlyxBf, avgEntity != null ? avgEntity.lunchGlyxBf : 0);
            tvLabel.setText(String.format(getString(R.string.xuezhi_label_1), getString(R.string.wucanqian)));
            if (MainAct.todayEntity != null) {
                MainAct.todayEntity.beforeTang = entity.lunchGlyxBf;
            }
            type = 4;
        } else if (entity.breakfastGlyxAf > 0) {
            cardView.setCardData(entity, entity.breakfastGlyxAf, avgEntity != null ? avgEntity.breakfastGlyxAf : 0);
            tvLabel.setText(String.format(getString(R.string.xuezhi_label_1), getString(R.string.zaocanhou)));
            if (MainAct.todayEntity != null) {
                MainAct.todayEntity.afterTang = entity.breakfastGlyxAf;
            }
            type = 5;
        } else if (entity.breakfastGlyxBf > 0) {
            cardView.setCardData(entity, entity.breakfastGlyxBf, avgEntity != null ? avgEntity.breakfastGlyxBf : 0);
            tvLabel.setText(String.format(getString(R.string.xuezhi_label_1), getString(R.string.kongfu)));
            if (MainAct.todayEntity != null) {
                MainAct.todayEntity.beforeTang = entity.breakfastGlyxBf;
            }
            type = 6;
        } else if (entity.beforeDownGlyx > 0) {
            cardView.setCardData(entity, entity.beforeDownGlyx, avgEntity != null ? avgEntity.beforeDownGlyx : 0);
            tvLabel.setText(String.format(getString(R.string.xuezhi_label_1), getString(R.string.lingchen)));
            if (MainAct.todayEntity != null) {
                MainAct.todayEntity.beforeTang = entity.beforeDownGlyx;
            }
            type = 7;
        }

        cardView.setXueTangParams(typeLabel, huaiYun);
        // This local shadows the type field and holds the card's category, not the slot index.
        int type = cardView.getCurType();
        String str = HealthUtils.getXueTangHealth(getContext(), type);
        tvHealth.setText(str);
    }

    /**
     * Does nothing when datas is null or empty, or when no day has a positive value for the
     * current slot. In those cases the labels and chart keep their previous content.
     */
    public void set90day(List<Data90dayEntity> datas) {
        if (datas != null && datas.size() > 0) {
            List<Data90TangEntity> list = new ArrayList<>();
            float value;
            for (Data90dayEntity entity : datas) {

                // type must already have been set by setXZData, so the chart shows the same slot
                // as the card. A value outside 0 to 7 yields 0, and that day is dropped.
                switch (type) {
                    case 0:
                        value = entity.beforeSleepGlyx;
                        break;
                    case 1:
                        value = entity.dinnerGlyxAf;
                        break;
                    case 2:
                        value = entity.dinnerGlyxBf;
                        break;
                    case 3:
                        value = entity.lunchGlyxAf;
                        break;
                    case 4:
                        value = entity.lunchGlyxBf;
                        break;
                    case 5:
                        value = entity.breakfastGlyxAf;
                        break;
                    case 6:
                        value = entity.breakfastGlyxBf;
                        break;
                    case 7:
                        value = entity.beforeDownGlyx;
                        break;
                    default:
                        value = 0;
                        break;
                }

                if (value > 0) {
                    Data90TangEntity tangEntity = new Data90TangEntity();
                    tangEntity.setData(entity, value);
                    list.add(tangEntity);
                }
            }
            if (list.size() > 0) {
                // The last kept element seeds the max/min search below.
                Data90TangEntity selectData = list.get(list.size() - 1);
                long curTime = System.currentTimeMillis();

                // Dates use the pattern from R.string.date_MM_dd under Locale.CHINA. The labels
                // are today minus 90, 75, 60, 45 and 30 days for tvBotm1 to tvBotm5, and today for
                // tvBotm6.
                String botm6Time = DateUtil.getTimeFormat(curTime, getString(R.string.date_MM_dd), Locale.CHINA);
                tvBotm6.setText(botm6Time);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(curTime);
                calendar.add(Calendar.DAY_OF_YEAR, -90);
                long time1 = calendar.getTimeInMillis();
                String botm1Time = DateUtil.getTimeFormat(time1, getString(R.string.date_MM_dd), Locale.CHINA);
                tvBotm1.setText(botm1Time);

                calendar.add(Calendar.DAY_OF_YEAR, 15);
                tvBotm2.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(), getString(R.string.date_MM_dd), Locale.CHINA));

                calendar.add(Calendar.DAY_OF_YEAR, 15);
                tvBotm3.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(), getString(R.string.date_MM_dd), Locale.CHINA));

                calendar.add(Calendar.DAY_OF_YEAR, 15);
                tvBotm4.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(), getString(R.string.date_MM_dd), Locale.CHINA));

                calendar.add(Calendar.DAY_OF_YEAR, 15);
                tvBotm5.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(), getString(R.string.date_MM_dd), Locale.CHINA));

                // The division is on longs, so it already truncates to whole days before Math.ceil
                // runs. A span of exactly 90 days gives 90 slots.
                int days = (int) Math.ceil((curTime - time1) / 86400000L);
                List<Float> days90TangList = new ArrayList<>();
                for (int i = 0; i < days; i++) {
                    // -1 marks a day with no reading; slot 0 is nearest to now.
                    days90TangList.add(-1f);
                }
                // Each kept value is positive, so every entry, including the seed, takes part in
                // the max and min.
                float maxValue = selectData.value;
                float minValue = selectData.value;

                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Data90TangEntity entity = list.get(i);
                    float curValue = entity.value;
                    if (curValue > 0) {
                        if (curValue < minValue) {
                            minValue = curValue;
                        }
                        if (curValue > maxValue) {
                            maxValue = curValue;
                        }
                    }
                    // getInstance keeps the current time of day, so only the date changes. The
                    // difference from curTime is then close to a whole number of days.
                    Calendar curCalendar = Calendar.getInstance();
                    curCalendar.set(Calendar.YEAR, entity.year);
                    // Calendar months are zero-based, so a month of 3 in the data becomes 2 here.
                    curCalendar.set(Calendar.MONTH, entity.month - 1);
                    curCalendar.set(Calendar.DAY_OF_MONTH, entity.day);
                    long curDay = curCalendar.getTimeInMillis();
                    int slot = (int) Math.ceil((curTime - curDay) / 86400000L);
                    // Dates beyond the window or in the future are skipped. When two entries fall
                    // into the same slot, the later one in the list wins.
                    if (slot >= 0 && slot < days) {
                        days90TangList.set(slot, curValue);
                    }
                }

                // String.valueOf on a float gives text such as "7.8".
                tvHighValue.setText(String.format(getString(R.string.high_value_label), String.valueOf(maxValue)));
                tvLowValue.setText(String.format(getString(R.string.low_value_label), String.valueOf(minValue)));

                List<Entry> values = new ArrayList<>();
                int index = 0;
                // Walks the slots backwards, so the oldest day is plotted at x 0 and today at x
                // days-1 (89 for 90 slots).
                for (int i = days90TangList.size() - 1; i >= 0; i--) {
                    values.add(new Entry(index, days90TangList.get(i)));
                    index++;
                }
                ScatterDataSet set1 = new ScatterDataSet(values, "");
                set1.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
                set1.setColor(getResources().getColor(R.color.main_theme_color));
                set1.setScatterShapeSize(14f);

                ArrayList<IScatterDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);

                ScatterData scatterData = new ScatterData(dataSets);
                // setData alone does not redraw; invalidate triggers the repaint.
                mScatterChart.setData(scatterData);
                mScatterChart.invalidate();
            }
        }
    }

    public void doRequestLastXT() {
        HashMap<String, Object> params = new HashMap<>();
        // Sends a GET with no parameters. The callback only updates the views when "ret" equals
        // HttpConstants.serverRequestOK.
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_XT, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, final String response) {
                try {
                    LogUtil.d("HealthTangFrag", "doRequestLastXT:" + response);
                    JSONObject resObj = new JSONObject(response);
                    int serverStatus = resObj.optInt("ret");
                    if (serverStatus == HttpConstants.serverRequestOK) {
                        // The payload is read from the "errDesc" object. Any exception while
                        // parsing it or updating the views is caught below and only logged.
                        JSONObject object = resObj.optJSONObject("errDesc");
                        String etbStr = object.optString("glu");
                        String data90Str = object.optString("glu90days");

                        Gson gson = new Gson();
                        // An empty "glu" string skips the card update. In that case set90day still
                        // uses whatever type was set before.
                        if (!TextUtils.isEmpty(etbStr)) {
                            ETBRecordEntity entity = gson.fromJson(etbStr, new TypeToken<ETBRecordEntity>() {
                            }.getType());
                            if (entity != null) {
                                setXZData(entity);
                            }
                        }

                        // setXZData runs first in this callback, so the type it sets is already in
                        // place when set90day reads it.
                        if (!TextUtils.isEmpty(data90Str)) {
                            List<Data90dayEntity> datas = gson.fromJson(data90Str, new TypeToken<List<Data90dayEntity>>() {
                            }.getType());
                            set90day(datas);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e("HealthTangFrag", "doRequestLastXT fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure is only logged; the card and chart keep their current content.
                LogUtil.e("HealthTangFrag", "doRequestLastXZ onFailure:" + e.toString());
            }
        });
    }

}
