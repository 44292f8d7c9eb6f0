/*
 * Shows a daily calorie target and its protein, carbohydrate and fat split, read from a saved
 * questionnaire result, plus an optional weight-goal card with start and target weights, a date
 * range and progress. onCreate binds the views, then setData fills them. The top bar's right
 * button opens the questionnaire with request code 111. onActivityResult runs setData again when
 * that request returns an Intent, so the screen shows whatever FoodUtils returns at that point.
 */
package com.alberia.hs.ui.calorise;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.CalQuestionEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.Calendar;
import java.util.Locale;

public class CaloriesTargetAct extends BaseAct{

    private TextView tvCalories;
    private TextView tvProtein;
    private TextView tvSugar;
    private TextView tvFat;
    private TextView tvWeightValue;
    private TextView tvCurWeight;
    private TextView tvTargetWeight;
    private TextView tvLeftDate;
    private TextView tvRightDate;
    private TextView tvMidDate;
    private ProgressBar pbWeight;
    /**
     * Container for the weight-goal views; setData hides it when the questionnaire recorded no
     * weekly change.
     */
    private View weightCard;




    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_calories_target);
        // initView must run first, because setData writes to the view fields that initView
        // assigns.
        initView();
        setData();

    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.re_test), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent questionIntent = new Intent(CaloriesTargetAct.this, CaloriesQuestionAct.class);
                // The value 111 is matched in onActivityResult; changing it here without changing
                // it there stops the refresh.
                startActivityForResult(questionIntent, 111);
            }
        });
        tvCalories = (TextView) findViewById(R.id.tv_calories);
        tvProtein = (TextView) findViewById(R.id.tv_danbaizhi);
        tvSugar = (TextView) findViewById(R.id.tv_tang);
        tvFat = (TextView) findViewById(R.id.tv_fat);;
        tvWeightValue = (TextView) findViewById(R.id.tv_weight_value);
        tvCurWeight = (TextView) findViewById(R.id.tv_cur_weight);
        tvTargetWeight = (TextView) findViewById(R.id.tv_target_weight);
        tvLeftDate = (TextView) findViewById(R.id.tv_cur_date);
        tvRightDate = (TextView) findViewById(R.id.tv_target_date);
        tvMidDate = (TextView) findViewById(R.id.tv_mid_date);
        pbWeight = (ProgressBar) findViewById(R.id.pb_record);
        weightCard = findViewById(R.id.weight_card);

    }

    /**
     * 设置界面数据
     */
    private void setData() {
        // When no questionnaire result exists, nothing below runs and every view keeps its layout
        // default.
        CalQuestionEntity questionEntity = FoodUtils.getQuestionEntity();
        if (questionEntity != null){
            // Energy is split 15% protein, 60% carbohydrate and 25% fat, then turned into grams at
            // 4, 4 and 9 kcal per gram. For 2000 kcal that gives 75, 300 and about 55.6 before
            // getFloatValue is applied.
            int recommendCal = questionEntity.recommendCal;
            tvCalories.setText(String.valueOf(recommendCal));
            //蛋白质推荐摄入
            float v1 = recommendCal * 0.15f / 4.f;
            float value1 = CommonDataUtil.getFloatValue(v1, 1);
            String v11 = String.valueOf(value1);
            tvProtein.setText(v11);
            //糖（碳水化合物）推荐摄入
            float v2 = recommendCal * 0.6f / 4.f;
            float value2 = CommonDataUtil.getFloatValue(v2, 1);
            String v22 = String.valueOf(value2);
            tvSugar.setText(v22);
            //脂肪推荐摄入
            float v3 = recommendCal * 0.25f / 9.f;
            float value3 = CommonDataUtil.getFloatValue(v3, 1);
            String v33 = String.valueOf(value3);
            tvFat.setText(v33);

            // A weekChange of 0 means no weight goal, so the whole weight card is hidden.
            // Otherwise it is filled in below.
            if (questionEntity.weekChange == 0) {
                weightCard.setVisibility(View.GONE);
            } else {
                weightCard.setVisibility(View.VISIBLE);
                //设置体重数据
                String weightStr = String.valueOf(questionEntity.userWeight);
                tvCurWeight.setText(String.format(getString(R.string.me_weight_unit), weightStr));
                String targetWeightStr = String.valueOf(questionEntity.targetWeight);
                tvTargetWeight.setText(String.format(getString(R.string.me_weight_unit), targetWeightStr));
                //设置日期
                long cacheTime = questionEntity.cacheTime;
                String startDate = DateUtil.getTimeFormat(cacheTime, getString(R.string.date_MM_dd), Locale.CHINA);
                tvLeftDate.setText(startDate);
                // The target date is the cached start time plus week × 7 days; for example, 4
                // weeks adds 28 days. The same calendar is used again below to count the days that
                // remain.
                int diffValue = questionEntity.week * 7;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(cacheTime);
                calendar.add(Calendar.DAY_OF_YEAR, diffValue);
                startDate = DateUtil.getTimeFormat(calendar.getTimeInMillis(), getString(R.string.date_MM_dd), Locale.CHINA);
                tvRightDate.setText(startDate);
                tvMidDate.setText(String.format(getString(R.string.cal_question_week), String.valueOf(questionEntity.week)));
                // Any exception here, such as from the user lookup, is logged and skipped. The
                // progress bar and the remaining-days text then keep their earlier values.
                try {
                    UserInfoEntity userInfo = UserUtil.getUser();
                    // Percent of the planned change already achieved: (start weight − current
                    // weight) / (start weight − target weight). With a start of 70, a target of 60
                    // and a current weight of 65, this gives 50 (%). A negative value means the user
                    // moved away from the target, and it is clamped to 0.
                    float v = 100 * (questionEntity.userWeight - userInfo.weight) / (questionEntity.userWeight - questionEntity.targetWeight);
                    if (v < 0) {
                        v = 0;
                    }
                    // The cast drops the fraction, so 49.9 shows as 49 on the bar.
                    pbWeight.setProgress((int) v);
                    Calendar instance = Calendar.getInstance();
                    instance.setTimeInMillis(System.currentTimeMillis());
                    //计算目标日距离今天还有天数
                    long diffDay = (calendar.getTimeInMillis() - instance.getTimeInMillis()) / (1000 * 60 * 60 * 24);
                    // The text shows the unrounded float v with "%" appended, not the truncated
                    // value given to the bar.
                    tvWeightValue.setText(String.format(getString(R.string.me_weight_value), String.valueOf(diffDay), v + "%"));
                }catch (Exception e){
                    e.printStackTrace();
                    LogUtil.e("CaloriesTargetAct", "FoodUtils.longOfTwoDate:" + e.toString());
                }
            }

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen is refreshed only when the questionnaire returns an Intent; a result with no
        // data keeps the values already shown.
        if (data != null) {
            if (requestCode == 111) {
                setData();
            }
        }
    }
}
