/*
 * Collects a custom food from the form, checks the required fields, converts the calorie figure
 * and posts it to the server as a user-defined food. save builds a FoodEntity into a field and
 * calls doRequestAddDiy. The asynchronous success callback later returns that same field to the
 * caller with result code 1 and closes the screen.
 */
package com.alberia.hs.ui.calorise;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 *
 *  添加自定义食物
 */
public class CustomizeAddAct extends BaseAct {
    private final String TAG = "CustomizeAddAct";
    /**
     * The weight text from etFen is sent as "weigh", and tan, fat and dan are sent as
     * carbohydrate, fat and protein.
     */
    private EditText etName, etUnit, etFen, etCal, etTan, etFat, etDan;
    private Switch swFen, swCal;
    /**
     * Set by save just before the request starts and read by the success callback, so each save
     * replaces the entity the next result carries.
     */
    private FoodEntity foodEntity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_customize_add);

        initView();
        // loadDialogUtils is not declared in this class, so it comes from BaseAct; doRequestAddDiy
        // needs it, and that holds because save is only reachable through the click listener.
        loadDialogUtils = new LoadDialogUtils(this);
    }

    private void initView() {
        etName = findViewById(R.id.et_name);
        etUnit = findViewById(R.id.et_unit);
        etFen = findViewById(R.id.et_fen);
        swFen = findViewById(R.id.sw_fen);
        etCal = findViewById(R.id.et_cal);
        swCal = findViewById(R.id.sw_cal);
        etTan = findViewById(R.id.et_tan);
        etFat = findViewById(R.id.et_fat);
        etDan = findViewById(R.id.et_dan);

        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * 保存
     */
    private void save() {
        String name = etName.getText().toString();
        String unit= etUnit.getText().toString();
        String fen= etFen.getText().toString();
        // Both numbers are parsed before the empty-text checks below, so the conversion runs even
        // for input those checks will reject.
        int fenInt = CommonDataUtil.parseIntValue(fen);
        String cal= etCal.getText().toString();
        int calNum = CommonDataUtil.parseIntValue(cal);
        String tan= etTan.getText().toString();
        String fat= etFat.getText().toString();
        String dan= etDan.getText().toString();
        int fenType = swFen.isChecked() ? Constants.FOOD_FEN_HAOSHENG : Constants.FOOD_FEN_KE;
        // With the calorie switch on, the typed number is used as is; with it off, it is
        // multiplied by 239 and divided by 1000 in integer arithmetic, so 1000 becomes 239 and 4
        // becomes 0 (956 / 1000 truncates).
        int calNumber = swCal.isChecked() ? calNum : (calNum * 239 / 1000);

        // The checks run in the order name, unit, weight, calories; the first empty field shows
        // its hint and stops the save. Carbohydrate, fat and protein are never checked and are
        // sent as typed, even when empty.
        if (TextUtils.isEmpty(name)) {
            AppToastUtil.showShortToast(this,getString(R.string.food_name_hint));
            return;
        }
        if (TextUtils.isEmpty(unit)) {
            AppToastUtil.showShortToast(this,getString(R.string.food_unit_hint));
            return;
        }
        if (TextUtils.isEmpty(fen)) {
            AppToastUtil.showShortToast(this,getString(R.string.food_fen_hint));
            return;
        }
        if (TextUtils.isEmpty(cal)) {
            AppToastUtil.showShortToast(this,getString(R.string.food_cal_hint));
            return;
        }
        //营养等级
        int healthLevel = FoodUtils.getHealthLevel(fenInt, calNumber);
        // The returned entity carries the same kcal number the request below sends.
        foodEntity = new FoodEntity(name, unit, fen, fenType, String.valueOf(calNumber), tan, fat, dan, healthLevel);
        doRequestAddDiy(name, unit, fenType, fen, calNumber, tan, fat, dan, healthLevel);
    }

    /**
     * 添加自定义食物
     */
    private void doRequestAddDiy(String foodName, String unit, int unitType, String weigh, int caloric, String carbohydrate, String fat, String protein, int healthLevel) {
        Map<String, Object> parms = new HashMap<>();
        parms.put("foodName", foodName);
        parms.put("unit", unit);
        parms.put("unitType", unitType);
        parms.put("weigh", weigh);
        parms.put("caloric", caloric);
        parms.put("carbohydrate", carbohydrate);
        parms.put("fat", fat);
        parms.put("protein", protein);
        parms.put("healthLevel", healthLevel);

        // closeDialog runs at the top of onSuccess and in onFailure, so the dialog closes whether
        // or not the response parses.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.ADD_DIY_FOOD, parms, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, response);
                    JSONObject object = new JSONObject(response);
                    int ret = object.optInt("ret");
                    String errDesc = object.optString("errDesc");
                    // Only a ret of 200 counts as success; the stored foodEntity then goes back
                    // under "entity" with result code 1.
                    if (ret == 200) {
                        Intent intent = new Intent();
                        intent.putExtra("entity", foodEntity);
                        setResult(1, intent);
                        finish();
                    } else {
                        // Any other ret shows the server's errDesc and leaves the form open for
                        // another try.
                        AppToastUtil.showShortToast(CustomizeAddAct.this, errDesc);
                    }
                } catch (Exception e) {
                    // A response that is not valid JSON ends here and gets the same message as a
                    // transport failure.
                    e.printStackTrace();
                    AppToastUtil.showShortToast(CustomizeAddAct.this,getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(CustomizeAddAct.this,getString(R.string.network_error));
            }
        });
    }
}
