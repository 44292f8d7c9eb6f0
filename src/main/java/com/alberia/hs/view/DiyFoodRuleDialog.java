/*
 * Dialog for choosing an amount of a food on a ruler, in either a default weight or volume unit or
 * the food's own serving unit, and showing the resulting calories. `initData` works on a new
 * `FoodEntity` filled from the one passed in. It resets the ruler to 100 in the default unit. For
 * an update it fetches the food's calories, unit and serving weight from the server. Ruler moves
 * post a message to `handler`, which recomputes `selectNum` and `selectCal`. Tapping complete
 * writes unit, calories and quantity into the entity, hands it to the listener, and closes.
 */
package com.alberia.hs.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.view.datepicker.LogUtils;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * @描述 通用的自定义食物 对应单位
 */

public class DiyFoodRuleDialog extends Dialog {
    /**
     * Ruler range for the default unit, 0–1000.
     */
    private final int defaultMin = 0;//默认的其实的值
    private final int defaultMax = 1000;//默认的最大的值
    /**
     * Ruler range for the food's own unit, 0–100.
     */
    private final int otherUnitMin = 0;
    private final int otherUnitMax = 100;
    private TextView tvTitle;//标题
    private TextView tvName;//食物名称
    private TextView tvCal;//食物热量描述
    private TextView tvUnitMid;//中间的单位
    private TextView tvBotmUnit1;//底部的单位1
    private TextView tvBotmUnit2;//底部的单位2
    private TextView tvNum;//中间的数字
    private TextView tvCalLabel;//底部热量的显示
    private RulerView rulerView;//尺子
    private View point;//健康程度的点
    /**
     * Chooses which calorie formula `handler` applies and which range the ruler uses.
     */
    private boolean isDefaultUnit = true;//是否是默认的度量显示
    private FoodEntity foodEntity;//食物的数据
    private int selectNum;//当前值
    /**
     * Calories for the current amount, as last computed by `handler` or set from the entity.
     */
    private float selectCal;//当前的热量
    private String selectUnit;//当前的单位
    private String defaultUnit;//默认的单位
    private boolean isUpdate = false;//是否是更新
    private IBottomDialogInteface iBottomDialogInteface;//回调接口

    public DiyFoodRuleDialog(@NonNull Context context) {
        this(context, 0);
    }

    public DiyFoodRuleDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    protected DiyFoodRuleDialog(@NonNull Context context, boolean cancelable, @NonNull DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    private void initView(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.v_diy_rule_dialog, null);
        tvTitle = (TextView) contentView.findViewById(R.id.tv_title);
        tvName = (TextView) contentView.findViewById(R.id.tv_name);
        tvCal = (TextView) contentView.findViewById(R.id.tv_cal);
        tvUnitMid = (TextView) contentView.findViewById(R.id.tv_unit_mid);
        tvBotmUnit1 = (TextView) contentView.findViewById(R.id.tv_botm_unit1);
        tvBotmUnit2 = (TextView) contentView.findViewById(R.id.tv_botm_unit2);
        tvNum = (TextView) contentView.findViewById(R.id.tv_num);
        tvCalLabel = (TextView) contentView.findViewById(R.id.tv_cal_label);
        point = contentView.findViewById(R.id.point);
        rulerView = (RulerView) contentView.findViewById(R.id.ruleView);
        contentView.findViewById(R.id.close_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentView.findViewById(R.id.tv_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeClick();
            }
        });
        setContentView(contentView);
    }


    /**
     * Nothing beyond the title and listener is set up when `foodEntity` is null. The ruler, unit
     * buttons and calorie texts then stay as inflated, and complete only dismisses.
     */
    public void initData(FoodEntity foodEntity, String title, boolean isUpdate, IBottomDialogInteface listener) {
        tvTitle.setText(title);
        this.isUpdate = isUpdate;
        this.iBottomDialogInteface = listener;
        if (foodEntity != null) {
            this.foodEntity = new FoodEntity();
            this.foodEntity.setNewFood(foodEntity);
            tvName.setText(this.foodEntity.foodName);
            //健康值
            try {
                // A failure to map the health level to an image leaves the point without a
                // background instead of aborting setup.
                int pointImgId = FoodUtils.getHealthPoint(this.foodEntity.healthLevel);
                point.setBackgroundResource(pointImgId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tvNum.setText(String.valueOf(100));
            selectNum = 100;
            //获取单位
            if (this.foodEntity.unitType == Constants.FOOD_FEN_KE)
                defaultUnit = getContext().getString(R.string.ke_unit);
            else
                defaultUnit = getContext().getString(R.string.haosheng_unit);
            selectUnit = defaultUnit;
            tvUnitMid.setText(defaultUnit);
            tvBotmUnit1.setText(defaultUnit);
            rulerView.initViewParam(defaultMin, defaultMax, 10);
            //默认是100
            rulerView.setValue(100);
            rulerView.setValueChangeListener(new RulerView.OnValueChangeListener() {
                @Override
                public void onValueChange(float value) {
                    // The message carries no value. `handler` reads the ruler itself, so it always
                    // uses the ruler's latest value.
                    handler.sendMessage(new Message());
                }
            });

            //添加点击事件
            tvBotmUnit1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defaultUnitClick();
                }
            });
            tvBotmUnit2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightUnitClick();
                }
            });
            // A new food shows its own calories at once. An update waits for the server detail,
            // which fills these texts through `setFoodData`.
            if (!isUpdate) {
                //新食物
                selectCal = this.foodEntity.caloric;
                String content = String.format(getContext().getString(R.string.food_label3), String.valueOf(this.foodEntity.caloric)) + defaultUnit;
                tvCal.setText(content);
                tvCalLabel.setText(String.format(getContext().getString(R.string.calories_unit2), String.valueOf(this.foodEntity.caloric)));

                tvBotmUnit2.setText(this.foodEntity.unit);
            } else {
                //老食物
                doRequestGetDetail(this.foodEntity.id);
            }


        }
    }

    /**
     * Stores the server's calories and unit on the working entity, labels the second unit button
     * with that unit, and refreshes both calorie texts. It does not re-run the ruler calculation.
     */
    private void setFoodData(int caloric, String unit) {
        foodEntity.unit = unit;
        foodEntity.caloric = caloric;
        tvBotmUnit2.setText(unit);
        selectCal = caloric;
        String content = String.format(getContext().getString(R.string.food_label3), String.valueOf(this.foodEntity.caloric)) + defaultUnit;
        tvCal.setText(content);
        tvCalLabel.setText(String.format(getContext().getString(R.string.calories_unit2), String.valueOf(this.foodEntity.caloric)));

    }

    /**
     * Switches back to the default unit: highlights the first button, restores the 0–1000 range,
     * and resets the amount to 100.
     */
    private void defaultUnitClick() {
        isDefaultUnit = true;
        tvUnitMid.setText(defaultUnit);
        selectUnit = defaultUnit;
        tvBotmUnit1.setTextColor(getContext().getResources().getColor(R.color.main_theme_color));
        tvBotmUnit2.setTextColor(getContext().getResources().getColor(R.color.default_text_color_gray));
        rulerView.initViewParam(defaultMin, defaultMax, 10);

        //默认是100
        selectNum = 100;
        rulerView.setValue(100);
    }

    /**
     * Switches to the food's own unit: highlights the second button, uses the 0–100 range, and
     * resets the amount to 1 serving.
     */
    private void rightUnitClick() {
        isDefaultUnit = false;
        tvUnitMid.setText(foodEntity.unit);
        selectUnit = foodEntity.unit;

        tvBotmUnit1.setTextColor(getContext().getResources().getColor(R.color.default_text_color_gray));
        tvBotmUnit2.setTextColor(getContext().getResources().getColor(R.color.main_theme_color));
        rulerView.initViewParam(otherUnitMin, otherUnitMax, 10);
        //默认是1
        selectNum = 1;
        rulerView.setValue(1);
    }

    /**
     * `caloric` is overwritten with the computed total for the chosen amount, and `quantity` with
     * the ruler amount. The dialog closes even when there is no listener or food.
     */
    private void completeClick() {
        if (iBottomDialogInteface != null && foodEntity != null) {
            foodEntity.unit = selectUnit;
            foodEntity.caloric = (int) selectCal;
            foodEntity.quantity = selectNum;
            iBottomDialogInteface.confirmClick(foodEntity);

        }
        dismiss();
    }

    public interface IBottomDialogInteface {
        void confirmClick(FoodEntity foodEntity);

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The amount is truncated to an int, while `tvNum` shows the ruler's raw float.
            selectNum = (int) rulerView.getValue();
            tvNum.setText(String.valueOf(rulerView.getValue()));
            if (foodEntity == null) return;
            // Starts from the stored calories, so the default unit with no serving weight shows
            // the unscaled value.
            selectCal = foodEntity.caloric;
            if (isDefaultUnit) {
                //默认的显示的是对应克数 的热量
                if (foodEntity.weigh > 0)
                    selectCal = selectNum * foodEntity.caloric / 100;
            } else {
                // Other unit: one serving weighs weigh, so 2 servings of 250 at 130 per 100 give
                // 130 * 250 / 100 * 2 = 650.
                try {
                    selectCal = foodEntity.caloric * foodEntity.weigh / 100 * selectNum;

                } catch (Exception e) {
                    LogUtils.error("FoodRuleDialog", "handler error=" + e.toString());
                    e.printStackTrace();
                }

            }
            tvCalLabel.setText(String.format(getContext().getString(R.string.calories_unit2), String.valueOf(selectCal)));

        }
    };

    /**
     * Requests `ADD_DIY_FOOD`/`id`. A JSON reply with `ret` equal to `serverRequestOK` carries the
     * food as JSON in `errDesc`. Any other `ret` shows `errDesc` as a toast and leaves the dialog
     * open.
     */
    private void doRequestGetDetail(int id) {
        HashMap<String, Object> requestParam = new HashMap<>();
        String url = HttpConstants.ADD_DIY_FOOD + "/" + id;
        OkHttpManager.getInstance().getByAsyn(url, requestParam, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d("DiyFoodRuleDialog","doRequestGetDetail:"+result);
                    JSONObject object = new JSONObject(result);
                    String errDesc = object.optString("errDesc");
                    int ret = object.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        // Gson parses the food from the `errDesc` string, so a malformed body
                        // throws into the catch below.
                        FoodEntity entity = gson.fromJson(errDesc, new TypeToken<FoodEntity>(){}.getType());
                        if (entity != null) {
                            //是否是跟新
                            if (isUpdate){
                                //设置自定义食物
                                // A serving weighs what the food says, not what the logged entry carries.
                                foodEntity.weigh = entity.weigh;
                                setFoodData(entity.caloric, entity.unit);
                            }
                        }
                    } else
                        AppToastUtil.showShortToast(getContext(), errDesc);
                } catch (Exception e) {
                    LogUtil.e("DiyFoodRuleDialog","doRequestGetDetail fail:"+e.toString());
                    e.printStackTrace();
                    // For an update, a body that cannot be parsed is treated like a network
                    // failure: toast and close.
                    if (isUpdate) {
                        AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.network_error));
                        dismiss();
                    }
                }
            }

            @Override
            public void onFailure(IOException e) {
                // An update without the server copy has no calories to save, so it closes.
                LogUtil.e("DiyFoodRuleDialog","doRequestGetDetail onFailure:"+e.toString());
                if (isUpdate) {
                    AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.network_error));
                    dismiss();
                }
            }
        });

    }

}
