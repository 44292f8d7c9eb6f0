/*
 * Shows the report of one finished run. onCreate binds the views and styles the heart-rate chart,
 * then takes the record from the server when the launching intent carries an "id", or from the
 * shared MPApp.curSportData when it does not. Both paths end in loadSportData, which stores the
 * record in curSportData and fills the summary texts, the heart-rate line, the recovery chart, one
 * bar per pace value, the self-rated face and reason, and either a map fragment with the route or
 * an indoor image. The edit button opens HistoryEditActivity for a result, which onActivityResult
 * writes back into curSportData and redraws.
 */
package com.alberia.hs.ui.sport;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.SportData;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.RunUtil;
import com.alberia.hs.utils.SportUtils;
import com.alberia.hs.view.LinearChart;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 跑步报告
 */

public class RunReportAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "RunReportAct";
    private TextView tvDate;

    /**
     * Route points handed to MapFrag under "path_key". loadSportData builds them for non-indoor
     * runs and replaces null with an empty list before the map is created.
     */
    private ArrayList<LatLng> mLatLngList;

    private TextView tvTime;

    private TextView tvDis;

    private TextView tvSpeed;

    private TextView tvBuPin;

    private TextView tvCal;

    private TextView tvHr;

    private ImageView ivFace;

    private TextView tvFaceReason;

    private TextView tvFeel;

    /**
     * setPaceData appends one inflated bar per nonzero pace value to this container; bars are
     * added, not replaced.
     */
    private LinearLayout paceLayer;
    private TextView tvHrMaxMin;

    private LineChart heartLine;
    /**
     * setHuifuData makes this visible and hands it the samples when it receives a non-empty list.
     */
    private LinearChart huifuLine;
    /**
     * Once a record loads, loadSportData shows one of these and hides the other: the map container
     * for outdoor runs, the indoor image for indoor ones.
     */
    private View mapView;
    private View indoorView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run_report);
        // Views are bound and the heart chart styled before initData, because the no-id path fills
        // them straight away.
        initView();
        initData();
        Log.w(TAG, "onCreate");
    }
    /**
     * The record being shown; null until loadSportData receives a non-null record. The heart
     * chart's x-axis formatter, onClick and onActivityResult read it, and onActivityResult edits
     * it in place.
     */
    private SportData curSportData;
    private int fromUid;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The no-id path in initData reads this shared field. Clearing it when the report is left
        // means a later open without "id" gets null, and loadSportData then leaves the views
        // untouched; a report recreated after turning the screen still reads it.
        if (isFinishing()) MPApp.curSportData = null;
    }

    private void initView() {
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvTime = (TextView) findViewById(R.id.tv_time2);

        tvDis = (TextView) findViewById(R.id.tv_dis);

        tvSpeed = (TextView) findViewById(R.id.tv_speed);

        tvBuPin = (TextView) findViewById(R.id.tv_bupin);

        tvCal = (TextView) findViewById(R.id.tv_cal);

        tvHr = (TextView) findViewById(R.id.tv_hr);

        ivFace = (ImageView) findViewById(R.id.iv_face);
        tvFaceReason = (TextView) findViewById(R.id.tv_feel_reason);

        tvFeel = (TextView) findViewById(R.id.tv_remark);
        findViewById(R.id.tv_feel_edit).setOnClickListener(this);
        paceLayer = (LinearLayout) findViewById(R.id.pace_layer);

        tvHrMaxMin = (TextView) findViewById(R.id.tv_heart_max_min);

        findViewById(R.id.tv_ecg_record).setOnClickListener(this);

        heartLine = (LineChart) findViewById(R.id.chart_heart);

        huifuLine = (LinearChart) findViewById(R.id.chart_status);
        tvHuifuNoData = (TextView) findViewById(R.id.tv_huifu_nodata);
        tvHuifuState = (TextView) findViewById(R.id.tv_heart_status);

        // Same container id that initMap adds the MapFrag to.
        mapView = findViewById(R.id.fragments);
        indoorView = findViewById(R.id.iv_indoor);
        // Called last because it configures heartLine, bound just above.
        initHeartChart();
    }

    private void initMap() {
        // After recreation the fragment manager restores the MapFrag into this container, so
        // adding another here would stack a second map over it.
        if (getSupportFragmentManager().findFragmentById(R.id.fragments) instanceof MapFrag) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        MapFrag fragment = new MapFrag();
        Bundle bundle = new Bundle();
        // The route is passed with "is_start_location" set to false; mLatLngList is not null here
        // because loadSportData replaces null with an empty list first.
        bundle.putBoolean("is_start_location",false);
        bundle.putParcelableArrayList("path_key",mLatLngList);
        fragment.setArguments(bundle);

        ft.add(R.id.fragments, fragment);

        ft.commit();
    }

    private void initData() {
        // Created before any request so the request's callbacks can close it.
        loadDialogUtils = new LoadDialogUtils(this);
        fromUid = getIntent().getIntExtra("fromUid", -1);
        // With an "id" extra the record is fetched and drawn when the response arrives; without it
        // the record already held in MPApp.curSportData is drawn now.
        if (getIntent().hasExtra("id")){
            String id = getIntent().getStringExtra("id");
            doRequestGetDetail(id);
        }else{
            loadSportData(MPApp.curSportData);
        }
    }

    private void loadSportData(SportData data){
        // A null record, such as Gson's result for an empty errDesc or a cleared shared field,
        // leaves every view as laid out and curSportData unchanged.
        if (data != null) {
            // Stored before any chart data is set, because the heart chart's x-axis formatter
            // reads curSportData.time when it draws labels.
            curSportData = data;
            Gson gson = new Gson();
            tvDate.setText(SportUtils.getSportDate(this,data.timestamp));
            tvTime.setText(RunUtil.INSTANCE.formatMiss(data.time));
            // Distance is shown divided by 1000 and passed to getFloatValue with 1, e.g. 5234
            // becomes 5.234 first; a zero or negative distance leaves tvDis as laid out.
            if (data.distance > 0) {
                float disk = data.distance / 1000.0f;
                disk = CommonDataUtil.getFloatValue(disk, 1);
                tvDis.setText("" + disk);
            }
            // Pace is time divided by distance in thousands, truncated to int: time 1800 with
            // distance 5000 gives 1800 / 5.0 = 360, which secondTime formats.
            int secTime = (int) (data.time / (data.distance / 1000.0f));
            String speed = RunUtil.INSTANCE.secondTime(secTime);
            tvSpeed.setText(speed);

            tvHr.setText(data.ahr + "");
            tvCal.setText(((int) data.calorie) + "");
            // Cadence is a JSON integer array whose average from getAVG2 is shown; an empty string
            // or a JSON null leaves the text as laid out.
            if (!TextUtils.isEmpty(data.cadence)) {
                List<Integer> cadenceList = gson.fromJson(data.cadence, new TypeToken<List<Integer>>() {
                }.getType());
                if (cadenceList != null) {
                    tvBuPin.setText(CommonDataUtil.getAVG2(cadenceList) + "");
                }
            }
            /** 心率数据 */
            ArrayList<Integer> heartList = new ArrayList<>();
            // Heart rate is a JSON integer array; setHeartData turns each sample into one chart
            // point at its index.
            String hrStr = data.hr;
            if (!TextUtils.isEmpty(hrStr)) {
                List<Integer> heartLists = gson.fromJson(hrStr, new TypeToken<List<Integer>>() {
                }.getType());
                if (heartLists != null) {
                    heartList.addAll(heartLists);
                }
                setHeartData(heartList);
            }
            // With no heart rate recorded the chart keeps its no-data text.
            tvHrMaxMin.setText(String.format(getString(R.string.record_max_min),data.maxhr+"",data.minhr+""));
            /** 心率恢复 */
            ArrayList<Integer> rateList = new ArrayList<>();
            // A parse that yields null still passes an empty list, which setHuifuData ignores, so
            // the rating is only computed from real samples.
            if (!TextUtils.isEmpty(data.hrrecoveryarr)) {
                List<Integer> rateLists = gson.fromJson(data.hrrecoveryarr, new TypeToken<List<Integer>>() {
                }.getType());
                if (rateLists != null) {
                    rateList.addAll(rateLists);
                }
                setHuifuData(rateList);
            }
            /** 配速异常区间数据 */
            ArrayList<Integer> paceList = new ArrayList<>();
            // ecabnormalkm is a JSON array of string arrays; only the second string of each entry
            // is used, parsed to an int, giving one pace value per entry in order. Bars are drawn
            // only for a non-empty list, since setPaceData takes its min and max.
            if (!TextUtils.isEmpty(data.ecabnormalkm)) {
                List<ArrayList<String>> paceLists = gson.fromJson(data.ecabnormalkm, new TypeToken<List<ArrayList<String>>>() {
                }.getType());
                if (paceLists != null && paceLists.size() > 0) {
                    for (ArrayList<String> pair : paceLists) {
                        paceList.add(CommonDataUtil.parseIntValue(pair.get(1)));
                    }
                    setPaceData(paceList);
                }
            }else{
                Log.w(TAG,"loadSportData ecabnormalkm is empty");
            }
            /** 自感受 */
            loadFace(data.userStatus,data.userStatusReason);
            if (!TextUtils.isEmpty(data.userStatusRecord)) {
                tvFeel.setText(data.userStatusRecord);
            }
            // Indoor runs hide the map and never create the map fragment; every other sport type
            // shows the map and builds the route.
            if(data.sportType == Constants.SPORT_TYPE_INDOOR){
                //显示室内view
                mapView.setVisibility(View.GONE);
                indoorView.setVisibility(View.VISIBLE);
            }else{
                mapView.setVisibility(View.VISIBLE);
                indoorView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(data.latitudeLongitude)) {
                    // Two stored route formats: text containing "latitude" is read by Gson as
                    // LatLng objects with named fields, anything else as an array of [latitude,
                    // longitude] arrays, so [[1.5,2.5],[1.6,2.6]] gives two points.
                    if(data.latitudeLongitude.contains("latitude")){
                         mLatLngList = gson.fromJson(data.latitudeLongitude, new TypeToken<List<LatLng>>() {
                        }.getType());
                    }else{
                        mLatLngList = new ArrayList<>();
                        try {
                            JSONArray jsonArray = new JSONArray(data.latitudeLongitude);
                            for(int i = 0;i< jsonArray.length();i++){
                                // Elements that are not arrays are skipped; a malformed element or
                                // string ends the loop at that point and the points read so far
                                // are kept.
                                if(jsonArray.opt(i) instanceof JSONArray){
                                    JSONArray jsonTemp = (JSONArray)jsonArray.opt(i);
                                    double latitude = jsonTemp.getDouble(0);
                                    double longitude = jsonTemp.getDouble(1);
                                    mLatLngList.add(new LatLng(latitude,longitude));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Covers an empty route string and a Gson result of null, so the list passed to
                // MapFrag is never null.
                if (mLatLngList == null){
                    mLatLngList = new ArrayList<>();
                }
                initMap();

            }

        }
    }

    /**
     * 初始化心率图
     */
    private void initHeartChart() {
        // The chart is display-only: touch, scaling and both zoom gestures are off.
        heartLine.setPinchZoom(false);
        heartLine.setDoubleTapToZoomEnabled(false);
        heartLine.setTouchEnabled(false);
        heartLine.setScaleEnabled(false);

        // These apply until setHeartData gives the chart data.
        heartLine.setNoDataTextColor(getResources().getColor(R.color.main_theme_color));
        heartLine.setNoDataText(getString(R.string.no_data));

        heartLine.setDrawGridBackground(false);

        heartLine.getAxisRight().setEnabled(false);

        YAxis leftAxis = heartLine.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setTextColor(getResources().getColor(R.color.text_color_red));
        leftAxis.setDrawGridLines(true);
        leftAxis.setInverted(false);
        // The y range is fixed at 0 to 220 whatever the samples, so every run is drawn on the same
        // scale.
        leftAxis.setAxisMaximum(220f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);

        XAxis xAxis = heartLine.getXAxis();
        xAxis.setTextColor(getResources().getColor(R.color.text_color_gray));
        xAxis.setTextSize(12);
        xAxis.setAxisMinimum(0);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Labels sit at least one index apart, with about three along the axis.
        xAxis.setGranularity(1);
        xAxis.setLabelCount(3);

        // 将横轴位置按比例换算为运动时长
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // x values are sample indices, so the position becomes a fraction of the axis
                // maximum times the run time: with 101 samples the maximum is 100, and for a time
                // of 1800 the label at 50 gets 900 passed to secToFormattedTime.
                value = value / axis.getAxisMaximum() *curSportData.time;
                return DateUtil.secToFormattedTime(((int)value));
            }
        });

        Legend legend = heartLine.getLegend();
        legend.setForm(Legend.LegendForm.NONE);
        legend.setTextColor(Color.WHITE);

        Description description = new Description();
        description.setEnabled(false);
        heartLine.setDescription(description);
    }


    /**
     * Builds one entry per sample at x = index; a null or empty list returns without touching the
     * chart.
     */
    private void setHeartData(List<Integer> list) {

        List<Entry> entries = new ArrayList<>();
        if (list != null && list.size() > 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Entry entry = new Entry(i, list.get(i));
                entries.add(entry);
            }
            LineDataSet dataSet;
            dataSet = new LineDataSet(entries, "");
            // Values and circles are off, so only the smoothed cubic line is drawn; the value and
            // circle styles that follow take effect only if those are switched back on.
            dataSet.setDrawValues(false);
            dataSet.setValueTextColor(getResources().getColor(R.color.text_color_gray));
            dataSet.setValueTextSize(getResources().getDimension(R.dimen.default_f4_size));
            dataSet.setDrawCircles(false);
            dataSet.setCircleColor(getResources().getColor(R.color.main_theme_color));
            dataSet.setColor(getResources().getColor(R.color.main_theme_color));
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            LineData lineData = new LineData(dataSet);
            // setData replaces any earlier data set; requestLayout follows so the view is laid out
            // again with data.
            heartLine.setData(lineData);
            heartLine.requestLayout();
        }
    }

    /**
     * Holds the recovery rating word chosen by setHuifuData.
     */
    private TextView tvHuifuState;

    private TextView tvHuifuNoData;

    /**
     * Shows the recovery chart in place of its no-data text and rates recovery by the drop from
     * the first sample to the last.
     */
    private void setHuifuData(ArrayList<Integer> data) {
        if (data != null && data.size() > 0) {
            huifuLine.setVisibility(View.VISIBLE);
            tvHuifuNoData.setVisibility(View.GONE);
            huifuLine.addData(data);
            //首个心率-最后一次心率: ≥ 60 优, 22-60 一般, ≤ 22 差
            int maxValue = data.get(0);
            int lastValue = data.get(data.size() - 1);
            // Lists of 15 or fewer samples get two levels: a drop below 12 is bad, otherwise
            // normal, so 150 to 140 is 10 and bad. Longer lists get three: 60 or more good, 23 to
            // 59 normal, 22 or less bad, so 150 to 100 is 50 and normal. A rise gives a negative
            // drop and rates bad.
            if (data.size() <= 15) {
                int val = maxValue - lastValue;
                tvHuifuState.setText(val < 12 ? getString(R.string.bad) : getString(R.string.normal));
            } else {
                int val = maxValue - lastValue;
                if (val >= 60) {
                    tvHuifuState.setText(getString(R.string.good));
                } else if (val > 22) {
                    tvHuifuState.setText(getString(R.string.normal));
                } else {
                    tvHuifuState.setText(getString(R.string.bad));
                }
            }
        }
    }

    /**
     * Appends one horizontal bar per nonzero value to paceLayer, labelled with its 1-based
     * position and the value formatted by secToPaceTime, with its width scaled between the
     * smallest and largest value.
     */
    private void setPaceData(List<Integer> list) {
        Log.w(TAG,"setPaceData ");
        try {
            int maxSec;
            int minSec;
            // Min and max are taken over the whole list, zeros included, although zero entries get
            // no bar.
            Integer max = Collections.max(list);
            maxSec = max;
            Integer min = Collections.min(list);
            minSec = min;
            LayoutInflater inflater = LayoutInflater.from(this);
            int itemHeight = CommonUtil.dip2px(this, 20);
            int marginTop = CommonUtil.dip2px(this, 10);
            // Bars run from minWidth, 80dp, for the smallest value up to the screen width less
            // 50dp for the largest.
            final int width = CommonUtil.getScreenWidth(this) - CommonUtil.dip2px(this, 50);
            int minWidth = CommonUtil.dip2px(this, 80);
            int len = list.size();
            for (int i = 0; i < len; i++) {
                int sec = list.get(i);
                Log.w(TAG,"setPaceData pace:"+sec);
                // A zero value is skipped but the index still advances, so the numbering keeps a
                // gap where it was.
                if(sec == 0){
                    continue;
                }
                View layout = inflater.inflate(R.layout.v_record_pace_item, null);
                TextView index = (TextView) layout.findViewById(R.id.tv_index);
                TextView value = (TextView) layout.findViewById(R.id.tv_value);
                index.setText((i + 1) + "");
                value.setText(DateUtil.secToPaceTime(list.get(i)));

                // Linear scaling: with width 1000px, minWidth 240px, min 300 and max 400, a value
                // of 350 gets 50 * 760 / 100 + 240 = 620px. Equal min and max would divide by
                // zero, so then every bar takes the full width.
                int curWidth = maxSec == minSec ? width : (int) ((sec - minSec) * 1.0f * (width - minWidth) / (maxSec - minSec) + minWidth);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(curWidth, itemHeight);
                layoutParams.topMargin = marginTop;
                layout.setLayoutParams(layoutParams);
                paceLayer.addView(layout);
            }
        } catch (Exception e) {
            // Any failure while building bars is logged and the bars already added stay.
            e.printStackTrace();
            Log.w(TAG,"setPaceData Exception:"+e.getMessage());
        }
    }

    /**
     * Maps the self-rating 4, 3, 2, 1 or 0 to a face image; other values leave the image
     * unchanged. Only ratings 0 and 1 also write tvFaceReason.
     */
    private void loadFace(int value, String reason) {
        Gson gson = new Gson();
        switch (value) {
            case 4:
                ivFace.setImageResource(R.drawable.great);
                break;
            case 3:
                ivFace.setImageResource(R.drawable.henhao);
                break;
            case 2:
                ivFace.setImageResource(R.drawable.yiban);
                break;
            case 0:
                ivFace.setImageResource(R.drawable.hencha);
                try {
                    List<String> listReson;
                    if (!TextUtils.isEmpty(reason)) {
                        // The reason is a JSON array of code strings "1" to "7", each mapped to a
                        // label plus a comma; other codes add nothing. The last character is then
                        // cut and ")" appended, so ["1","3"] gives face_reason1, the breath label,
                        // a comma, the knee label and ")".
                        StringBuilder sb = new StringBuilder(getString(R.string.face_reason1));
                        listReson = gson.fromJson(reason, new TypeToken<List<String>>() {
                        }.getType());
                        for (String s : listReson) {
                            if (TextUtils.equals(s, "1")) {
                                sb.append(getString(R.string.breath)).append(",");
                            }
                            if (TextUtils.equals(s, "2")) {
                                sb.append(getString(R.string.heart)).append(",");
                            }
                            if (TextUtils.equals(s, "3")) {
                                sb.append(getString(R.string.knee)).append(",");
                            }
                            if (TextUtils.equals(s, "4")) {
                                sb.append(getString(R.string.abdomen)).append(",");
                            }
                            if (TextUtils.equals(s, "5")) {
                                sb.append(getString(R.string.feet)).append(",");
                            }
                            if (TextUtils.equals(s, "6")) {
                                sb.append(getString(R.string.thigh)).append(",");
                            }
                            if (TextUtils.equals(s, "7")) {
                                sb.append(getString(R.string.xiaotui)).append(",");
                            }
                        }
                        String tempReason = sb.toString();
                        tempReason = tempReason.substring(0, tempReason.length() - 1) + ")";
                        tvFaceReason.setText(tempReason);
                    } else {
                        tvFaceReason.setText(getString(R.string.face_reason));
                    }
                } catch (Exception e) {
                    // Malformed reason JSON lands here, leaving the image set and the earlier
                    // reason text.
                    e.printStackTrace();
                }
                break;
            case 1:
                // Builds the same reason text as rating 0; only the image differs.
                ivFace.setImageResource(R.drawable.buhao);
                try {
                    List<String> listReson;
                    if (!TextUtils.isEmpty(reason)) {
                        StringBuilder sb = new StringBuilder(getString(R.string.face_reason1));
                        listReson = gson.fromJson(reason, new TypeToken<List<String>>() {
                        }.getType());
                        for (String s : listReson) {
                            if (TextUtils.equals(s, "1")) {
                                sb.append(getString(R.string.breath)).append(",");
                            }
                            if (TextUtils.equals(s, "2")) {
                                sb.append(getString(R.string.heart)).append(",");
                            }
                            if (TextUtils.equals(s, "3")) {
                                sb.append(getString(R.string.knee)).append(",");
                            }
                            if (TextUtils.equals(s, "4")) {
                                sb.append(getString(R.string.abdomen)).append(",");
                            }
                            if (TextUtils.equals(s, "5")) {
                                sb.append(getString(R.string.feet)).append(",");
                            }
                            if (TextUtils.equals(s, "6")) {
                                sb.append(getString(R.string.thigh)).append(",");
                            }
                            if (TextUtils.equals(s, "7")) {
                                sb.append(getString(R.string.xiaotui)).append(",");
                            }
                        }
                        String tempReason = sb.toString();
                        tempReason = tempReason.substring(0, tempReason.length() - 1) + ")";
                        tvFaceReason.setText(tempReason);
                    } else {
                        tvFaceReason.setText(getString(R.string.face_reason));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Request code for the edit screen; onActivityResult does not compare against it.
     */
    private int REQUEST_EDIT = 111;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes are not checked: whenever a record is loaded and an intent
        // comes back, the three self-rating fields are overwritten, with userStatus 1 when that
        // extra is missing, and the face and remark are redrawn from them so the next edit starts
        // from what is shown.
        try {
            if (curSportData != null && data != null) {
                curSportData.userStatus = data.getIntExtra("userStatus", 1);
                curSportData.userStatusRecord = data.getStringExtra("userStatusRecord");
                curSportData.userStatusReason = data.getStringExtra("userStatusReason");
                loadFace(curSportData.userStatus, curSportData.userStatusReason);
                tvFeel.setText(curSportData.userStatusRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Both views need the loaded record; before it arrives, or when fetching it failed, a tap
        // does nothing.
        if (curSportData == null) return;
        switch (v.getId()) {
            case R.id.tv_feel_edit:
                // The edit screen receives the record id and its current self-rating fields, and
                // its result comes back to onActivityResult.
                Intent intent = new Intent(this, HistoryEditActivity.class);
                intent.putExtra("id", curSportData.id);
                intent.putExtra("userStatus", curSportData.userStatus);
                intent.putExtra("userStatusRecord", curSportData.userStatusRecord);
                intent.putExtra("userStatusReason", curSportData.userStatusReason);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            case R.id.tv_ecg_record:
                // The ECG screen gets the raw ecabnormalkm string, the same one parsed for the
                // pace bars, plus the ec field.
                Intent intent1 = new Intent(this, RunEcgRecordAct.class);
                intent1.putExtra("datas", curSportData.ecabnormalkm);
                intent1.putExtra("ec", curSportData.ec);
                startActivity(intent1);
                break;
        }
    }




    /**
     * Fetches one record by appending id to GET_SPORT_DETAIL with an empty parameter map, and
     * shows the loading dialog until either callback closes it.
     */
    private void doRequestGetDetail(String id){
        HashMap<String, Object> params = new HashMap<>();
        String detailPath = HttpConstants.GET_SPORT_DETAIL+id;
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().getByAsyn(detailPath, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String responseStr) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d("RunHistoryAct", "doRequestGetDetail:" + responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String err = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    // On success the record JSON is carried in the errDesc field; for any other
                    // ret that field is the message shown as a toast.
                    if (ret == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        SportData data = gson.fromJson(err, new TypeToken<SportData>() {
                        }.getType());
                        loadSportData(data);
                    }else{
                        AppToastUtil.showShortToast(RunReportAct.this, err);
                    }
                }catch (Exception e){
                    // Malformed JSON, or an exception thrown inside loadSportData, ends here with
                    // the network_error toast; views filled before the exception keep their
                    // values.
                    AppToastUtil.showShortToast(RunReportAct.this, getString(R.string.network_error));
                    LogUtil.e("RunHistoryAct", "doRequestGetDetail fail:" + e.toString());
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(IOException e) {
                // A transport failure closes the dialog and shows network_error, leaving
                // curSportData unset.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG,"doRequestGetDetail onFailure:"+e);
                AppToastUtil.showShortToast(RunReportAct.this,getString(R.string.network_error));
            }
        });
    }
}
