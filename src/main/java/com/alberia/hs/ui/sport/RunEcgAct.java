/*
 * Shows a live ECG trace, the current heart rate and the per-km data list passed in by RunAct. On
 * creation it registers with EventBus, installs its own filtered-ECG listener on BleServiceProxy
 * and, if connected, configures EcgView for the device type. Filtered sample arrays go to EcgView.
 * Synthesize events update the heart-rate text, and connection events either blank it or
 * reconfigure the view. When finishing, onPause clears the listener, and RunAct's onResume
 * installs its own again.
 */
package com.alberia.hs.ui.sport;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.RealEcgAdapter;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.view.EcgView;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RunEcgAct extends BaseAct {
    private final String TAG = RunEcgAct.class.getSimpleName();
    private ListView lvData;
    private RealEcgAdapter adapter;
    /**
     * Per-km rows from the "datas" extra; when this is absent or empty, no adapter is set.
     */
    private List<ArrayList<String>> datas;
    private EcgView ecgView;
    private TextView tvHeart;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_real_ecg);

        //初始化顶部栏
        topbarView = (TopbarView) findViewById(R.id.topbar);
        ecgView = findViewById(R.id.ecgView);
        tvHeart = findViewById(R.id.tv_hr);
        lvData=findViewById(R.id.lv_data);

        initData();
        //设置数据采集速度，1秒采集多少个点
        if (BleMainProxy.BLE_CUR_CONNECT != null&&StatusConstants.BLE_CONNECT) {
            // Type 2 devices use the V6 gain constant and all others the XDT one; both calls pass
            // 150 as the first argument.
            if (BleMainProxy.BLE_CUR_CONNECT.type== 2) {
                ecgView.setEcgType(150, BleConstants.EXCEPTION_V6_GAINK);
            } else {
                ecgView.setEcgType(150, BleConstants.EXCEPTION_XDT_GAINK);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving: clears the listener set in initData before the screen below resumes and sets its own.
        if (isFinishing()) BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    private void initData() {
        EventBus.getDefault().register(this);
        // Installed here and cleared in onPause when the screen is finishing.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(afterFilterbleDataChangeListener);

        datas= (List<ArrayList<String>>) getIntent().getSerializableExtra("datas");
        if (datas!=null&&datas.size()>0){
            adapter=new RealEcgAdapter(this,datas);
            lvData.setAdapter(adapter);
        }
    }



    /**
     * 滤波后的心电数据监听，更新自定义View的
     */
    private BleServiceProxy.BleDataChangeListener afterFilterbleDataChangeListener = new BleServiceProxy.BleDataChangeListener() {
        @Override
        public void onBleDataChange(int[] datas) {
            updateEcgData(datas);
        }
    };

    /**
     * 更新心电界面，页面关闭后不再渲染
     *
     * @param mEcgRealTime
     */
    private void updateEcgData(int[] mEcgRealTime) {
        // Sample arrays that arrive after finishing has begun are dropped instead of being drawn.
        if (!isFinishing()) {
            ecgView.addEcgOnGroupData(mEcgRealTime);
        }
    }

    /**
     * message
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only synthesize and connection events are handled; other types are ignored.
        switch (event.messageType) {
            //综合数据通知
            case msgType_Synthesize:
                updateSynthesizeData(event.Synthesize);
                break;
            //连接状态
            case msgType_Connect:
                deviceDisconnect(event.singleValue);
                break;
        }
    }

    /**
     * 更新综合数据
     *
     * @param synthesize
     */
    private void updateSynthesizeData(SynthesizeEntity synthesize) {
        if (synthesize != null) {
            tvHeart.setText(String.valueOf(synthesize.hr));
        }
    }


    /**
     * 连接状态改变
     *
     * @param newWorkState
     */
    private void deviceDisconnect(int newWorkState) {
        try {
            // A value of 0 blanks the heart rate; any other value reconfigures the view from the
            // current device's type. An exception, such as with no current device, is printed and
            // ignored.
            if (newWorkState == 0) {
                tvHeart.setText(getString(R.string.null_value));
            } else {
                if (BleMainProxy.BLE_CUR_CONNECT.type == 2) {
                    ecgView.setEcgType(150, BleConstants.EXCEPTION_V6_GAINK);
                } else {
                    ecgView.setEcgType(150, BleConstants.EXCEPTION_XDT_GAINK);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
