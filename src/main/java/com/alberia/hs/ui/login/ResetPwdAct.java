/*
 * Runs a password-reset screen that mirrors sign-up. The user enters a number, gets an SMS code,
 * and posts a new password with the code. The code button first queries the server through
 * OkHttpManager, and only ret 201 leads SMSSDK to send a code and start the countdown. SMSSDK
 * results go through an EventHandler that is registered in onCreate, unregistered in onDestroy,
 * and handled on the main thread. Unlike sign-up, the reset post shows no loading dialog, and it
 * hides the keyboard again before finishing on success.
 */
package com.alberia.hs.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.login.country.CountryActivity;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.SmsTimeUtils;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * One onClick switch covers the clear, eye, code and submit taps. The submit view reuses the
 * tv_register id from the sign-up layout.
 */
public class ResetPwdAct extends BaseAct implements View.OnClickListener {

    private final String TAG = ResetPwdAct.class.getSimpleName();
    private ImageView ivQuxiao;
    private EditText etPhone;
    private EditText etVerify;
    private TextView tvVerify;
    private EditText etPwd;
    private ImageView ivEye;
    /**
     * switchPwd reads this to choose its branch and flips it afterwards; it starts false.
     */
    private boolean isShowPwd = false;
    private EventHandler eventHandler;
    /**
     * This is the zone sent to SMSSDK and as "zone" in the reset post. It starts as "86" until a
     * picker result replaces it.
     */
    private String countryName = "86";
    /**
     * After a pick this shows the selected number.
     */
    private TextView qu_label;
    /**
     * This shows the zone value at start, then the picked country's name.
     */
    private TextView tv_select_label;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_reset_pwd);
        initView();
        // Unlike the sign-up screen, loadDialogUtils is never assigned here, so whatever BaseAct
        // gives it is what onFailure below uses.
        initSMS();
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);


        ivQuxiao = (ImageView) findViewById(R.id.iv_quxiao);
        ivQuxiao.setOnClickListener(this);

        etPhone = (EditText) findViewById(R.id.et_phone);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A trimmed length of zero hides the clear button, so whitespace-only input also
                // hides it.
                int size = etPhone.getText().toString().trim().length();
                ivQuxiao.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
            }
        });

        etVerify = (EditText) findViewById(R.id.et_verify);

        tvVerify = (TextView) findViewById(R.id.tv_verify);
        tvVerify.setOnClickListener(this);

        etPwd = (EditText) findViewById(R.id.et_pwd);

        ivEye = (ImageView) findViewById(R.id.iv_yan);
        ivEye.setOnClickListener(this);

        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.qu_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ResetPwdAct.this, CountryActivity.class);
                // Request code 12 is not checked in onActivityResult; any RESULT_OK result with
                // extras updates the zone.
                startActivityForResult(intent, 12);

            }
        });
        qu_label = (TextView) findViewById(R.id.qu_label);
        tv_select_label = (TextView) findViewById(R.id.tv_select_label);
        tv_select_label.setText(countryName);
    }

    //切换是否显示密码的显示状态
    private void switchPwd() {
        // A true flag makes the text visible with the closed-eye icon; a false flag masks it with
        // the open-eye icon. The flag flips after the branch runs.
        if (isShowPwd) {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_biyan));
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // The cursor is moved back to the end of the text after the transformation changes.
            etPwd.setSelection(etPwd.getText().toString().length());
        } else {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_yan));
            etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPwd.setSelection(etPwd.getText().toString().length());
        }

        //最后更新点击状态
        isShowPwd = !isShowPwd;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_quxiao:
                etPhone.setText("");
                break;
            case R.id.iv_yan:
                switchPwd();
                break;
            case R.id.tv_verify:
                // This is untrimmed, unlike the phone that doRequestRest sends, so a number with
                // spaces passes this check and reaches the server with its spaces.
                String tel = etPhone.getText().toString();
                if (TextUtils.isEmpty(tel)) {
                    AppToastUtil.showShortToast(this, getString(R.string.login_phone_hint));
                    return;
                }
                doRequestIsExit(tel);
                break;
            case R.id.tv_register:
                // The keyboard is hidden before validation, so validation toasts are not hidden
                // behind it.
                CommonUtil.hideSoftKeyboard(this);
                register();
                break;
        }
    }

    /**
     * The trimmed inputs are checked in order: phone, password, length, code. The first failure
     * toasts and stops, and the reset request is sent only when all pass.
     */
    private void register() {
        String phone = etPhone.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        String code = etVerify.getText().toString().trim();

        //手机号检查
        if (TextUtils.isEmpty(phone)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
            return;
        }
        //密码检查
        if (TextUtils.isEmpty(pwd)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_null));
            return;
        }
        int length = pwd.length();
        // Bounds are inclusive on the trimmed password: 5 characters fail, 6 and 20 pass, and 21
        // fail.
        if (length < 6 || length > 20) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_length));
            return;
        }
        //验证码检查
        if (TextUtils.isEmpty(code)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_code_null));
            return;
        }

        //执行重置
        doRequestRest(phone, pwd, code);
    }

    //注册短信事件回调
    private void initSMS() {
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, final int result, final Object data) {
                // The event, result and payload are copied into a Message so the main-looper
                // callback can read them back.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                // A fresh main-looper Handler per event keeps the toast handling on the main
                // thread.
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        // On RESULT_COMPLETE the payload is cast to boolean. True shows
                        // verify_tips1, false shows verify_tips2 only for event 3 or 2, and other
                        // events stay silent.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            if ((boolean) data) {
                                //验证成功
                                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips1));
                            } else {
                                if (event == 3) {
                                    AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips2));
                                } else if (event == 2) {
                                    AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips2));
                                }
                            }
                        } else {
                            try {
                                // Here the payload is cast to String, not converted with
                                // toString(). A non-String payload throws, and the catch shows
                                // verify_tips3.
                                JSONObject object = new JSONObject((String) data);
                                String detail = object.optString("detail");
                                if (!TextUtils.isEmpty(detail)) {
                                    AppToastUtil.showShortToast(ResetPwdAct.this, detail);
                                } else {
                                    AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips3));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips3));
                            }

                        }
                        // Returning false lets the plain Handler's empty handleMessage run too,
                        // which changes nothing.
                        return false;
                    }
                }).sendMessage(msg);
            }
        };
        //注册一个事件回调
        SMSSDK.registerEventHandler(eventHandler);
    }
    //判断是否存在
    private void doRequestIsExit(final String tel) {
        Map<String, Object> params = new HashMap<>();
        params.put("idenitty_type", "phone");
        params.put("identifier", tel);
        OkHttpManager.getInstance().getByAsyn(HttpConstants.USER_ISEXIT_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String jsonStr) {
                try {
                    LogUtil.d(TAG, jsonStr);
                    JSONObject object = new JSONObject(jsonStr);
                    int ret = object.optInt("ret");
                    String errDesc = object.optString("errDesc");
                    // The gate is ret 201 here, whereas sign-up requires 200. Any other ret shows
                    // errDesc, and a parse failure shows network_error.
                    if (ret == 201) {
                        //获取验证码
                        SMSSDK.getVerificationCode(Constants.VERIFY_CODE, countryName, tel);
                        etVerify.requestFocus();
                        // check(false) always runs before the countdown on tvVerify starts.
                        SmsTimeUtils.check(false);
                        SmsTimeUtils.startCountdown(tvVerify);
                    } else {
                        AppToastUtil.showShortToast(ResetPwdAct.this, errDesc);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
                }
            }


            @Override
            public void onFailure(IOException e) {
                // This closes the loading dialog before showing network_error.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
            }
        });
    }

    // 重置密码
    private void doRequestRest(final String phone, String pwd, String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("userpwd", pwd);
        params.put("code", code);
        params.put("zone", countryName);
        params.put("mobtype", "2");
        // No loading dialog is shown for this post, so the user gets no progress feedback until a
        // toast appears.
        OkHttpManager.getInstance().postByAsyn(HttpConstants.PWD_RESET_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String jsonStr) {
                try {
                    Log.d(TAG, "doRequestRest:" + jsonStr);
                    JSONObject object = new JSONObject(jsonStr);
                    int ret = object.optInt("ret");
                    String errDesc = object.optString("errDesc");
                    // errDesc is shown for every parsed response; only serverRequestOK hides the
                    // keyboard and finishes.
                    AppToastUtil.showShortToast(ResetPwdAct.this, errDesc);
                    //重置成功
                    if (ret == HttpConstants.serverRequestOK) {
                        CommonUtil.hideSoftKeyboard(ResetPwdAct.this);
                        ResetPwdAct.this.finish();
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
                    Log.e(TAG, "doRequestRest fail:" + e.toString());
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(IOException e) {
                // A transport failure only toasts and logs; the screen and its inputs stay as they
                // were, so the user can submit again.
                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
                Log.e(TAG, "doRequestRest onFailure:" + e.toString());
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases the handler that initSMS registered, so SMSSDK events stop reaching this
        // destroyed activity.
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked. Null data or missing extras leave the zone and labels as
        // they were.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Bundle bd = data.getExtras();
            if (bd != null) {
                // A result without "countryNumber" yields null, which becomes both the zone and
                // the qu_label text.
                String number = bd.getString("countryNumber");
                countryName = number;
                qu_label.setText(number);
                tv_select_label.setText(bd.getString("countryName"));
            }
        }
    }
}
