/*
 * Shows one day's food log split into four meal slots, each with its calorie total against a
 * per-slot budget, plus a summary of recommended, eaten, exercise and remaining kilocalories.
 * Startup builds the views and adapters, derives the slot budgets from the recommended daily value
 * and the user's dmType, then loads today's record. Every reload goes through doRequestGetRecord:
 * the date arrows, the date picker, an UpdateFoodEvent, and a successful edit or delete all use
 * it. That request also fires doRequestCal for the exercise figure, then regroups the returned
 * entries into the four lists the adapters share. The selectYear, selectMonth and selectDay fields
 * are the date every request and the add screen use, so each date change sets them before
 * reloading.
 */
package com.alberia.hs.ui.calorise;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.adapter.FoodCalAdapter;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.CalQuestionEntity;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.entity.UpdateFoodEvent;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.DiyFoodRuleDialog;
import com.alberia.hs.view.FoodRuleDialog;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Each meal list is held by reference inside its adapter, so data changes are made in place and
 * followed by notifyDataSetChanged rather than by assigning new lists.
 */
public class CaloriseIndexAct extends BaseAct implements View.OnClickListener {

    /**
     * Meal codes are sent to FoodAddAct both as the "type" extra and as the request code.
     * parseDateFood buckets entries by dinnerType using the same values 1 to 4.
     */
    public static final int REQUEST_ADD_ZAO = 1; //早餐
    public static final int REQUEST_ADD_WU = 2;  // 午餐
    public static final int REQUEST_ADD_WAN = 3; // 晚餐
    public static final int REQUEST_ADD_JIA = 4; // 加餐

    private final String TAG = "CaloriseIndexAct";
    private TextView tvTotalCal; //总千卡
    private TextView tvCanCal; //可摄入的千卡
    private TextView tvSportCal; //运动的千卡
    private TextView tvFoodCal; //摄取的千卡

    private ProgressBar pbZao; //早
    private ProgressBar pbWu; // 午
    private ProgressBar pbWan; //晚
    private ProgressBar pbJia; // 加餐

    private TextView tvZaoSuggest; //早餐建议摄入
    private TextView tvWuSuggest; //午餐建议摄入
    private TextView tvWanSuggest; //晚餐建议摄入
    private TextView tvJiaSuggest; //加餐建议摄入
    private TextView tvZaoTotal; //早餐摄入量
    private TextView tvWuTotal; //午餐摄入量
    private TextView tvWanTotal; //晚餐摄入量
    private TextView tvJiaTotal; //加餐摄入量

    private NonScrollableListView lvZao; //早餐列表
    private NonScrollableListView lvWu; //午餐列表
    private NonScrollableListView lvWan; //晚餐列表
    private NonScrollableListView lvJia; //加餐列表

    private FoodCalAdapter zaoAdapter; //早餐适配器
    private FoodCalAdapter wuAdapter; //午餐适配器
    private FoodCalAdapter wanAdapter; //晚餐适配器
    private FoodCalAdapter jiaAdapter; // 加餐适配器
    /**
     * These lists are handed to the adapters in initView and afterwards are only cleared and
     * refilled; assigning a new list to a field would detach it from its adapter.
     */
    private List<FoodEntity> zaoDatas = new ArrayList<>(); //保存的早餐数据
    private List<FoodEntity> wuDatas = new ArrayList<>(); //保存的午餐数据
    private List<FoodEntity> wanDatas = new ArrayList<>(); //保存的晚餐数据
    private List<FoodEntity> jiaDatas = new ArrayList<>(); //保存的加餐数据
    /**
     * Date currently shown. The yesterday and tomorrow buttons step from curDate, so each date
     * change updates it together with selectYear, selectMonth and selectDay.
     */
    private TextView tvDate;
    private Date curDate;

    /**
     * Falls back to an empty entity when no user is stored, so initData can read dmType without a
     * null check.
     */
    private UserInfoEntity user;

    //总千卡相关
    private int recommendCal; //推荐的千卡摄入值
    private int sportCal = 0; //运动消耗的千卡数据

    //餐点配置相关
    private int maxZaoCal; //早餐最大的千卡摄入
    private int maxWuCal; //午餐最大的千卡摄入
    private int maxWanCal; //晚餐最大的千卡摄入
    private int maxJiaCal; //加餐最大的千卡摄入

    /**
     * Kept as fields so doRequestCal can recompute the remaining value with the latest food total,
     * whichever of the two responses arrives last.
     */
    private int totalFoodCal; //摄入的总千卡
    private int totalZao; //早餐摄入的千卡
    private int totalWu; //午餐摄入的千卡
    private int totalWan; //晚餐摄入的千卡
    private int totalJia; //加餐摄入的千卡

    //选中的
    private int selectYear;
    /**
     * selectMonth is 1-based (January is 1), unlike Calendar.MONTH. These three values are the
     * date sent to the server and passed to FoodAddAct.
     */
    private int selectMonth;
    private int selectDay;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initView must run before initData, because initData writes the budget and date labels
        // into the views found there and starts the first load, which fills the adapters.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_calorise_index);

        initView();
        initData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData, so a destroyed screen no longer receives
        // UpdateFoodEvent.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFoodEvent(UpdateFoodEvent event) {
            // Any UpdateFoodEvent reloads the whole record for the currently selected date on the
            // main thread, including the exercise calories.
            loadDateRequest();
    }

    private void initView() {
        tvTotalCal = findViewById(R.id.tv_cal_value);
        tvCanCal = findViewById(R.id.tv_cal_can);
        tvSportCal = findViewById(R.id.tv_cal_sport);
        tvFoodCal = findViewById(R.id.tv_cal_food);

        pbZao = findViewById(R.id.pb_zao);
        pbWu = findViewById(R.id.pb_wu);
        pbWan = findViewById(R.id.pb_wan);
        pbJia = findViewById(R.id.pb_jia);

        tvZaoSuggest = findViewById(R.id.tv_zao_value);
        tvZaoTotal = findViewById(R.id.tv_zao_total);
        lvZao = findViewById(R.id.lv_zao);
        lvZao.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id, not the position, selects the entry from zaoDatas; the other three
                // lists use the same id lookup for clicks and long clicks.
                FoodEntity foodEntity = zaoDatas.get((int)id);
                lvItemClick(foodEntity);
            }
        });
        lvZao.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                final FoodEntity foodEntity = zaoDatas.get((int)l);
                if (foodEntity != null) {
                    showDeleteDialog(foodEntity);
                }
                // Returning true consumes the long press, so the short-click handler does not also
                // open the portion dialog.
                return true;
            }
        });
        // The adapter is given zaoDatas itself, which is why parseDateFood refills that list
        // rather than replacing it.
        zaoAdapter = new FoodCalAdapter(this, zaoDatas);
        lvZao.setAdapter(zaoAdapter);
        findViewById(R.id.tv_add_zao).setOnClickListener(this);

        tvWuSuggest = findViewById(R.id.tv_wu_value);
        tvWuTotal = findViewById(R.id.tv_wu_total);
        lvWu = findViewById(R.id.lv_wu);
        lvWu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FoodEntity foodEntity = wuDatas.get((int)id);
                lvItemClick(foodEntity);
            }
        });
        lvWu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                final FoodEntity foodEntity = wuDatas.get((int)l);
                if (foodEntity != null) {
                    showDeleteDialog(foodEntity);
                }
                return true;
            }
        });
        wuAdapter = new FoodCalAdapter(this, wuDatas);
        lvWu.setAdapter(wuAdapter);
        findViewById(R.id.tv_add_wu).setOnClickListener(this);
        tvWanSuggest = findViewById(R.id.tv_wan_value);
        tvWanTotal = findViewById(R.id.tv_wan_total);
        lvWan = findViewById(R.id.lv_wan);
        lvWan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FoodEntity foodEntity = wanDatas.get((int)id);
                lvItemClick(foodEntity);
            }
        });
        lvWan.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                final FoodEntity foodEntity = wanDatas.get((int)l);
                if (foodEntity != null) {
                    showDeleteDialog(foodEntity);
                }
                return true;
            }
        });
        wanAdapter = new FoodCalAdapter(this, wanDatas);
        lvWan.setAdapter(wanAdapter);
        findViewById(R.id.tv_add_wan).setOnClickListener(this);

        tvJiaSuggest = findViewById(R.id.tv_jia_value);
        tvJiaTotal = findViewById(R.id.tv_jia_total);
        lvJia = findViewById(R.id.lv_jia);
        lvJia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FoodEntity foodEntity = jiaDatas.get((int)id);
                lvItemClick(foodEntity);
            }
        });
        lvJia.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                final FoodEntity foodEntity = jiaDatas.get((int)l);
                if (foodEntity != null) {
                    showDeleteDialog(foodEntity);
                }
                return true;
            }
        });
        jiaAdapter = new FoodCalAdapter(this, jiaDatas);
        lvJia.setAdapter(jiaAdapter);
        findViewById(R.id.tv_add_jia).setOnClickListener(this);

        // The date label opens the picker; the two arrows step one day back or forward from
        // curDate.
        tvDate = findViewById(R.id.recordDateTv);
        tvDate.setOnClickListener(this);
        findViewById(R.id.iv_zuo).setOnClickListener(this);
        findViewById(R.id.iv_you).setOnClickListener(this);

        findViewById(R.id.back_layer).setOnClickListener(this);
        findViewById(R.id.right_layer).setOnClickListener(this);
    }

    private void initData() {
        // The loading helper is created before loadDateRequest at the end of this method calls
        // startLoading on it.
        loadDialogUtils = new LoadDialogUtils(this);
        EventBus.getDefault().register(this);

        user = UserUtil.getUser();
        if (user == null) {
            user = new UserInfoEntity();
        }
        // A saved questionnaire result takes priority; without one, FoodUtils supplies a default
        // daily value.
        CalQuestionEntity questionEntity = FoodUtils.getQuestionEntity();
        if (questionEntity == null) {
            recommendCal = FoodUtils.getOneDayCal();
        } else {
            recommendCal = questionEntity.recommendCal;
        }
        tvTotalCal.setText(String.format(getString(R.string.cal_suggest), String.valueOf(recommendCal)));
        // Example when dmType equals Constants.DM_TYPE_NONE and recommendCal is 1800: breakfast
        // 540, lunch 720, dinner 540, snack 150. In the other branch the same 1800 gives 360, 720,
        // 720 and 90.
        if (user.dmType == Constants.DM_TYPE_NONE) {
            //不是糖尿病的， 早餐*0.3 午餐*0.4 晚餐*0.3 加餐150
            maxZaoCal = (int)(recommendCal * 0.3);
            maxWuCal = (int)(recommendCal * 0.4);
            // Dinner takes the remainder, so the three main meals always add up to recommendCal
            // despite the int truncation: for 1801, breakfast 540 and lunch 720 leave 541 for
            // dinner.
            maxWanCal = (int)(recommendCal  - maxZaoCal - maxWuCal);
            // The snack budget is fixed and does not scale with recommendCal.
            maxJiaCal = 150;
        } else {
            //糖尿病的, 早餐*0.2 午餐*0.4 晚餐*0.4 加餐90
            maxZaoCal = (int)(recommendCal * 0.2);
            maxWuCal = (int)(recommendCal * 0.4);
            maxWanCal = (int)(recommendCal - maxZaoCal - maxWuCal);
            maxJiaCal = 90;
        }

        tvZaoSuggest.setText(String.format(getString(R.string.cal_suggest), String.valueOf(maxZaoCal)));
        tvWuSuggest.setText(String.format(getString(R.string.cal_suggest), String.valueOf(maxWuCal)));
        tvWanSuggest.setText(String.format(getString(R.string.cal_suggest), String.valueOf(maxWanCal)));
        tvJiaSuggest.setText(String.format(getString(R.string.cal_jia_suggest), String.valueOf(maxJiaCal)));


        // Starts on today. Calendar's 0-based month is shifted by one to match the 1-based
        // selectMonth.
        Calendar calendar = Calendar.getInstance();
        curDate = new Date();
        calendar.setTime(curDate);
        selectYear = calendar.get(Calendar.YEAR);
        selectMonth = calendar.get(Calendar.MONTH) + 1;
        selectDay = calendar.get(Calendar.DAY_OF_MONTH);
        tvDate.setText(DateUtil.getTimeFormat(calendar.getTimeInMillis(), getString(R.string.date_MM_dd_), Locale.CHINA));
        // First load for today; after this, every load is triggered by a date change, an event, or
        // a finished edit or delete.
        loadDateRequest();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_layer: {
                finish();
                break;
            }

            case R.id.right_layer: {
                UserInfoEntity user = UserUtil.getUser();
                // When no user is stored, only the constant prefix forms the key.
                String key = Constants.RECOMMEND_CAL_KEY+(user != null?user.id : "");
                String json = SharedPreferencesUtil.getStringValueFromSP(key);
                // With no stored recommendation the questionnaire opens; otherwise the target
                // screen opens.
                if (TextUtils.isEmpty(json)) {
                    startActivity(new Intent(this, CaloriesQuestionAct.class));
                } else {
                    startActivity(new Intent(this, CaloriesTargetAct.class));
                }
                break;
            }
            case R.id.tv_add_zao: {
                // The request code also tells FoodAddAct which meal slot the new entry belongs to.
                startAddAct(REQUEST_ADD_ZAO);
                break;
            }
            case R.id.tv_add_wu: {
                startAddAct(REQUEST_ADD_WU);
                break;
            }

            case R.id.tv_add_wan: {
                startAddAct(REQUEST_ADD_WAN);
                break;
            }

            case R.id.tv_add_jia: {
                startAddAct(REQUEST_ADD_JIA);
                break;
            }

            case R.id.recordDateTv: {
                pickDate();
                break;
            }
            case R.id.iv_zuo: {
                setYesterday();
                break;
            }
            case R.id.iv_you: {
                setTomorrow();
                break;
            }

        }

    }


    private void pickDate() {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // The picker opens on today's date, whatever date is shown. Its set-listener is null; the
        // chosen date is read from the picker when the positive button is pressed.
        final DatePickerDialog mDialog =  new DatePickerDialog(this,R.style.MyDatePickerDialogTheme,null,year, monthOfYear, dayOfMonth);

        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.complete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = mDialog.getDatePicker();
                selectYear = datePicker.getYear();
                // DatePicker months are 0-based like Calendar, hence the +1 here and the -1 when
                // rebuilding curDate below.
                selectMonth = datePicker.getMonth() + 1;
                selectDay = datePicker.getDayOfMonth();
                //前一天/后一天从选中的日期算起
                Calendar selected = Calendar.getInstance();
                // curDate is rebuilt so that the arrow buttons step from the picked day. Its
                // time-of-day fields keep the current time from getInstance.
                selected.set(selectYear, selectMonth - 1, selectDay);
                curDate = selected.getTime();
                // This label uses the date_MM_dd_format string filled with month and day, not the
                // DateUtil pattern used by the arrow buttons and initData.
                tvDate.setText(String.format(getString(R.string.date_MM_dd_format), String.valueOf(selectMonth), String.valueOf(selectDay)));
                loadDateRequest();
            }
        });

        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only prints to standard output; the selected date and lists stay as they
                // were.
                System.out.println("BUTTON_NEGATIVE~~");
            }
        });
        mDialog.show();

    }

    //点击了昨天按钮
    private void setYesterday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        // Calendar.add rolls over month and year boundaries, for example from 1 March back to the
        // last day of February.
        calendar.add(Calendar.DATE, -1);
        curDate = calendar.getTime();
        tvDate.setText(DateUtil.getTimeFormat(curDate.getTime(), getString(R.string.date_MM_dd_), Locale.CHINA));
        // The select fields are refreshed from the stepped calendar before loading, because the
        // request reads them rather than curDate.
        selectYear = calendar.get(Calendar.YEAR);
        selectMonth = calendar.get(Calendar.MONTH) + 1;
        selectDay = calendar.get(Calendar.DAY_OF_MONTH);
        loadDateRequest();
    }


    //后一天
    private void setTomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        // Stepping forward likewise rolls over, for example from 31 December to 1 January of the
        // next year.
        calendar.add(Calendar.DATE, 1);
        curDate = calendar.getTime();
        tvDate.setText(DateUtil.getTimeFormat(curDate.getTime(), getString(R.string.date_MM_dd_), Locale.CHINA));
        selectYear = calendar.get(Calendar.YEAR);
        selectMonth = calendar.get(Calendar.MONTH) + 1;
        selectDay = calendar.get(Calendar.DAY_OF_MONTH);
        loadDateRequest();
    }


    private void startAddAct(int requestCode) {
        Intent intent = new Intent(this, FoodAddAct.class);
        // FoodAddAct receives the meal code and the selected date as separate extras; the month is
        // 1-based.
        intent.putExtra("type", requestCode);
        intent.putExtra("selectYear", selectYear);
        intent.putExtra("selectMonth", selectMonth);
        intent.putExtra("selectDay", selectDay);
        startActivityForResult(intent, requestCode);
    }



    private void parseDateFood(List<FoodEntity> tempList) {
        // A null list leaves the current lists and totals untouched. An empty list clears all four
        // slots and resets the totals to zero through notifyAllFood.
        if (tempList != null) {
            zaoDatas.clear();
            wuDatas.clear();
            wanDatas.clear();
            jiaDatas.clear();
            for (FoodEntity entity : tempList) {
                // Entries keep the order the server returned them in. A dinnerType outside 1 to 4
                // is not placed in any list and is not counted in any total.
                switch (entity.dinnerType) {
                    case 1: {
                        zaoDatas.add(entity);
                        break;
                    }
                    case 2: {
                        wuDatas.add(entity);
                        break;
                    }
                    case 3: {
                        wanDatas.add(entity);
                        break;
                    }
                    case 4: {
                        jiaDatas.add(entity);
                        break;
                    }
                }
            }
            // Refreshes the adapters, totals, progress bars and remaining value from the regrouped
            // lists.
            notifyAllFood();
        }
    }




    private void loadDateRequest() {
        // Single entry point for reloading the selected day; doRequestGetRecord also triggers the
        // exercise request.
        doRequestGetRecord();
    }

    private void notifyAllFood() {

        //早餐
        zaoAdapter.notifyDataSetChanged();
        totalZao = FoodUtils.getListTotalCal(zaoDatas);
        tvZaoTotal.setText(String.valueOf(totalZao));
        // Integer arithmetic runs before the float assignment, so the fraction is dropped.
        // Example: 450 eaten against a 540 budget gives 45000 / 540 = 83.
        float percent = totalZao * 100 / maxZaoCal;
        // The bar is capped at full even when a meal goes over its budget.
        if (percent > 100) {
            percent = 100;
        }
        pbZao.setProgress((int)percent);

        //午餐
        wuAdapter.notifyDataSetChanged();
        totalWu = FoodUtils.getListTotalCal(wuDatas);
        tvWuTotal.setText(String.valueOf(totalWu));
        percent = totalWu * 100 / maxWuCal;
        if (percent > 100) {
            percent = 100;
        }
        pbWu.setProgress((int)percent);


        //晚餐
        wanAdapter.notifyDataSetChanged();
        totalWan = FoodUtils.getListTotalCal(wanDatas);
        tvWanTotal.setText(String.valueOf(totalWan));
        percent = totalWan * 100 / maxWanCal;
        if (percent > 100) {
            percent = 100;
        }
        pbWan.setProgress((int)percent);


        //加餐
        jiaAdapter.notifyDataSetChanged();
        totalJia = FoodUtils.getListTotalCal(jiaDatas);
        tvJiaTotal.setText(String.valueOf(totalJia));
        // Example for the snack slot: 200 eaten against a 150 budget gives 133, which the cap
        // below brings down to 100.
        percent = totalJia * 100 / maxJiaCal;
        if (percent > 100) {
            percent = 100;
        }
        pbJia.setProgress((int)percent);


        // The grand total includes the snack slot, which is not part of recommendCal's three-meal
        // split.
        totalFoodCal = totalZao + totalWu + totalWan + totalJia;
        // Eaten calories are shown with a minus sign and exercise with a plus sign, matching their
        // effect on the remaining value.
        tvFoodCal.setText("-" + totalFoodCal);
        tvSportCal.setText("+" + sportCal);
        // Remaining equals recommended minus eaten plus exercise. For example, 1800 - 1200 + 300 =
        // 900. The result is negative once intake passes that sum. sportCal may still hold the
        // previous value here until doRequestCal's response recomputes it.
        int canCal = recommendCal - totalFoodCal + sportCal;

        tvCanCal.setText(String.valueOf(canCal));
    }

    //列表的item点击i事件
    private void lvItemClick(final FoodEntity foodEntity) {
        if (foodEntity == null) {
            return;
        }

        // When isDiy is 1 the DIY portion dialog is used; every other value uses the standard one.
        // Both confirm through doRequestUpdateFood.
        if (foodEntity.isDiy == 1) {
            showDiyRuleDialog(foodEntity, new DiyFoodRuleDialog.IBottomDialogInteface() {
                @Override
                public void confirmClick(FoodEntity tempEntity) {
                    // The id comes from the entry that was tapped, not from the entity the dialog
                    // returns, so the update targets the stored record.
                    doRequestUpdateFood(foodEntity.id, tempEntity);
                }
            });
        } else {
            showRuleDialog(foodEntity, new FoodRuleDialog.IBottomDialogInteface() {
                @Override
                public void confirmClick(FoodEntity tempEntity) {
                    doRequestUpdateFood(foodEntity.id, tempEntity);
                }
            });
        }


    }

    private void showDeleteDialog(final FoodEntity entity) {
        // Only the confirm button has a callback: it sends the delete request, then dismisses. The
        // cancel button has no callback.
        DialogHelper.showHintDialog3(this, getString(R.string.report_del_title), getString(R.string.report_del_msg),
                getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doRequestDelFood(entity);
                        dialog.dismiss();
                    }
                }, null, R.color.main_theme_color);

    }

    //显示份数选择的dialog
    private void showDiyRuleDialog(FoodEntity foodEntity, DiyFoodRuleDialog.IBottomDialogInteface dialogInteface) {
        // The heading depends on the entry's meal slot; a dinnerType outside 1 to 4 leaves it
        // empty.
        String postionStr = "";
        if (foodEntity.dinnerType == 1) {
            postionStr = getString(R.string.today_zao);
        } else if (foodEntity.dinnerType == 2) {
            postionStr = getString(R.string.today_wu);
        } else if (foodEntity.dinnerType == 3) {
            postionStr = getString(R.string.today_wan);
        } else if (foodEntity.dinnerType == 4) {
            postionStr = getString(R.string.today_jia);
        }
        DiyFoodRuleDialog dialog = new DiyFoodRuleDialog(this, R.style.BottomDialog);
        dialog.initData(foodEntity, postionStr, true, dialogInteface);
        dialog.show();
        // After show(), the dialog's window is widened to the full screen width and placed at the
        // bottom.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    //显示份数选择的dialog
    private void showRuleDialog(FoodEntity foodEntity, FoodRuleDialog.IBottomDialogInteface dialogInteface) {
        String postionStr = "";
        if (foodEntity.dinnerType == 1) {
            postionStr = getString(R.string.today_zao);
        } else if (foodEntity.dinnerType == 2) {
            postionStr = getString(R.string.today_wu);
        } else if (foodEntity.dinnerType == 3) {
            postionStr = getString(R.string.today_wan);
        } else if (foodEntity.dinnerType == 4) {
            postionStr = getString(R.string.today_jia);
        }
        FoodRuleDialog dialog = new FoodRuleDialog(this, R.style.BottomDialog);
        dialog.initData(foodEntity, postionStr, true, dialogInteface);
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }


    //////////*********************网络数据相关****************************/////////////

    //获取日摄入食物
    private void doRequestGetRecord() {
        Map<String, Object> contentMap = new HashMap<>();
        // The server query uses the three select fields, so they must already hold the new date
        // when this runs.
        contentMap.put("year", selectYear);
        contentMap.put("month", selectMonth);
        contentMap.put("day", selectDay);
        // The loading dialog is closed on the success and failure paths alike.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_FOOD_RECORD, contentMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    // The dialog is closed first inside the try, so it is closed even when parsing
                    // the response throws.
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, "doRequestGetRecord:" + json);
                    JSONObject jsonObj = new JSONObject(json);
                    String errDesc = jsonObj.optString("errDesc");
                    int ret = jsonObj.optInt("ret");
                    // On success, errDesc carries the JSON array of the day's entries; on failure,
                    // it carries the message shown in the toast.
                    if (ret == HttpConstants.serverRequestOK) {
                        //请求成功
                        doRequestCal();
                        // A malformed array throws, and the catch below shows the network error
                        // toast.
                        List<FoodEntity> tempList = new Gson().fromJson(errDesc, new TypeToken<List<FoodEntity>>() {}.getType());
                        parseDateFood(tempList);
                    } else {
                        AppToastUtil.showShortToast(CaloriseIndexAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(CaloriseIndexAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestGetRecord fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(CaloriseIndexAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestGetRecord onFailure:" + e.toString());
            }
        });
    }

    //修改当天接口
    private void doRequestUpdateFood(int id, FoodEntity entity) {
        Map<String, Object> contentMap = new HashMap<>();
        // The update body carries the stored id plus the unit, quantity and calories chosen in the
        // portion dialog.
        contentMap.put("id", id);
        contentMap.put("unit", entity.unit);
        contentMap.put("quantity", entity.quantity);
        contentMap.put("caloric", entity.caloric);
        loadDialogUtils.startLoading("");
        // The same endpoint as adding is used here with PUT; deleting uses DELETE with the id in
        // the path.
        OkHttpManager.getInstance().putByAsyn(HttpConstants.ADD_DAY_FOOD, contentMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, "doRequestAddFood:" + json);
                    JSONObject jsonObj = new JSONObject(json);
                    String errDesc = jsonObj.optString("errDesc");
                    int ret = jsonObj.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        //请求成功
                        doRequestGetRecord();
                    } else {
                        AppToastUtil.showShortToast(CaloriseIndexAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(CaloriseIndexAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestAddFood fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(CaloriseIndexAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestAddFood onFailure:" + e.toString());
            }
        });
    }

    //删除当天食物
    private void doRequestDelFood(FoodEntity entity) {
        Map<String, Object> contentMap = new HashMap<>();
        // The record id is appended to the path, and the parameter map stays empty.
        String url = HttpConstants.ADD_DAY_FOOD+"/"+entity.id;
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().deleteByAsyn(url, contentMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, "doRequestAddFood:" + json);
                    JSONObject jsonObj = new JSONObject(json);
                    String errDesc = jsonObj.optString("errDesc");
                    int ret = jsonObj.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        //请求成功
                        doRequestGetRecord();
                    } else {
                        AppToastUtil.showShortToast(CaloriseIndexAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(CaloriseIndexAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestAddFood fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(CaloriseIndexAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestAddFood onFailure:" + e.toString());
            }
        });
    }


    //**************************计算当天运动消耗的千卡********************/////
    private void doRequestCal() {
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("year", selectYear);
        contentMap.put("month", selectMonth);
        contentMap.put("day", selectDay);
        // This request runs without the loading dialog, so it does not hold the screen while the
        // food record loads.
        OkHttpManager.getInstance().getByAsyn(HttpConstants.DATE_SPORT_CAL, contentMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    LogUtil.d(TAG, "doRequestCal:" + json);
                    JSONObject jsonObj = new JSONObject(json);
                    String errDesc = jsonObj.optString("errDesc");
                    int ret = jsonObj.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        //请求成功
                        float calFloat = 0;
                        // An empty errDesc leaves the exercise value at 0; otherwise the parsed
                        // float is truncated, for example 312.7 becomes 312.
                        if (errDesc != null && !TextUtils.isEmpty(errDesc)) {
                            calFloat = CommonDataUtil.parseFloatValue(errDesc);
                        }
                        sportCal = (int)calFloat;
                        tvSportCal.setText("+" + sportCal);
                        // Recomputed with whatever totalFoodCal holds at that moment. If the food
                        // record arrives later, notifyAllFood recomputes the value again.
                        int canCal = recommendCal - totalFoodCal + sportCal;
                        tvCanCal.setText(String.valueOf(canCal));
                    }
                } catch (Exception e) {
                    // A non-OK ret or a parse error here shows nothing to the user, leaving the
                    // previous exercise value on screen.
                    LogUtil.e(TAG, "doRequestCal fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A transport failure shows the generic network error, while the food list may
                // still load.
                AppToastUtil.showShortToast(CaloriseIndexAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestCal onFailure:" + e.toString());
            }
        });
    }
}
