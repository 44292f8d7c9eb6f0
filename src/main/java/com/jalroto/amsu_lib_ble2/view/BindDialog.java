/*
 * Shows a dialog that the back key and outside taps cannot cancel. It lists the steps of binding
 * the currently connected BLE device, backed by a list it shares with BleBindDeviceAdapter.
 * Construction shows the dialog, adds the first step and starts a 60-second pool-thread timer that
 * dismisses it. Callers report progress through connect, disconnect, bindSuccess, bindFail or
 * setProgressIndex, which all feed bindProgress. Each step kind is added at most once and marks
 * the row before it as done. Every dismissal, whether by timeout, failure or completion, notifies
 * the OnBindOverListener.
 */
package com.jalroto.amsu_lib_ble2.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.entity.BleBind;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.ThreadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定过程弹框
 */
public class BindDialog {
    /**
     * The adapter receives this same list instance. Rows added here appear after
     * notifyDataSetChanged.
     */
    private List<BleBind> bindList = new ArrayList<>();
    private MaterialDialog bindDialog;
    private BleBindDeviceAdapter bindAdapter;
    private Context mContext;

    public BindDialog(Context mContext) {
        this.mContext = mContext;
        init();
    }

    private void init() {
        bindList.clear();
        bindAdapter = new BleBindDeviceAdapter(mContext, bindList);

        ListView contentListView = new ListView(mContext);
        contentListView.setDividerHeight(1);
        contentListView.setAdapter(bindAdapter);
        contentListView.setBackgroundColor(Color.WHITE);

        bindDialog = DialogHelper.showCustomViewDialog(mContext, mContext.getString(R.string.bind_device_dialog), "", mContext.getString(R.string.cancel_label), contentListView, null);
        bindDialog.setCancelable(false);
        // The listener field is read only when the dialog closes, so a listener set after the
        // constructor still gets notified.
        bindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(bindOverListener != null) {
                    bindOverListener.onBindOver();
                }
            }
        });
        // Nothing is added here when no device is currently connected.
        bindProgress(BindProgress.BIND_CONNECT);
        bindTimeout();
    }

    /**
     * 获取dialog显示状态
     * @return
     */
    public boolean isShow() {
        return bindDialog != null && bindDialog.isShowing();
    }

    /**
     * 隐藏dialog
     */
    public void dismiss() {
        if(bindDialog != null && bindDialog.isShowing())
            bindDialog.dismiss();
    }

    private void bindTimeout() {
        Runnable bindTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The timer is never cancelled when binding ends early. In that case dismiss
                    // finds the dialog already closed and does nothing.
                    Thread.sleep(60 * 1000);
                    dismiss();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        ThreadManager.THREAD_POOL_EXECUTOR.execute(bindTimeoutRunnable);
    }

    /**
     * 更新绑定成功信息
     */
    public void bindSuccess() {
        if(bindDialog != null) {
            bindProgress(BindProgress.BIND_SUCCESS);
        }
    }

    /**
     * 更新绑定失败
     */
    public void bindFail() {
        dismiss();
    }

    /**
     * 更新连接成功信息
     */
    public void connect() {
        if(bindDialog != null) {
            // The row count tells a first connection from a later one. After the first connect the
            // rows are CONNECT, CONNECTED and START (3). After a disconnect adds RESET, or a bind
            // adds SUCCESS, there are 4 rows, so the next connect adds BIND_OVER and closes the
            // dialog.
            if(bindList.size() < 4) {
                bindProgress(BindProgress.BIND_CONNECTED);
                bindProgress(BindProgress.BIND_START);
            } else {
                bindProgress(BindProgress.BIND_OVER);
                dismiss();
            }
        }
    }

    /**
     * 更新连接断开信息
     */
    public void disconnect() {
        if(bindDialog != null)
            bindProgress(BindProgress.BIND_RESET);
    }

    /**
     * 设置当前进度
     * @param messageEvent
     */
    public void setProgressIndex(MessageEvent messageEvent) {
        // singleValue selects the step. For Bind, 1 means success and 2 closes with a finish
        // toast. For Connect, 1 connects (as in connect(), plus a toast on BIND_OVER) and 0
        // resets. Any other value is ignored.
        switch (messageEvent.messageType) {
            case msgType_Bind: {
                int bindIndex = messageEvent.singleValue;
                if(bindIndex == 1) {
                    if(bindDialog != null) {
                        bindProgress(BindProgress.BIND_SUCCESS);
                    }
                } else if(bindIndex == 2) {
                    dismiss();
                    AppToastUtil.showShortToast(mContext, mContext.getString(R.string.bind_finish));
                }
                break;
            }
            case msgType_Connect: {
                int connectIndex = messageEvent.singleValue;
                if(connectIndex == 1) {
                    if(bindDialog != null) {
                        if(bindList.size() < 4) {
                            bindProgress(BindProgress.BIND_CONNECTED);
                            bindProgress(BindProgress.BIND_START);
                        } else {
                            bindProgress(BindProgress.BIND_OVER);
                            dismiss();
                            AppToastUtil.showShortToast(mContext, mContext.getString(R.string.bind_device_p_6));
                        }
                    }
                } else if(connectIndex == 0) {
                    if(bindDialog != null) {
                        bindProgress(BindProgress.BIND_RESET);
                    }
                }
                break;
            }
        }
    }

    /**
     * 更新绑定进度
     * @param bindProgress
     */
    public void bindProgress(BindProgress bindProgress) {
        // With no current device the call returns without changing the list.
        BleDevice device = BleMainProxy.BLE_CUR_CONNECT;
        if(device == null)
            return;

        String leName = device.getLEName();
        BleBind bleBind = null;
        // The row text is filled with the device name. Only CONNECTED and OVER rows start as done,
        // showing an icon; the others show a spinner.
        switch (bindProgress) {
            case BIND_CONNECT: {
                bleBind = new BleBind(bindProgress, String.format(mContext.getString(R.string.bind_device_p_1), leName), false);
                break;
            }
            case BIND_CONNECTED: {
                bleBind = new BleBind(bindProgress, String.format(mContext.getString(R.string.bind_device_p_2), leName), true);
                break;
            }
            case BIND_START: {
                bleBind = new BleBind(bindProgress, String.format(mContext.getString(R.string.bind_device_p_3), leName), false);
                break;
            }
            case BIND_SUCCESS: {
                bleBind = new BleBind(bindProgress, String.format(mContext.getString(R.string.bind_device_p_4), leName), false);
                break;
            }
            case BIND_RESET: {
                bleBind = new BleBind(bindProgress, mContext.getString(R.string.bind_device_p_5), false);
                break;
            }
            case BIND_OVER: {
                bleBind = new BleBind(bindProgress, mContext.getString(R.string.bind_device_p_6), true);
                break;
            }
        }
        // Repeated steps are dropped; for example, a second disconnect adds no second RESET row.
        boolean isHas = checkHas(bleBind);
        if(isHas) {
            return;
        }
        bindList.add(bleBind);
        bindAdapter.notifyDataSetChanged();

        // Adding a row marks the previous one done. For example, adding SUCCESS after START
        // switches START's spinner to its icon.
        int bindListSize = bindList.size();
        if(bindListSize >= 2) {
            BleBind preBleBind = bindList.get(bindListSize - 2);
            if(preBleBind != null) {
                preBleBind.state = true;
                bindAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 检查是否已经存在
     * @param bleBind
     * @return
     */
    private boolean checkHas(BleBind bleBind) {
        // Rows are matched by step kind only, not by text.
        for(BleBind bleBind1 : bindList) {
            if(bleBind1.bindProgress == bleBind.bindProgress) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only one listener is kept, and setting a new one replaces the old.
     */
    private OnBindOverListener bindOverListener;
    public void setOnBindListener(OnBindOverListener onBindOverListener) {
        this.bindOverListener = onBindOverListener;
    }
    public interface OnBindOverListener {
        void onBindOver();
    }


    public enum BindProgress {
        BIND_CONNECT,           // 扫描结束、执行连接动作
        BIND_CONNECTED,         // 已连接
        BIND_START,             // 开始绑定
        BIND_SUCCESS,           // 绑定成功
        BIND_RESET,             // 绑定重置
        BIND_OVER               // 结束
    }
}
