/*
 * Settings screen for runs in which two switches and four rows show and edit values held by
 * RunSetUtil and SharedPreferences. initView attaches the listeners and initData loads the stored
 * state. Because CompoundButton calls its listener when setChecked changes the state, loading a
 * stored true also writes it back and sets the sound section's visibility. The data-alert and map
 * rows pick through SelectAct with request codes 113 and 114, and the time row opens HeartTipsAct.
 * onActivityResult updates both the row text and the stored value. The target-heart row refreshes
 * in every onResume, and a default is computed and stored when none exists.
 */
package com.alberia.hs.ui.sport;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.SelectEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.login.SelectAct;
import com.alberia.hs.utils.RunSetUtil;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.CommonItemView;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class RunSetAct extends BaseAct implements View.OnClickListener {
    private final String TAG = "RunSetAct";
    /**
     * Request code for HeartTipsAct, opened from the time row; its result only triggers re-reading
     * the two time flags.
     */
    private static final int SELECT_TARGET_HEART = 1001;
    private Switch runSetHintOpenS;
    private View soundLayer;
    private RunSetUtil runSetUtil;
    private CommonItemView dataLayer;
    private CommonItemView mapLayer;
    private CommonItemView targetLayer;
    private CommonItemView timeLayer;
    private Switch runSetHintAutoStopS;

    /**
     * Current picks passed to SelectAct as the preselected value; both are refreshed from the
     * activity result.
     */
    private String dataSelect;
    private String mapSelect;
    private boolean isShowAIDialog = true;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run_set);
        initView();
        initData();
    }

    private void initView() {
        runSetHintOpenS = (Switch) findViewById(R.id.runSetHintOpenS);
        // Hint switch: turning it on shows the sound options and turning it off hides them; each
        // change is persisted through runSetUtil.
        runSetHintOpenS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundLayer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                runSetUtil.setRunOpen(isChecked);
            }
        });
        soundLayer = findViewById(R.id.sound_layer);
        dataLayer = (CommonItemView) findViewById(R.id.data_layer);
        dataLayer.setOnClickListener(this);
        targetLayer = (CommonItemView) findViewById(R.id.heart_layer);
        targetLayer.setOnClickListener(this);
        timeLayer = (CommonItemView) findViewById(R.id.time_layer);
        timeLayer.setOnClickListener(this);
        runSetHintAutoStopS = (Switch) findViewById(R.id.runSetHintAutoStopS);
        runSetHintAutoStopS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runSetUtil.setRunAutoStop(isChecked);
            }
        });

        mapLayer = (CommonItemView) findViewById(R.id.map_layer);
        mapLayer.setOnClickListener(this);
    }

    private void initData() {
        // runSetUtil must exist before the setChecked calls below, because the listeners set in
        // initView call it whenever the checked state changes.
        runSetUtil = new RunSetUtil();
        runSetHintOpenS.setChecked(runSetUtil.getRunOepn());
        runSetHintAutoStopS.setChecked(runSetUtil.getRunAutoStop());
        String dataWarm = runSetUtil.getDataWarm();
        // The data alert is stored as a SelectEntity in JSON; an empty value shows run_set_null
        // and leaves dataSelect null.
        if (TextUtils.isEmpty(dataWarm)) {
            dataLayer.setRightText(getString(R.string.run_set_null));
        } else {
            SelectEntity selectEntity = gson.fromJson(dataWarm, new TypeToken<SelectEntity>() {
            }.getType());
            if (selectEntity != null) {
                dataLayer.setRightText(selectEntity.name);
                dataSelect = selectEntity.value;
            }
        }
        mapSelect = runSetUtil.getMapType();
        // Only the two known map constants get a label; any other stored value leaves the row text
        // as laid out.
        if (TextUtils.equals(mapSelect, Constants.MAP_TYPE_PING)) {
            mapLayer.setRightText(getString(R.string.map_item_1));
        } else if (TextUtils.equals(mapSelect, Constants.MAP_TYPE_WEI)) {
            mapLayer.setRightText(getString(R.string.map_item_2));
        }
        // Two flags map to four labels: both true gives run_set_1_6, only the 10 flag gives
        // run_set_1_5, only the 5 flag gives run_set_1_4, and neither gives data_item_5;
        // onActivityResult repeats this mapping.
        boolean noHeart10 = runSetUtil.getHeartTime10();
        boolean noHeart5 = runSetUtil.getHeartTime5();
        if (noHeart10 && noHeart5) {
            timeLayer.setRightText(getString(R.string.run_set_1_6));
        } else if (noHeart10 && !noHeart5) {
            timeLayer.setRightText(getString(R.string.run_set_1_5));
        } else if (!noHeart10 && noHeart5) {
            timeLayer.setRightText(getString(R.string.run_set_1_4));
        } else {
            timeLayer.setRightText(getString(R.string.data_item_5));
        }
    }

    /**
     * The type is sent both as an extra and as the request code, so onActivityResult can tell
     * which row answered.
     */
    private void gotoSelectAct(String title, String select, int type) {
        Intent intent = new Intent(this, SelectAct.class);
        intent.putExtra("title", title);
        intent.putExtra("select", select);
        intent.putExtra("type", type);
        startActivityForResult(intent, type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.data_layer:
                gotoSelectAct(getString(R.string.run_set_3), dataSelect, 113);
                break;
            case R.id.heart_layer:
                // Opened without a result; the value chosen there is picked up by onResume when
                // this screen returns.
                startActivity(new Intent(this, BaseHRAct.class));
                break;
            case R.id.time_layer:
                startActivityForResult(new Intent(this, HeartTipsAct.class), SELECT_TARGET_HEART);
                break;
            case R.id.map_layer:
                gotoSelectAct(getString(R.string.run_set_6), mapSelect, 114);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (targetLayer != null) {
            // Once a target is stored, it is read back on later resumes.
            int heart = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
            if (heart > 0) {
                targetLayer.setRightText(String.valueOf(heart));
            } else {
                UserInfoEntity userInfoEntity = UserUtil.getUser();
                int age = userInfoEntity == null ? 30 : userInfoEntity.age;
                // Default target is 60% of 220 minus age, with age 30 when no user is stored, for
                // example (220 - 30) * 0.6 = 114; the cast truncates any fraction.
                int targetHeart = (int) ((220 - age) * 0.6);
                SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, targetHeart);
                targetLayer.setRightText(String.valueOf(targetHeart));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 is Activity.RESULT_CANCELED, so cancelled picks change nothing and super is not
        // called.
        if (resultCode == 0) return;
        switch (requestCode) {
            case 113:
                if (data == null) break;
                if (data.hasExtra("entity")) {
                    SelectEntity selectEntity = data.getParcelableExtra("entity");
                    if (selectEntity != null) {
                        dataSelect = selectEntity.value;
                        // Persisted in the same JSON form that initData parses on the next open.
                        String json = gson.toJson(selectEntity);
                        dataLayer.setRightText(selectEntity.name);
                        runSetUtil.setDataWarm(json);
                    }
                }
                break;
            case 114:
                if (data == null) break;
                if (data.hasExtra("entity")) {
                    SelectEntity selectEntity = data.getParcelableExtra("entity");
                    if (selectEntity != null) {
                        mapSelect = selectEntity.value;
                        if (TextUtils.equals(mapSelect, "1")) {
                            mapLayer.setRightText(getString(R.string.map_item_1));
                        } else if (TextUtils.equals(mapSelect, "2")) {
                            mapLayer.setRightText(getString(R.string.map_item_2));
                        }
                        mapLayer.setRightText(selectEntity.name);
                        // The raw value string is stored; initData compares it against
                        // MAP_TYPE_PING and MAP_TYPE_WEI to pick the label next time.
                        runSetUtil.setMapType(mapSelect);
                    }
                }
                break;
            case SELECT_TARGET_HEART:
                // Re-reads the flags once HeartTipsAct returns with a non-cancel result and
                // applies the same four-way mapping as initData.
                boolean noHeart10 = runSetUtil.getHeartTime10();
                boolean noHeart5 = runSetUtil.getHeartTime5();
                if (noHeart10 && noHeart5) {
                    timeLayer.setRightText(getString(R.string.run_set_1_6));
                } else if (noHeart10 && !noHeart5) {
                    timeLayer.setRightText(getString(R.string.run_set_1_5));
                } else if (!noHeart10 && noHeart5) {
                    timeLayer.setRightText(getString(R.string.run_set_1_4));
                } else {
                    timeLayer.setRightText(getString(R.string.data_item_5));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
