/*
 * Prepares a run. It shows a location map for outdoor runs or a static picture for indoor runs,
 * and a header icon that reflects the BLE device connection. Tab clicks call switchSportType,
 * which sets the global Constants.SPORT_IS_OURDOOR flag and swaps which view is visible.
 * Connection changes arrive as EventBus MessageEvents on the main thread, so registration in
 * onCreate and unregistration in onDestroy must stay paired. Starting a run first requires a
 * stored base heart rate; if it is 0, the user is sent to BaseHRAct instead of the countdown.
 */
package com.alberia.hs.ui.sport;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.main.BleDeviceActivity;
import com.alberia.hs.utils.CommonUtil;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RunReadyAct extends BaseAct implements View.OnClickListener {

    private ImageView runEcgIb;
    private View outdoorView;
    private View indoorView;
    private MapFrag mapFrag;
    private TextView tabOutdoor;
    private TextView tabIndoor;
    private TextView tvLabel1;
    private TextView tvLabel2;
    private TextView tvLabel3;
    private ImageView indoor;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run_ready);
        initView();
        // Sets a global flag in the BLE library as soon as this screen is created.
        BleConstants.CONNECT_IN_DB = true;
        // Outdoor is the default, so the global outdoor flag is true until the indoor tab is
        // chosen.
        switchSportType(true);
        EventBus.getDefault().register(this);
        // The icon starts from the current global connection state, and later changes come through
        // onMessageEvent.
        setRightIcon(StatusConstants.BLE_CONNECT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w("RunReadyAct", "onDestroy");
        EventBus.getDefault().unregister(this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only connect messages are handled: 1 shows the connected icon and toast, 0 shows the
        // disconnected icon and toast, and any other value changes nothing.
        switch (event.messageType) {
            case msgType_Connect:
                try {
                    if (event.singleValue == 1) {
                        setRightIcon(true);
                        AppToastUtil.showShortToast(this, getString(R.string.connected));
                    } else if (event.singleValue == 0) {
                        setRightIcon(false);
                        AppToastUtil.showShortToast(this, getString(R.string.bind_device_p_5));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    private void setRightIcon(boolean isConnected) {
        if (isConnected) {
            runEcgIb.setImageResource(R.drawable.shebei2);
        } else {
            runEcgIb.setImageResource(R.drawable.shebei3);
        }
    }

    private void initView() {
        findViewById(R.id.left_layer).setOnClickListener(this);
        findViewById(R.id.runSetIb).setOnClickListener(this);
        findViewById(R.id.runStartFL).setOnClickListener(this);
        findViewById(R.id.right_layer).setOnClickListener(this);
        runEcgIb = findViewById(R.id.runEcgIb);
        tvLabel1 = findViewById(R.id.tv_label1);
        tvLabel2 = findViewById(R.id.tv_label2);
        tvLabel3 = findViewById(R.id.tv_label3);

        tabOutdoor = findViewById(R.id.tab1);
        tabOutdoor.setOnClickListener(this);
        outdoorView = findViewById(R.id.fragments);

        tabIndoor = findViewById(R.id.tab2);
        tabIndoor.setOnClickListener(this);
        indoorView = findViewById(R.id.iv_indoor);

        indoor = findViewById(R.id.indoor);
        // The result picks one of two drawables for the indoor picture.
        final boolean fanti = CommonUtil.isFanTi(RunReadyAct.this);
        indoor.setImageResource(fanti ? R.drawable.shineipao_f : R.drawable.shineipaotu);

        // Must run after outdoorView is found, because the map fragment is placed in that same
        // container.
        initMap();
    }

    private void initMap() {
        // 创建Fragment管理器
        FragmentManager fm = getSupportFragmentManager();
        // A MapFrag already in the container, for example one restored by the FragmentManager
        // after the activity is recreated, is reused rather than adding a second one.
        if (fm.findFragmentById(R.id.fragments) instanceof MapFrag) {
            mapFrag = (MapFrag) fm.findFragmentById(R.id.fragments);
            return;
        }
        // 开启事务
        FragmentTransaction transaction = fm.beginTransaction();
        mapFrag = new MapFrag();
        Bundle bundle = new Bundle();
        // Both flags are passed to MapFrag as arguments, set to true.
        bundle.putBoolean("is_start_location", true);
        bundle.putBoolean("show_current_key", true);
        mapFrag.setArguments(bundle);
        transaction.add(R.id.fragments, mapFrag);
        transaction.commit();
    }

    /**
     * Sets the global outdoor flag, highlights the chosen tab, and shows either the map container
     * or the indoor picture. The three labels get the same strings in both modes.
     */
    private void switchSportType(boolean isOurdoor) {
        if (isOurdoor) {
            Constants.SPORT_IS_OURDOOR = true;
            tabOutdoor.setBackgroundResource(R.drawable.history_left_select);
            tabOutdoor.setTextColor(getResources().getColor(R.color.main_theme_color));
            tabIndoor.setBackgroundResource(R.drawable.history_right_default);
            tabIndoor.setTextColor(getResources().getColor(R.color.white));
            outdoorView.setVisibility(View.VISIBLE);
            indoorView.setVisibility(View.GONE);
            tvLabel1.setText(getString(R.string.sport_label1));
            tvLabel2.setText(getString(R.string.sport_label2));
            tvLabel3.setText(getString(R.string.sport_label3));
        } else {
            Constants.SPORT_IS_OURDOOR = false;
            tabOutdoor.setBackgroundResource(R.drawable.history_left_default);
            tabOutdoor.setTextColor(getResources().getColor(R.color.white));
            tabIndoor.setBackgroundResource(R.drawable.history_right_select);
            tabIndoor.setTextColor(getResources().getColor(R.color.main_theme_color));
            outdoorView.setVisibility(View.GONE);
            indoorView.setVisibility(View.VISIBLE);
            //设置指标
            tvLabel1.setText(getString(R.string.sport_label1));
            tvLabel2.setText(getString(R.string.sport_label2));
            tvLabel3.setText(getString(R.string.sport_label3));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layer:
                finish();
                break;
            case R.id.right_layer:
                startActivity(new Intent(this, BleDeviceActivity.class));
                break;
            case R.id.runSetIb:
                startActivity(new Intent(RunReadyAct.this, RunSetAct.class));
                break;
            case R.id.runStartFL:
                // If the stored base heart rate is 0, the user goes to BaseHRAct and this screen
                // stays open. Otherwise the countdown starts and this screen finishes, so going
                // back does not return here.
                if (SharedPreferencesUtil.getIntValueFromSP(com.alberia.hs.constants.Constants.SPORT_BASE_HEART) == 0) {
                    startActivity(new Intent(RunReadyAct.this, BaseHRAct.class));
                } else {
                    startActivity(new Intent(this, RunTimeCountdownActivity.class));
                    finish();
                }
                break;
            case R.id.tab1:
                switchSportType(true);
                break;
            case R.id.tab2:
                switchSportType(false);
                break;
            default:
        }
    }
}
