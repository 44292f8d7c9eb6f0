/*
 * Waits for a measuring device over the BLE library and turns its events into screen changes. On
 * start it sets a global target device named "ZK" with type 7, drops any existing connection, and
 * arms a 10-second timeout. EventBus delivers connection status, which swaps the first layer for
 * the data layer, and XYEvent readings. An XYEvent of type 0 updates the live pressure, and type 1
 * opens DataXueYaResultAct with the final values. The top-bar action switches to manual entry in
 * DataXueYaAct. onDestroy unregisters from the bus, cancels the timeout and clears the global
 * device.
 */
package com.alberia.hs.ui.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.XYEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 测试数据
 **/
public class DataXueYaTestAct extends BaseAct {
    /**
     * 10 × 1000 = 10,000 ms before the timeout message fires.
     */
    private static final int MAX_SEARCH_TIME = 10 * 1000;
    private static final int HANDLER_SEARCH_TIMEOUT = 101; // 搜索超时
    private View firstLayer;
    private View dataLayer;
    private ImageView ivBmp;
    private TextView tvYali;

    /**
     * Created in initData and used by the top-bar click and onDestroy, so initData has to run
     * first.
     */
    private UIHandler uiHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_xy_test);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销EventBus
        EventBus.getDefault().unregister(this);
        // A timeout still pending would otherwise be handled after the screen is gone.
        if (uiHandler.hasMessages(HANDLER_SEARCH_TIMEOUT)) {
            uiHandler.removeMessages(HANDLER_SEARCH_TIMEOUT);
        }
        // Resets the global target that initData set, so it does not outlive this screen.
        BleMainProxy.BLE_CUR_CONNECT = null;
    }

    private void initView() {
        // topbarView is an inherited field that is assigned here.
        topbarView = findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.shoudong), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending timeout is cancelled before leaving for manual entry.
                if (uiHandler.hasMessages(HANDLER_SEARCH_TIMEOUT)) {
                    uiHandler.removeMessages(HANDLER_SEARCH_TIMEOUT);
                }
                startActivity(new Intent(DataXueYaTestAct.this, DataXueYaAct.class));
                finish();
            }
        });
        firstLayer = findViewById(R.id.first_layer);
        dataLayer = findViewById(R.id.data_layer);
        tvYali = findViewById(R.id.tv_yali);
        ivBmp = findViewById(R.id.iv_bmp);
        boolean fanTi = CommonUtil.isFanTi(this);
        // CommonUtil.isFanTi selects which of the two step images is shown.
        ivBmp.setImageResource(fanTi ? R.drawable.buzhou4_f : R.drawable.buzhou4);
    }

    private void initData() {
        uiHandler = new UIHandler(this);
        // Registration happens before the timeout is armed and is undone in onDestroy.
        EventBus.getDefault().register(this);
        // 设置当前连接设备
        BleDevice device = new BleDevice();
        device.setLEName("ZK");
        device.type = 7;
        // The global target is set before any disconnect, so the library already sees the new
        // device when the old link drops.
        BleMainProxy.BLE_CUR_CONNECT = device;
        // A disconnect is sent only when a connection is flagged and its MAC is known. The timeout
        // armed after this only shows a toast; it does not close the screen or stop the search.
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
        }
        // 设置超时搜索
        uiHandler.sendEmptyMessageDelayed(HANDLER_SEARCH_TIMEOUT, MAX_SEARCH_TIME);
    }

    /**
     * Events are delivered on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXYEvent(final XYEvent event) {
        if (event != null) {
            if (event.type == 0) {
                tvYali.setText(String.valueOf(event.press));
            } else if (event.type == 1) {
                // A handler created here posts to the main thread. After 500 ms it opens the
                // result screen and closes this one, so back does not return to the search.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(DataXueYaTestAct.this, DataXueYaResultAct.class);
                        intent.putExtra("systolic", event.systolic);
                        intent.putExtra("diastolic", event.diastolic);
                        startActivity(intent);
                        finish();
                    }
                }, 500);

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.messageType) {
            case msgType_Connect: // 连接状态
                // A singleValue of 1 means connected and 0 means failed; any other value, and any
                // other message type, is ignored.
                if (event.singleValue == 1) { // 连接成功
                    AppToastUtil.showShortToast(this, getString(R.string.connected));
                    if (uiHandler.hasMessages(HANDLER_SEARCH_TIMEOUT)) {
                        uiHandler.removeMessages(HANDLER_SEARCH_TIMEOUT);
                    }
                    firstLayer.setVisibility(View.GONE);
                    dataLayer.setVisibility(View.VISIBLE);
                    // Once connected, the manual-entry action is hidden, along with the search
                    // layer.
                    topbarView.hideRightView();
                } else if (event.singleValue == 0) { // 连接失败
                    AppToastUtil.showShortToast(this, getString(R.string.bind_device_p_5));
                }
                break;
        }

    }

    /**
     * An inner class, so it can call the activity's getString and read HANDLER_SEARCH_TIMEOUT.
     */
    class UIHandler extends Handler {
        private Activity activity;

        public UIHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Messages that arrive while the activity is finishing are dropped.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                if (msg.what == HANDLER_SEARCH_TIMEOUT) { // 连接超时
                    // The timeout only informs the user; the layers and the BLE state are left as
                    // they are.
                    AppToastUtil.showShortToast(DataXueYaTestAct.this, getString(R.string.network_timeout));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
