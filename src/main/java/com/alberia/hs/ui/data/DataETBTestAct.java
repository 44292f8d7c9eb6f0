/*
 * Screen that waits for an ETB device to deliver a reading of the type given by the "type" intent
 * extra. It shows a matching guide image and title, installs a BleDevice named "ETB04" with that
 * type as BleMainProxy.BLE_CUR_CONNECT, drops any current connection, and starts a 10-second
 * timeout. The first ETBEvent opens DataETBResultAct with the event's type and value and closes
 * this screen. A connect MessageEvent with singleValue 1 cancels the timeout. The top bar's right
 * button switches to manual entry. onDestroy unregisters from EventBus and clears the shared BLE
 * target.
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

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.ETBEvent;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataETBTestAct extends BaseAct {

    private UIHandler uiHandler;

    /**
     * what code of the one delayed message that reports a search timeout.
     */
    private static final int HANDLER_SEARCH_TIMEOUT = 101;

    /**
     * Delay in milliseconds, so the timeout toast appears 10 seconds after initData unless a
     * connection cancels it.
     */
    private static final int MAX_SEARCH_TIME = 10000;

    private ImageView ivGuide;
    private int type;

    /**
     * Set on the first ETBEvent so later readings cannot open a second result screen before this
     * one finishes.
     */
    private boolean isJump = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_etb_test);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (uiHandler != null & uiHandler.hasMessages(HANDLER_SEARCH_TIMEOUT)) {
            uiHandler.removeMessages(HANDLER_SEARCH_TIMEOUT);
        }
        // Clears the static device target set in initData, so it does not outlive this screen.
        BleMainProxy.BLE_CUR_CONNECT = null;
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.shoudong), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (type) {
                    case 3:
                        startActivity(new Intent(DataETBTestAct.this, DataXueTangAct.class));
                        break;
                    case 4:
                        startActivity(new Intent(DataETBTestAct.this, DataXueZhiAct.class));
                        break;
                    case 5:
                        startActivity(new Intent(DataETBTestAct.this, DataNiaosuanAct.class));
                        break;
                }
                // Always finishes, even for a type with no manual-entry screen, so back navigation
                // does not return to this waiting screen.
                finish();
            }
        });
        ivGuide = (ImageView) findViewById(R.id.iv_etb_guide);
    }

    private void initData() {
        uiHandler = new UIHandler(this);
        EventBus.getDefault().register(this);
        // Defaults to 4 when the caller passes no type.
        type = getIntent().getIntExtra("type", 4);

        // CommonUtil.isFanTi selects the "_f" variant of each guide drawable.
        boolean isFanti = CommonUtil.isFanTi(this);
        switch (type) {
            case 3:
                topbarView.setTitle(getString(R.string.data_tang1));
                ivGuide.setImageResource(isFanti ? R.drawable.guide_xt_f : R.drawable.guide_xt);
                break;
            case 4:
                topbarView.setTitle(getString(R.string.data_xuezhi1));
                ivGuide.setImageResource(isFanti ? R.drawable.guide_dgc_f : R.drawable.guide_dgc);
                break;
            case 5:
                topbarView.setTitle(getString(R.string.data_niaosuan1));
                ivGuide.setImageResource(isFanti ? R.drawable.guide_ns_f : R.drawable.guide_ns);
                break;
        }
        BleDevice device = new BleDevice();
        device.setLEName("ETB04");
        device.type = type;
        // Shared static state read outside this class; it stays set until onDestroy clears it.
        BleMainProxy.BLE_CUR_CONNECT = device;
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC); //先释放之前连接，再搜索
        }
        // The timeout only shows a toast; the screen keeps waiting for a reading after it fires.
        uiHandler.sendEmptyMessageDelayed(HANDLER_SEARCH_TIMEOUT, MAX_SEARCH_TIME);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onETBEvent(ETBEvent event) {
        if (!isJump) {
            isJump = true;
            Intent intent = new Intent(DataETBTestAct.this, DataETBResultAct.class);
            intent.putExtra("type", event.type);
            intent.putExtra("value", event.value);
            startActivity(intent);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.messageType) {
            case msgType_Connect:
                // singleValue 1 means connected and cancels the pending timeout. 0 only shows a
                // toast, and any other value is ignored.
                if (event.singleValue == 1) {
                    AppToastUtil.showShortToast(this, getString(R.string.connected));
                    if (uiHandler.hasMessages(HANDLER_SEARCH_TIMEOUT)) {
                        uiHandler.removeMessages(HANDLER_SEARCH_TIMEOUT);
                    }
                } else if (event.singleValue == 0) {
                    AppToastUtil.showShortToast(this, getString(R.string.bind_device_p_5));
                }
                break;
        }
    }

    class UIHandler extends Handler {
        private Activity activity;

        public UIHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                //正在销毁、或者已经销毁
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (msg.what == HANDLER_SEARCH_TIMEOUT) {
                    AppToastUtil.showShortToast(DataETBTestAct.this,
                            getString(R.string.network_timeout));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initZhiliao() {
        String lan = Locale.getDefault().getLanguage();
        if (TextUtils.equals(lan, "zh")) {
            String country = Locale.getDefault().getCountry();
            if (TextUtils.equals(country, "TW")
                    || TextUtils.equals(country, "HK")) {
            }
        }
    }
}
