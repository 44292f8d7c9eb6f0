/*
 * Shows a loading dialog and closes it automatically if it is still open after a timeout.
 * startLoading builds and shows a new dialog and posts a delayed LOADING_TIMEOUT message to
 * UIHandler. closeDialog dismisses the dialog and removes any pending timeout. On timeout, the
 * handler shows a toast and then calls closeDialog.
 */
package com.alberia.hs.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.hs.R;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;

/**
 * 加载框
 */
public class LoadDialogUtils {

    private Dialog loadingDialog;
    private Context context;
    private UIHandler uiHandler;
    private boolean isShowMsg = true;
    //超时时间为2分钟
    public static final int LOADING_TIMEOUT = 1;
    /**
     * Delay in milliseconds before the timeout message is delivered.
     */
    public static final int LOADING_TIMEOUT_MAX = 120000;

    public LoadDialogUtils(Context context) {
        this.context = context;
        // Handler() with no Looper argument binds to the constructing thread's Looper, so this
        // object must be built on a thread that has one, normally the UI thread.
        uiHandler = new UIHandler(context);
    }

    /**
     * 开启加载框
     */
    public void startLoading(String msg) {

        View view = LayoutInflater.from(context).inflate(R.layout.v_loading_pager, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_loading_view);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        tvMsg.setText(msg);

        // Each call creates a new Dialog and replaces the field, so closeDialog dismisses only the
        // latest one, while every call posts its own timeout message.
        loadingDialog = new Dialog(context, R.style.MyDialogStyle);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局

        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置窗口高度为包裹内容
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置窗口显示在屏幕中间
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);

        loadingDialog.show();

        //发送延迟信息
        uiHandler.sendEmptyMessageDelayed(LOADING_TIMEOUT, LOADING_TIMEOUT_MAX);
    }

    /**
     * 关闭加载框
     */
    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        //移除消息,目前只处理超时的消息
        if (uiHandler.hasMessages(LOADING_TIMEOUT)) {
            // removeMessages clears every pending timeout at once, including those posted by
            // earlier startLoading calls.
            uiHandler.removeMessages(LOADING_TIMEOUT);
        }
    }

    class UIHandler extends Handler {
        private Context activity;

        public UIHandler(Context activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (activity == null) {
                return;
            }

            switch (msg.what) {

                case LOADING_TIMEOUT: {
                    // isShowMsg starts as true and gates only the toast; the dialog is closed
                    // either way.
                    if (isShowMsg) {
                        AppToastUtil.showShortToast(context, context.getString(R.string.network_timeout));
                    }
                    closeDialog();
                }
                break;
            }
        }
    }
}
