/*
 * Confirms the stored account's logout request with an SMS code. onCreate reads the phone and zone
 * from UserUtil, shows them, and registers an SMSSDK event handler. tv_verify requests a code and
 * starts a countdown, and tv_register posts the typed code to the logout endpoint. SMS outcomes
 * come back through the handler and are shown as toasts on the main thread. A server reply with
 * ret 200 clears local login data and cookies and restarts at the login screen. The handler is
 * unregistered in onDestroy.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.login.LoginMainAct;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.SmsTimeUtils;
import com.alberia.hs.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class LogoutMainAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "LogoutMainAct";
    private String phone;
    private TextView tvVerify;
    private EditText etVerify;
    private EventHandler eventHandler;
    /**
     * Starts as "86", but onCreate overwrites it with the stored zone before any use.
     */
    private String countryName = "86";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_logout_main);
        phone = UserUtil.getUserPhone();
        // Both values are read once here; later SMS and logout requests use these cached copies.
        countryName = UserUtil.getUseZone();
        TextView tvPhone = (TextView) findViewById(R.id.tv_phone);
        // For example, zone "86" and phone "12345" become "+86 12345", which is inserted into
        // logout_label7.
        String phoneString = "+" + countryName + " " + phone;
        tvPhone.setText(String.format(getString(R.string.logout_label7), phoneString));
        findViewById(R.id.tv_register).setOnClickListener(this);
        etVerify = (EditText) findViewById(R.id.et_verify);
        tvVerify = (TextView) findViewById(R.id.tv_verify);
        tvVerify.setOnClickListener(this);
        initSMS();
        // loadDialogUtils must exist before tv_register can be used, because doRequestBingding
        // opens and closes it.
        loadDialogUtils = new LoadDialogUtils(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerEventHandler in initSMS, so SDK callbacks stop reaching this activity
        // once it is destroyed.
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register:
                // The input is trimmed, so a code of only spaces counts as empty and shows the
                // login_code_null toast.
                String verify = etVerify.getText().toString().trim();
                if (TextUtils.isEmpty(verify)) {
                    AppToastUtil.showShortToast(this, getString(R.string.login_code_null));
                } else {
                    doRequestBingding(verify);
                }
                break;
            case R.id.tv_verify:
                // phone comes from UserUtil; when none is stored, no code is requested.
                if (TextUtils.isEmpty(phone)) {
                    AppToastUtil.showShortToast(this, getString(R.string.login_mobile_toast));
                    return;
                }
                // Sends the request with the cached zone and phone; the outcome is reported later
                // through eventHandler, not here.
                SMSSDK.getVerificationCode(Constants.VERIFY_CODE, countryName, phone);
                etVerify.requestFocus();
                // check(false) runs before startCountdown, which drives the countdown text on
                // tvVerify.
                SmsTimeUtils.check(false);
                // 开始倒计时
                SmsTimeUtils.startCountdown(tvVerify);
                break;

        }
    }

    private void initSMS() {
        //短信SDK回调，切到主线程处理
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                //回调完成
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                // A new Handler bound to the main looper is built for each callback. Returning
                // false from this Callback lets the Handler fall through to its own handleMessage,
                // which the base class leaves empty.
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        // On completion, a data value of Boolean true shows verify_tips1 and
                        // stops. Otherwise the submit and get events both show verify_tips2, and
                        // any other event shows nothing.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            //根据event判断进行下一步
                            if ((Boolean) data) {  //验证成功啦~~~
                                AppToastUtil.showShortToast(LogoutMainAct.this, getString(R.string.verify_tips1));
                                return false;
                            }
                            if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                                AppToastUtil.showShortToast(LogoutMainAct.this, getString(R.string.verify_tips2));
                            } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                                AppToastUtil.showShortToast(LogoutMainAct.this, getString(R.string.verify_tips2));
                            }
                        } else {
                            // On failure, the data's text is parsed as JSON and its "detail" field
                            // is shown; an empty detail or any parse error falls back to
                            // verify_tips3.
                            try {
                                JSONObject object = new JSONObject(data.toString());
                                String des = object.optString("detail");
                                if (!TextUtils.isEmpty(des)) {
                                    AppToastUtil.showShortToast(LogoutMainAct.this, des);
                                } else {
                                    AppToastUtil.showShortToast(LogoutMainAct.this, getString(R.string.verify_tips3));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppToastUtil.showShortToast(LogoutMainAct.this, getString(R.string.verify_tips3));
                            }
                        }
                        return false;
                    }
                }).sendMessage(msg);
            }
        };
        //注册监听器
        SMSSDK.registerEventHandler(eventHandler);
    }

    /**
     * 注销
     */
    private void doRequestBingding(String verify) {
        // The server receives zone, phone, code and mobtype, and mobtype is always the string "2".
        Map<String, Object> params = new HashMap<>();
        params.put("zone", countryName);
        params.put("phone", phone);
        params.put("code", verify);
        params.put("mobtype", "2");
        // The loading dialog is closed on both the success and the failure path.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.LOGOUT_USER_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, result);
                    JSONObject object = new JSONObject(result);
                    // optInt returns 0 and optString returns "" when a field is missing, so a
                    // reply without ret is treated as a failure and shows errDesc, which may be
                    // empty.
                    int ret = object.optInt("ret");
                    String errDesc = object.optString("errDesc");
                    if (ret == 200) {
                        //本地的账号登陆信息清空
                        UserUtil.loginOut();
                        //清除cookies
                        new SharedPrefsCookiePersistor(LogoutMainAct.this).clear();
                        //跳转登录页面
                        Intent intent = new Intent(LogoutMainAct.this, LoginMainAct.class);
                        //销毁栈里面的activity
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // CLEAR_TASK together with NEW_TASK empties the task before the login
                        // screen starts, so Back cannot return to earlier screens; finish() then
                        // closes this one as well.
                        startActivity(intent);
                        finish();
                    } else {
                        AppToastUtil.showShortToast(LogoutMainAct.this, errDesc);
                    }
                } catch (Exception e) {
                    // Malformed JSON lands here and shows network_error; the dialog was already
                    // closed at the top of the try.
                    e.printStackTrace();
                    AppToastUtil.showShortToast(LogoutMainAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A transport failure closes the dialog and shows the same network_error toast as
                // an unparsable reply.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(LogoutMainAct.this, getString(R.string.network_error));
            }
        });
    }
}
