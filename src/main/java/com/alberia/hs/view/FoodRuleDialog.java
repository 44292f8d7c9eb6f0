/*
 * Shows a food in a dialog with a ruler for picking a quantity, either in the food's default unit
 * or in one of up to five conversion units sent by the server, and shows the calories that result.
 * The constructors inflate the views, and the caller must then call initData. initData fills the
 * views, sets up the ruler and starts the detail request. That response sets the favourite state,
 * fills the unit buttons and, in update mode, replaces the food's calories through setFoodData.
 * Each ruler change goes through handler, which recomputes selectNum and selectCal. completeClick
 * writes the selection into the shared FoodEntity and passes it to the listener.
 */
package com.alberia.hs.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.FoodConversionEntity;
import com.alberia.hs.entity.FoodDetailEntity;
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
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class FoodRuleDialog extends Dialog {

    private RulerView rulerView;
    private TextView tvTitle, tvName, tvCal, tvCollect, tvUnitMid, tvBotmDefaultUnit, tvBotmUnit1, tvBotmUnit2, tvBotmUnit3,
            tvBotmUnit4, tvBotmUnit5, tvNum, tvCalLabel;

    /**
     * Conversion units from the detail response. A position in this list matches
     * curSelectUnitIndex and the bottom buttons tvBotmUnit1..5. It stays null until loadUnit
     * receives a non-empty list.
     */
    private List<FoodConversionEntity> datas;
    /**
     * The caller's own object, changed in place by setFoodData, the favourite callbacks and
     * completeClick.
     */
    private FoodEntity foodEntity;
    private final String TAG = "FoodRuleDialog";
    private View point;
    /**
     * Ruler range for the default unit (0..1000). Conversion units use the smaller 0..100 range
     * below, and both pass 10 as the third initViewParam argument.
     */
    private int defaultMin = 0;// 默认单位 最小
    private int defaultMax = 1000;// 默认最大单位
    private int otherUnitMin = 0;// 其他单位 最小
    private int otherUnitMax = 100;// 其他最大单位

    /**
     * Kept as a float by handler and cut to an int only when completeClick writes it back.
     */
    private float selectCal;// 选择的卡路里
    private int selectNum;// 选择的数量
    private String selectUnit;// 选择的单位
    /**
     * Chooses the calorie formula in handler: proportional to weigh when true,
     * conversionRelation-based when false.
     */
    private boolean isDefaultUnit = true;// 当前是否选中默认单位
    private int curSelectUnitIndex = 0;// 当前选中的是第几个单位 从零开始

    /**
     * When true, initData leaves the detail views empty and waits for the server values applied by
     * setFoodData. A failed request then dismisses the dialog.
     */
    private boolean isUpdate = false;
    /**
     * Null until initData (outside update mode) or setFoodData sets it from unitType.
     */
    private String defaultUnit;
    private IBottomDialogInteface iBottomDialogInteface;

    /**
     * Theme id 0 makes Dialog use its default theme.
     */
    public FoodRuleDialog(@NonNull Context context) {
        this(context, 0);
    }

    public FoodRuleDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        // Views are created here, so they exist before initData touches them.
        initView(context);
    }

    protected FoodRuleDialog(@NonNull Context context, boolean cancelable, @NonNull DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    /**
     * Inflates without a parent and wires the two fixed buttons. Closing dismisses without
     * reporting anything, while tv_complete goes through completeClick.
     */
    private void initView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.v_rule_dialog, null);
        tvTitle = v.findViewById(R.id.tv_title);
        tvName = v.findViewById(R.id.tv_name);
        tvCal = v.findViewById(R.id.tv_cal);
        tvCollect = v.findViewById(R.id.tv_collect);
        tvUnitMid = v.findViewById(R.id.tv_unit_mid);
        tvBotmDefaultUnit = v.findViewById(R.id.tv_botm_default);
        tvBotmUnit1 = v.findViewById(R.id.tv_botm_unit1);
        tvBotmUnit2 = v.findViewById(R.id.tv_botm_unit2);
        tvBotmUnit3 = v.findViewById(R.id.tv_botm_unit3);
        tvBotmUnit4 = v.findViewById(R.id.tv_botm_unit4);
        tvBotmUnit5 = v.findViewById(R.id.tv_botm_unit5);
        tvNum = v.findViewById(R.id.tv_num);
        tvCalLabel = v.findViewById(R.id.tv_cal_label);

        point = v.findViewById(R.id.point);
        rulerView = v.findViewById(R.id.ruleView);

        v.findViewById(R.id.close_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        v.findViewById(R.id.tv_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                completeClick();
            }
        });
        setContentView(v);
    }

    /**
     * Must follow construction. With a null foodEntity, only the title, mode and listener are
     * stored, and no request is made.
     */
    public void initData(FoodEntity foodEntity, String title, boolean UpdateCaloric, IBottomDialogInteface iBottomDialogInteface) {
        tvTitle.setText(title);
        this.isUpdate = UpdateCaloric;
        this.iBottomDialogInteface = iBottomDialogInteface;
        if (foodEntity != null) {
            this.foodEntity = foodEntity;
            tvName.setText(foodEntity.foodName);

            // 不是更新时，直接用传入的食物数据显示
            if (!UpdateCaloric) {
                tvNum.setText(String.valueOf(foodEntity.weigh));
                selectCal = foodEntity.caloric;
                selectNum = foodEntity.weigh;

                // The header reads caloric, the calorie unit string, "/", weigh, then the default
                // unit. For example, caloric 52 and weigh 100 give "52…/100…".
                String cal = foodEntity.caloric + getContext().getString(R.string.calories_unit) + "/"
                        + foodEntity.weigh;
                // FOOD_FEN_KE selects ke_unit; every other unitType falls back to haosheng_unit.
                if (foodEntity.unitType == Constants.FOOD_FEN_KE) {
                    defaultUnit = getContext().getString(R.string.ke_unit);
                } else {
                    defaultUnit = getContext().getString(R.string.haosheng_unit);
                }
                cal += defaultUnit;
                selectUnit = defaultUnit;
                tvCal.setText(cal);
                tvCalLabel.setText(String.format(getContext().getString(R.string.calories_unit2), String.valueOf(foodEntity.caloric)));
                tvUnitMid.setText(defaultUnit);
                tvBotmDefaultUnit.setText(defaultUnit);
                tvBotmDefaultUnit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        defaultUnitClick();
                    }
                });
            }
            // In update mode the ruler starts at the incoming weigh until the detail response
            // moves it to 100 through setFoodData.
            rulerView.initViewParam(defaultMin, defaultMax, 10);
            rulerView.setValueChangeListener(new RulerView.OnValueChangeListener() {
                @Override
                public void onValueChange(float value) {
                    // Every value change only posts an empty Message, so the recalculation in
                    // handler runs on the looper of the thread that built the dialog.
                    handler.sendMessage(new Message());
                }
            });
            rulerView.setValue(foodEntity.weigh);

            // A health level that FoodUtils cannot map is caught here, and the point view keeps
            // its layout background.
            try {
                int point = FoodUtils.getHealthPoint(foodEntity.healthLevel);
                this.point.setBackgroundResource(point);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Started last, so the response handlers find foodEntity already assigned.
            doRequestGetDetail(foodEntity.foodId);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The cast drops the fraction, while tvNum below shows the raw float value.
            selectNum = (int) rulerView.getValue();
            tvNum.setText(String.valueOf(rulerView.getValue()));
            if (foodEntity == null) return;
            // Starting value for selectCal when neither formula applies: weigh is 0, or no units
            // are loaded.
            selectCal = foodEntity.caloric;
            if (isDefaultUnit) {
                if (foodEntity.weigh > 0) {
                    // Calories scale with the amount in the default unit. For example, caloric 52
                    // per weigh 100 with the ruler at 250 gives 250 * 52 / 100 = 130.
                    selectCal = selectNum * foodEntity.caloric / foodEntity.weigh;
                }
            } else {
                try {
                    if (datas != null && datas.size() > 0) {
                        FoodConversionEntity entity = datas.get(curSelectUnitIndex);
                        // Uses a fixed divisor of 100 instead of weigh. For example, caloric 52,
                        // conversionRelation 150 and selectNum 2 give 52 * 150 / 100 = 78, then 78
                        // * 2 = 156.
                        selectCal = (foodEntity.caloric * entity.conversionRelation / 100) * selectNum;
                    }
                } catch (Exception e) {
                    LogUtils.error(TAG, "handler error=" + e.toString());
                    e.printStackTrace();
                }
            }
            tvCalLabel.setText(String.format(getContext().getString(R.string.calories_unit2), String.valueOf(selectCal)));
        }
    };

    /**
     * 设置页面信息
     *
     * @param caloric
     * @param weigh
     */
    private void setFoodData(int caloric, int unit, int weigh) {
        foodEntity.caloric = caloric;
        foodEntity.unitType = unit;
        foodEntity.weigh = weigh;
        selectCal = caloric;
        selectNum = weigh;
        // Moves the ruler without calling initViewParam again, so it keeps the default range set
        // by initData.
        rulerView.setValue(foodEntity.weigh);
        tvNum.setText(String.valueOf(foodEntity.weigh));

        String cal = foodEntity.caloric + getContext().getString(R.string.calories_unit) + "/"
                + foodEntity.weigh;
        if (foodEntity.unitType == Constants.FOOD_FEN_KE) {
            defaultUnit = getContext().getString(R.string.ke_unit);
        } else {
            defaultUnit = getContext().getString(R.string.haosheng_unit);
        }
        cal += defaultUnit;
        selectUnit = defaultUnit;
        tvCal.setText(cal);
        tvCalLabel.setText(String.format(getContext().getString(R.string.calories_unit2), String.valueOf(foodEntity.caloric)));
        tvUnitMid.setText(defaultUnit);
        tvBotmDefaultUnit.setText(defaultUnit);
        tvBotmDefaultUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                defaultUnitClick();
            }
        });
    }

    /**
     * 默认单位点击
     */
    private void defaultUnitClick() {
        isDefaultUnit = true;
        tvUnitMid.setText(defaultUnit);
        selectUnit = defaultUnit;
        int mainColor = getContext().getResources().getColor(R.color.main_theme_color);
        // Only the default button gets the main colour, and the five unit buttons are greyed.
        int halfTransColor = getContext().getResources().getColor(R.color.default_text_color_gray);

        tvBotmDefaultUnit.setTextColor(mainColor);
        tvBotmUnit1.setTextColor(halfTransColor);
        tvBotmUnit2.setTextColor(halfTransColor);
        tvBotmUnit3.setTextColor(halfTransColor);
        tvBotmUnit4.setTextColor(halfTransColor);
        tvBotmUnit5.setTextColor(halfTransColor);

        rulerView.initViewParam(defaultMin, defaultMax, 10);
        rulerView.setValue(foodEntity.weigh);
        selectNum = foodEntity.weigh;
    }

    /**
     * 其他单位点击
     *
     * @param index
     */
    private void otherUnitClick(int index) {
        curSelectUnitIndex = index;
        // With no units loaded, the middle label and selectUnit keep the previous unit, yet
        // isDefaultUnit still becomes false.
        if (datas != null) {
            try {
                FoodConversionEntity foodConversionEntity = datas.get(index);
                tvUnitMid.setText(foodConversionEntity.unit);
                selectUnit = foodConversionEntity.unit;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "otherUnitClick error:" + e.toString());
            }
        }

        isDefaultUnit = false;
        int mainColor = getContext().getResources().getColor(R.color.main_theme_color);
        int halfTransColor = getContext().getResources().getColor(R.color.default_text_color_gray);

        tvBotmDefaultUnit.setTextColor(halfTransColor);
        // Highlights only the button whose position equals index.
        tvBotmUnit1.setTextColor(index == 0 ? mainColor : halfTransColor);
        tvBotmUnit2.setTextColor(index == 1 ? mainColor : halfTransColor);
        tvBotmUnit3.setTextColor(index == 2 ? mainColor : halfTransColor);
        tvBotmUnit4.setTextColor(index == 3 ? mainColor : halfTransColor);
        tvBotmUnit5.setTextColor(index == 4 ? mainColor : halfTransColor);

        rulerView.initViewParam(otherUnitMin, otherUnitMax, 10);
        rulerView.setValue(1);
        selectNum = 1;
    }

    /**
     * 请求获取食物详情
     *
     * @param foodId
     */
    private void doRequestGetDetail(int foodId) {
        HashMap<String, Object> params = new HashMap<>();
        String url = HttpConstants.GET_FOOD_DETAIL + foodId;
        OkHttpManager.getInstance().getByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    LogUtil.d(TAG, "doRequestGetDetail:" + json);
                    JSONObject jsonObject = new JSONObject(json);
                    String errDesc = jsonObject.optString("errDesc");
                    if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        FoodDetailEntity entity = gson.fromJson(errDesc, new TypeToken<FoodDetailEntity>() {
                        }.getType());
                        if (entity != null) {
                            // An isCollection of 0 means not a favourite; any other value means it
                            // is one.
                            switchFoodCollect(entity.isCollection == 0 ? false : true);
                            // Saved so a later cancel request can build its URL from it.
                            foodEntity.collectionId = entity.collectionId;

                            // Update mode takes calories and unit type from the server and fixes
                            // weigh at 100.
                            if (isUpdate)
                                setFoodData(entity.calories, entity.unitType, 100);
                            loadUnit(entity.unit_list);
                        }
                    } else {
                        AppToastUtil.showShortToast(getContext(), errDesc);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "doRequestGetDetail fail:" + e.toString());
                    e.printStackTrace();
                    // selectUnit is still null only if setFoodData never ran in update mode, so
                    // the dialog has nothing to show and closes. Outside update mode initData has
                    // already set selectUnit.
                    if (isUpdate && selectUnit == null) {
                        AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.network_error));
                        dismiss();
                    }
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "doRequestGetDetail onFailure:" + e.toString());
                if (isUpdate && selectUnit == null) {
                    AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.network_error));
                    dismiss();
                }
            }
        });
    }

    /**
     * 加载单位列表
     *
     * @param datas
     */
    private void loadUnit(List<FoodConversionEntity> datas) {
        if (datas != null && datas.size() > 0) {
            this.datas = datas;
            for (int i = 0; i < datas.size(); i++) {
                FoodConversionEntity entity = datas.get(i);
                if (i == 0) {
                    tvBotmUnit1.setText(entity.unit);
                    tvBotmUnit1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            otherUnitClick(0);
                        }
                    });
                }
                if (i == 1) {
                    tvBotmUnit2.setText(entity.unit);
                    tvBotmUnit2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            otherUnitClick(1);
                        }
                    });
                }
                if (i == 2) {
                    tvBotmUnit3.setText(entity.unit);
                    tvBotmUnit3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            otherUnitClick(2);
                        }
                    });
                }
                if (i == 3) {
                    tvBotmUnit4.setText(entity.unit);
                    tvBotmUnit4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            otherUnitClick(3);
                        }
                    });
                }
                if (i == 4) {
                    tvBotmUnit5.setText(entity.unit);
                    tvBotmUnit5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            otherUnitClick(4);
                        }
                    });
                }
            }
        }
    }

    /**
     * 请求收藏食物
     *
     * @param foodEntity
     */
    private void doRequestCollection(FoodEntity foodEntity) {
        if (foodEntity != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("foodId", foodEntity.foodId);
            params.put("foodName", foodEntity.foodName);
            params.put("caloric", foodEntity.caloric);
            params.put("healthLevel", foodEntity.healthLevel);

            String url = HttpConstants.FOOD_COLLECTION;
            OkHttpManager.getInstance().postByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String json) {
                    try {
                        LogUtil.d(TAG, "doRequestCollection:" + json);
                        JSONObject jsonObject = new JSONObject(json);
                        String errMsg = jsonObject.optString("errDesc");
                        if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
                            FoodRuleDialog.this.foodEntity.collectionId = jsonObject.optInt("errDesc");
                            // Switches to the favourite state, which also rebinds the tap so the
                            // next one cancels.
                            switchFoodCollect(true);
                        } else {
                            AppToastUtil.showShortToast(getContext(), errMsg);
                        }
                    } catch (Exception e) {
                        AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.network_error));
                        LogUtil.e(TAG, "doRequestCollection fail:" + e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestCollection onFailure:" + e.toString());

                }
            });
        } else {
            // A null food only shows a toast; no request is sent.
            AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.food_entity_error));
        }
    }

    /**
     * 取消收藏食物
     *
     * @param foodEntity
     */
    private void doRequestCancelCollection(FoodEntity foodEntity) {
        if (foodEntity != null) {
            HashMap<String, Object> params = new HashMap<>();

            String url = HttpConstants.FOOD_CANCEL_COLLECTION + foodEntity.collectionId;
            OkHttpManager.getInstance().deleteByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String json) {
                    try {
                        LogUtil.d(TAG, "doRequestCancelCollection:" + json);
                        JSONObject jsonObject = new JSONObject(json);
                        String errDesc = jsonObject.optString("errDesc");
                        if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
                            switchFoodCollect(false);
                        } else {
                            AppToastUtil.showShortToast(getContext(), errDesc);
                        }
                    } catch (Exception e) {
                        AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.network_error));
                        LogUtil.e(TAG, "doRequestCancelCollection fail:" + e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestCancelCollection onFailure:" + e.toString());
                }
            });
        } else {
            AppToastUtil.showShortToast(getContext(), getContext().getString(R.string.food_entity_error));
        }
    }

    /**
     * 改变收藏的状态
     *
     * @param isSelect
     */
    private void switchFoodCollect(boolean isSelect) {
        if (isSelect) {
            tvCollect.setText(getContext().getString(R.string.food_has_collect));
            Drawable drawable = getContext().getDrawable(R.drawable.yishoucang);
            // setCompoundDrawables draws using the drawable's own bounds, so they must be set
            // first or the icon will not show.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvCollect.setCompoundDrawables(drawable, null, null, null);
            tvCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRequestCancelCollection(foodEntity);
                }
            });
        } else {
            tvCollect.setText(getContext().getString(R.string.food_collect));
            Drawable drawable = getContext().getDrawable(R.drawable.shoucang);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvCollect.setCompoundDrawables(drawable, null, null, null);
            tvCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRequestCollection(foodEntity);
                }
            });
        }
    }

    /**
     * 完成点击
     */
    private void completeClick() {
        if (iBottomDialogInteface != null && foodEntity != null) {
            foodEntity.unit = selectUnit;
            foodEntity.caloric = (int) selectCal;
            foodEntity.quantity = selectNum;
            iBottomDialogInteface.confirmClick(foodEntity);
        }
        this.dismiss();
    }

    /**
     * Gets the same FoodEntity the dialog was given, now holding the chosen unit, caloric and
     * quantity.
     */
    public interface IBottomDialogInteface {
        void confirmClick(FoodEntity food);
    }
}
