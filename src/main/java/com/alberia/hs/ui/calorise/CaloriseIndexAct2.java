/*
 * Shows one day's food diary for the user given by the "fromUid" extra. Each entry is sorted into
 * breakfast, lunch, dinner or snack, and each meal's calorie total is compared with its share of a
 * daily recommended intake. initData first builds the budget from locally stored data, then sends
 * two requests: one for the selected day's records and one for the weight target. The target
 * request recomputes the budget, and the records request also fetches sport calories. Date
 * navigation only changes curDate and the selectYear/selectMonth/selectDay fields and then reloads
 * the records. All of these paths end by refreshing the shared totals through notifyAllFood.
 */
package com.alberia.hs.ui.calorise;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.FoodCalAdapter;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.CalQuestionEntity;
import com.alberia.hs.entity.CaloriseEntity;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.view.NonScrollableListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 饮食记录首页
 */
public class CaloriseIndexAct2 extends BaseAct implements View.OnClickListener {

    private final String TAG = "CaloriseIndexAct";
    private TextView tvTotalCal, tvCanCal, tvSportCal, tvFoodCal;
    private ProgressBar pbZao, pbWu, pbWan, pbJia;
    private TextView tvZaoSuggest, tvZaoTotal;
    private NonScrollableListView lvZao;
    private FoodCalAdapter zaoAdapter;
    /**
     * Backing list for the breakfast adapter; parseDateFood clears and refills it in place so the
     * adapter built in initView keeps pointing at it.
     */
    private List<FoodEntity> zaoDatas = new ArrayList<>();
    private TextView tvWuSuggest, tvWuTotal;
    private NonScrollableListView lvWu;
    private FoodCalAdapter wuAdapter;
    private List<FoodEntity> wuDatas = new ArrayList<>();
    private TextView tvWanSuggest, tvWanTotal;
    private NonScrollableListView lvWan;
    private FoodCalAdapter wanAdapter;
    private List<FoodEntity> wanDatas = new ArrayList<>();
    private TextView tvJiaSuggest, tvJiaTotal;
    private NonScrollableListView lvJia;
    private FoodCalAdapter jiaAdapter;
    private List<FoodEntity> jiaDatas = new ArrayList<>();
    /**
     * Currently shown day; the yesterday/tomorrow buttons step from this value, so it must stay in
     * step with selectYear/selectMonth/selectDay.
     */
    private Date curDate;
    private int selectYear;
    private int selectMonth;
    private int selectDay;
    /**
     * Month in select fields is 1-based (January is 1), unlike Calendar.MONTH, because these
     * values are sent directly as the request's month parameter.
     */
    private TextView tvDate;
    /**
     * Never null after initData, since a blank entity replaces a missing stored user; the target
     * callback reads its dmType.
     */
    private UserInfoEntity user;
    private int recommendCal;//推荐摄入
    private int maxZaoCal;//缺省早餐摂入
    private int maxWuCal;//缺省午餐摂入
    private int maxWanCal;//缺省晚餐摂入
    private int maxJiaCal;//缺省加餐
    /**
     * Per-meal and overall calorie sums last computed by notifyAllFood; doRequestCal reads
     * totalFoodCal to recompute the remaining calories.
     */
    private int totalZao, totalWu, totalWan, totalJia, totalFoodCal;//总摄入热量;
    /**
     * Calories from exercise for the selected day, as reported by the sport-calorie request; it
     * stays 0 until that request succeeds.
     */
    private int sportCal = 0;
    /**
     * Request codes 1 to 4 share their numbers with the dinnerType values parseDateFood sorts on.
     */
    public static final int REQUEST_ADD_ZAO = 1;
    public static final int REQUEST_ADD_WU = 2;
    public static final int REQUEST_ADD_WAN = 3;
    public static final int REQUEST_ADD_JIA = 4;
    private int fromUid;/*该uid为查看用户的uid，如查看子代，就传子代的uid*/

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_calorise_index2);
        // Falls back to 0 when the launching intent carries no "fromUid" extra.
        fromUid = getIntent().getIntExtra("fromUid", 0);
        initView();
        // initView must run first, because initData writes to the views and adapters it creates.
        initData();
    }

    private void initView() {
        tvTotalCal = (TextView) findViewById(R.id.tv_cal_value);
        tvCanCal = (TextView) findViewById(R.id.tv_cal_can);
        tvSportCal = (TextView) findViewById(R.id.tv_cal_sport);
        tvFoodCal = (TextView) findViewById(R.id.tv_cal_food);


        pbZao = (ProgressBar) findViewById(R.id.pb_zao);
        pbWu = (ProgressBar) findViewById(R.id.pb_wu);
        pbWan = (ProgressBar) findViewById(R.id.pb_wan);
        pbJia = (ProgressBar) findViewById(R.id.pb_jia);

        tvZaoSuggest = (TextView) findViewById(R.id.tv_zao_value);
        tvZaoTotal = (TextView) findViewById(R.id.tv_zao_total);
        lvZao = (NonScrollableListView) findViewById(R.id.lv_zao);
        zaoAdapter = new FoodCalAdapter(this, zaoDatas);
        lvZao.setAdapter(zaoAdapter);

        tvWuSuggest = (TextView) findViewById(R.id.tv_wu_value);
        tvWuTotal = (TextView) findViewById(R.id.tv_wu_total);
        lvWu = (NonScrollableListView) findViewById(R.id.lv_wu);
        wuAdapter = new FoodCalAdapter(this, wuDatas);
        lvWu.setAdapter(wuAdapter);


        tvWanSuggest = (TextView) findViewById(R.id.tv_wan_value);
        tvWanTotal = (TextView) findViewById(R.id.tv_wan_total);
        lvWan = (NonScrollableListView) findViewById(R.id.lv_wan);
        wanAdapter = new FoodCalAdapter(this, wanDatas);
        lvWan.setAdapter(wanAdapter);

        tvJiaSuggest = (TextView) findViewById(R.id.tv_jia_value);
        tvJiaTotal = (TextView) findViewById(R.id.tv_jia_total);
        lvJia = (NonScrollableListView) findViewById(R.id.lv_jia);
        jiaAdapter = new FoodCalAdapter(this, jiaDatas);
        lvJia.setAdapter(jiaAdapter);

        tvDate = (TextView) findViewById(R.id.recordDateTv);
        tvDate.setOnClickListener(this);
        findViewById(R.id.iv_zuo).setOnClickListener(this);
        findViewById(R.id.iv_you).setOnClickListener(this);
        findViewById(R.id.back_layer).setOnClickListener(this);
    }

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        // A missing stored user is replaced by a blank entity, so later dmType checks use that
        // entity's default value.
        user = UserUtil.getUser();
        if (user == null)
            user = new UserInfoEntity();
        CalQuestionEntity questionEntity = FoodUtils.getQuestionEntity();
        // Without a stored questionnaire result, the recommended intake falls back to FoodUtils'
        // default daily value.
        if (questionEntity == null) {
            recommendCal = FoodUtils.getOneDayCal();
        } else {
            recommendCal = questionEntity.recommendCal;
        }
        tvTotalCal.setText(String.format(getString(R.string.cal_suggest), String.valueOf(recommendCal)));
        // Splits the daily budget by meal. For 2000 kcal with DM_TYPE_NONE this gives breakfast
        // 600, lunch 800, dinner 600 and a fixed snack of 150. Otherwise it gives 400, 800, 800
        // and 90. Dinner takes the remainder, so the three main meals always add up exactly to
        // recommendCal despite the int truncation.
        if (user.dmType == Constants.DM_TYPE_NONE) {
            maxZaoCal = (int) (recommendCal * 0.3);
            maxWuCal = (int) (recommendCal * 0.4);
            maxWanCal = (recommendCal - maxZaoCal - maxWuCal);
            maxJiaCal = 150;
        } else {
            maxZaoCal = (int) (recommendCal * 0.2);
            maxWuCal = (int) (recommendCal * 0.4);
            maxWanCal = (recommendCal - maxZaoCal - maxWuCal);
            maxJiaCal = 90;
        }
        tvZaoSuggest.setText(String.format(getString(R.string.cal_suggest), String.valueOf(maxZaoCal)));
        tvWuSuggest.setText(String.format(getString(R.string.cal_suggest), String.valueOf(maxWuCal)));
        tvWanSuggest.setText(String.format(getString(R.string.cal_suggest), String.valueOf(maxWanCal)));
        tvJiaSuggest.setText(String.format(getString(R.string.cal_jia_suggest), String.valueOf(maxJiaCal)));

        Calendar calendar = Calendar.getInstance();
        curDate = new Date();
        calendar.setTime(curDate);
        selectYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added to store a calendar month number.
        selectMonth = calendar.get(Calendar.MONTH) + 1;
        selectDay = calendar.get(Calendar.DAY_OF_MONTH);

        tvDate.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(), getString(R.string.date_MM_dd_), Locale.CHINA));
        // Loads the day's records using the budget just computed. The target request below may
        // later replace that budget and redraw the totals.
        loadDateRequest();

        doRequestGetTarget();
    }

    @Override
    public void onClick(View v) {
        // The two arrow icons move one day back or forward, the date label opens a picker, and the
        // back layer closes the screen.
        switch (v.getId()) {
            case R.id.iv_zuo:
                setYesterday();
                break;
            case R.id.iv_you:
                setTomorrow();
                break;
            case R.id.recordDateTv:
                pickDate();
                break;
            case R.id.back_layer:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * pick  date
     */
    private void pickDate() {

        // The picker always opens on today's date, not on curDate.
        Calendar calendar = Calendar.getInstance();
        // The date-set listener is null; the selection is read from the picker when the custom
        // positive button is pressed.
        final DatePickerDialog mDialog = new DatePickerDialog(this, R.style.MyDatePickerDialogTheme,
                null,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.complete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = mDialog.getDatePicker();
                selectYear = datePicker.getYear();
                // DatePicker months are 0-based; the +1 keeps selectMonth 1-based like the other
                // date paths.
                selectMonth = datePicker.getMonth() + 1;
                selectDay = datePicker.getDayOfMonth();
                Calendar picked = Calendar.getInstance();
                // Rebuilds curDate from the picked day so the arrow buttons step from the newly
                // chosen date; the time of day stays at the current time.
                picked.set(selectYear, selectMonth - 1, selectDay);
                curDate = picked.getTime();

                // This path formats the label from the month and day numbers with a different
                // string resource than the arrow buttons, which format curDate's timestamp.
                tvDate.setText(String.format(getString(R.string.date_MM_dd_format),
                        String.valueOf(selectMonth),
                        String.valueOf(selectDay)));
                loadDateRequest();
            }
        });
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog; the date and the data stay as they were.
                System.out.println("BUTTON_NEGATIVE~~");
            }
        });

        mDialog.show();
    }


    /**
     * set yesterday;
     */
    private void setYesterday() {

        Calendar nowDate = Calendar.getInstance();
        nowDate.setTime(curDate);
        // Setting DAY_OF_MONTH to one less relies on the lenient Calendar rolling over. For
        // example, day 1 of March becomes day 0, which resolves to the last day of February, and
        // the month and year change with it.
        int date = nowDate.get(Calendar.DAY_OF_MONTH) - 1;
        nowDate.set(Calendar.DAY_OF_MONTH, date);

        curDate = nowDate.getTime();
        //获取时间值
        tvDate.setText(DateUtil.getTimeFormat(curDate.getTime(), getString(R.string.date_MM_dd_), Locale.CHINA));

        // The select fields are read back after the rollover, so a change of month or year carries
        // into the request.
        selectYear = nowDate.get(Calendar.YEAR);
        selectMonth = nowDate.get(Calendar.MONTH) + 1;
        selectDay = nowDate.get(Calendar.DAY_OF_MONTH);
        loadDateRequest();
    }

    /**
     * set Tomorrow;
     */
    private void setTomorrow() {

        Calendar nowDate = Calendar.getInstance();
        nowDate.setTime(curDate);
        // Day 31 plus one rolls into the first day of the next month the same way, because the
        // Calendar is lenient.
        int date = nowDate.get(Calendar.DAY_OF_MONTH) + 1;
        nowDate.set(Calendar.DAY_OF_MONTH, date);

        curDate = nowDate.getTime();
        //获取时间值
        tvDate.setText(DateUtil.getTimeFormat(curDate.getTime(), getString(R.string.date_MM_dd_), Locale.CHINA));

        selectYear = nowDate.get(Calendar.YEAR);
        selectMonth = nowDate.get(Calendar.MONTH) + 1;
        selectDay = nowDate.get(Calendar.DAY_OF_MONTH);
        loadDateRequest();
    }

    private void parseDateFood(List<FoodEntity> list) {
        // A null list leaves the previous day's entries on screen; otherwise all four lists are
        // rebuilt from scratch.
        if (list != null) {
            zaoDatas.clear();
            wuDatas.clear();
            wanDatas.clear();
            jiaDatas.clear();
            for (FoodEntity food : list) {
                // dinnerType 1 to 4 chooses the meal; entries with any other value are dropped and
                // do not count toward any total.
                switch (food.dinnerType) {
                    case 1://早餐
                        zaoDatas.add(food);
                        break;
                    case 2://午餐
                        wuDatas.add(food);
                        break;
                    case 3://晚餐
                        wanDatas.add(food);
                        break;
                    case 4://加餐
                        jiaDatas.add(food);
                        break;
                }
            }
            notifyAllFood();
        }
    }

    /**
     * Every date change goes through here. The records request it sends also triggers the
     * sport-calorie request.
     */
    private void loadDateRequest() {
        doRequestGetRecord();
    }

    /**
     * 更新所有食物数据
     */
    private void notifyAllFood() {
        //早餐
        zaoAdapter.notifyDataSetChanged();
        // Sums the breakfast list's calories and compares them with the breakfast share of the
        // budget.
        totalZao = FoodUtils.getListTotalCal(zaoDatas);//计算总摄入热量
        tvZaoTotal.setText(String.valueOf(totalZao));
        // The division is done in int before the result is widened to float, so the percentage is
        // truncated. For example, 450 kcal of 600 gives 75, and 599 of 600 gives 99. Values above
        // 100 are clamped so an overeaten meal shows a full bar.
        float zaoP = totalZao * 100 / maxZaoCal;
        if (zaoP > 100)
            zaoP = 100;
        pbZao.setProgress((int) zaoP);
        //午餐
        wuAdapter.notifyDataSetChanged();
        totalWu = FoodUtils.getListTotalCal(wuDatas);//计算总摄入热量
        tvWuTotal.setText(String.valueOf(totalWu));
        float wuP = totalWu * 100 / maxWuCal;
        if (wuP > 100)
            wuP = 100;
        pbWu.setProgress((int) wuP);
        //晚餐
        wanAdapter.notifyDataSetChanged();
        totalWan = FoodUtils.getListTotalCal(wanDatas);//计算总摄入热量
        tvWanTotal.setText(String.valueOf(totalWan));
        float wanP = totalWan * 100 / maxWanCal;
        if (wanP > 100)
            wanP = 100;
        pbWan.setProgress((int) wanP);
        //加餐
        jiaAdapter.notifyDataSetChanged();
        totalJia = FoodUtils.getListTotalCal(jiaDatas);//计算总摄入热量
        tvJiaTotal.setText(String.valueOf(totalJia));
        float jiaP = totalJia * 100 / maxJiaCal;
        if (jiaP > 100)
            jiaP = 100;
        pbJia.setProgress((int) jiaP);


        // Recomputed from the four fresh meal sums each time, so repeated refreshes do not build
        // up.
        totalFoodCal = totalZao + totalWu + totalWan + totalJia;//数字后面会被初始化，所以这里不是"+="
        tvFoodCal.setText("-" + totalFoodCal);

        tvSportCal.setText("+" + sportCal);
        // Remaining calories are the budget minus food plus exercise. For example, 2000 - 1500 +
        // 300 = 800. The value can go negative when intake exceeds the budget.
        int canCal = recommendCal - totalFoodCal + sportCal;
        tvCanCal.setText(String.valueOf(canCal));
    }

    /**
     * 目标体征
     */
    private void doRequestGetTarget() {
        // Asks the server for the weight target of the viewed user; when it succeeds, the budget
        // from initData is replaced.
        Map<String, Object> maps = new HashMap<>();
        maps.put("fromUid", fromUid);
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_WEIGHT_TARGET, maps, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {

                try {
                    LogUtil.d(TAG, "doRequestGetTarget:" + response);
                    JSONObject result = new JSONObject(response);
                    String errDec = result.optString("errDesc");
                    if (result.optInt("ret") == HttpConstants.serverRequestOK) {
                        // The payload is JSON text carried in the errDesc field, decoded into the
                        // target entity.
                        CaloriseEntity caloriseEntity = new Gson().fromJson(errDec, new TypeToken<CaloriseEntity>() {
                        }.getType());
                        //计算推荐摄入
                        float startWeight = caloriseEntity.startWeight;//当前体重
                        float targetWeight = caloriseEntity.targetWeight;//目标体重
                        float num = caloriseEntity.activityFactor;//活动系数
                        int period = caloriseEntity.period;//周期(周)
                        UserInfoEntity user = UserUtil.getUser();
                        // Missing user data falls back to male, 165 cm and 40 years.
                        int gender = user != null ? user.gender : Constants.USER_SEX_MALE;
                        float height = user != null ? user.height : 165f;//身高
                        int age = user != null ? user.age : 40;//年龄
                        //基础代谢required daily calorie intake(RDCI)
                        float RDCI = gender == Constants.USER_SEX_MALE ? (float) (66 + 13.5 * startWeight + 5 * height - 6.8 * age) : (float) (655 + 9.6 * startWeight + 1.7 * height - 4.7 * age);
                        // This local sportCal is the basal rate scaled by the activity factor, for
                        // example 1564 × 1.2 = 1876.8. It hides the field of the same name, so the
                        // exercise value shown on screen is not changed here.
                        float sportCal = RDCI * num;//活动系数计算出的基础代谢
                        float strCal = startWeight - targetWeight;
                        // Number of weeks at 0.3 kg per week, rounded up. For example, 70 → 65 kg
                        // gives 5 / 0.3 = 16.67, which rounds up to 17 weeks.
                        int w = (int) Math.ceil(strCal / 0.3);//按每周0.3kg计算总周期(周)
                        // A result of 0 weeks, such as when the start and target weights are
                        // equal, becomes 1 so the next division never divides by zero.
                        int period2 = w == 0 ? 1 : w;
                        // Daily deficit from 7700 kcal per kg. Continuing the example, 5 × 7700 /
                        // 17 / 7 ≈ 323.5, so recommendCal becomes (int)(1876.8 - 323.5) = 1553.
                        float targetCal = (strCal * 7700) / period2 / 7;//每天要目标摄入卡路里

                        recommendCal = (int) (sportCal - targetCal);//推荐摄入
                        tvTotalCal.setText(String.format(getString(R.string.cal_suggest), String.valueOf(recommendCal)));

                        maxZaoCal = (int) (recommendCal * 0.3);//缺省早餐摂入
                        maxWuCal = (int) (recommendCal * 0.4);//缺省午餐摂入


                        // Qualifies the field because this callback declares its own local user.
                        // In the else branch, breakfast is reassigned to 20%, replacing the 30%
                        // set just above.
                        if (CaloriseIndexAct2.this.user.dmType == Constants.DM_TYPE_NONE) {
                            maxWanCal = (recommendCal - maxZaoCal - maxWuCal);
                            maxJiaCal = 150;
                        } else {
                            maxZaoCal = (int) (recommendCal * 0.2);
                            maxWuCal = (int) (recommendCal * 0.4);
                            maxWanCal = (recommendCal - maxZaoCal - maxWuCal);
                            maxJiaCal = 90;
                        }
                        tvZaoSuggest.setText(String.format(getString(R.string.cal_suggest), String.valueOf(maxZaoCal)));
                        tvWuSuggest.setText(String.format(getString(R.string.cal_suggest), String.valueOf(maxWuCal)));
                        tvWanSuggest.setText(String.format(getString(R.string.cal_suggest), String.valueOf(maxWanCal)));
                        tvJiaSuggest.setText(String.format(getString(R.string.cal_jia_suggest), String.valueOf(maxJiaCal)));
                        // Redraws the bars and remaining calories against the new budget, using
                        // the meal lists as they are at that moment.
                        notifyAllFood();
                    }

                } catch (Exception e) {
                    // Parse errors are only logged; the budget from initData stays in place.
                    LogUtil.e(TAG, "doRequestGetRecord fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "doRequestGetRecord onFailure:" + e.toString());
            }
        });
    }

    /**
     * Fetches food records for the selected year, month and day. A loading dialog stays open until
     * the response or failure arrives.
     */
    private void doRequestGetRecord() {
        Map<String, Object> maps = new HashMap<>();
        maps.put("year", selectYear);
        maps.put("month", selectMonth);
        maps.put("day", selectDay);
        maps.put("fromUid", fromUid);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_FOOD_RECORD, maps, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {

                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, "doRequestGetRecord:" + response);
                    JSONObject result = new JSONObject(response);
                    String errDec = result.optString("errDesc");
                    if (result.optInt("ret") == HttpConstants.serverRequestOK) {
                        // The sport-calorie request starts before this day's list is parsed. Its
                        // callback recomputes the remaining calories from whatever totalFoodCal
                        // holds when it arrives.
                        doRequestCal();
                        List<FoodEntity> list = new Gson().fromJson(errDec, new TypeToken<List<FoodEntity>>() {
                        }.getType());
                        parseDateFood(list);
                    } else {
                        // On a non-OK result, errDesc holds a message, which is shown as a toast
                        // instead of being parsed.
                        AppToastUtil.showShortToast(CaloriseIndexAct2.this, errDec);
                    }
                } catch (Exception e) {
                    // Any parse or UI error is reported to the user as a network error.
                    AppToastUtil.showShortToast(CaloriseIndexAct2.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestGetRecord fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(CaloriseIndexAct2.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestGetRecord onFailure:" + e.toString());
            }
        });
    }

    /**
     * Fetches exercise calories for the same selected day and updates only the sport and
     * remaining-calorie labels, not the meal bars.
     */
    private void doRequestCal() {
        Map<String, Object> maps = new HashMap<>();
        maps.put("year", selectYear);
        maps.put("month", selectMonth);
        maps.put("day", selectDay);
        maps.put("fromUid", fromUid);
        OkHttpManager.getInstance().getByAsyn(HttpConstants.DATE_SPORT_CAL, maps, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {

                try {
                    LogUtil.d(TAG, "doRequestCal:" + response);
                    JSONObject result = new JSONObject(response);
                    String errDec = result.optString("errDesc");
                    if (result.optInt("ret") == HttpConstants.serverRequestOK) {
                        float cal = 0;
                        // An empty payload leaves the sport value at 0; otherwise the text is
                        // parsed as a float and truncated to int.
                        if (errDec != null && !TextUtils.isEmpty(errDec))
                            cal = CommonDataUtil.parseFloatValue(errDec);
                        sportCal = (int) cal;
                        tvSportCal.setText("+" + sportCal);
                        // Uses the same formula as notifyAllFood, so both paths show the same
                        // remaining value for the same inputs.
                        int canCal = recommendCal - totalFoodCal + sportCal;
                        tvCanCal.setText(String.valueOf(canCal));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "doRequestCal fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(CaloriseIndexAct2.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestCal onFailure:" + e.toString());
            }
        });
    }
}
