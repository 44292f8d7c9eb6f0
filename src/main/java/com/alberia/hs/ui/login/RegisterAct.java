/*
 * Runs a phone-number sign-up screen. The user enters a number, asks for an SMS code, types a
 * password and the code, then submits. Tapping the code button first queries the server through
 * OkHttpManager. Only when the server answers ret 200 does it ask SMSSDK to send a code and start
 * the button countdown. SMSSDK results reach an EventHandler that is registered in onCreate,
 * unregistered in onDestroy, and turned into toasts on the main thread. The zone in countryName
 * starts as "86", can be replaced by the country picker's result, and feeds both the SMS request
 * and the registration post.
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
import com.alberia.hs.utils.LoadDialogUtils;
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
 * One onClick switch handles the clear, eye, code and register taps; the country row uses its own
 * anonymous listener instead.
 */
public class RegisterAct extends BaseAct implements View.OnClickListener {

    private final String TAG = RegisterAct.class.getSimpleName();
    private ImageView ivQuxiao;
    private EditText etPhone;
    private EditText etVerify;
    private TextView tvVerify;
    private EditText etPwd;
    private ImageView ivEye;
    /**
     * switchPwd reads this to choose its branch and then flips it, so it holds the state the next
     * tap switches away from; it starts false.
     */
    private boolean isShowPwd = false;
    private EventHandler eventHandler;
    /**
     * This is the zone passed to SMSSDK.getVerificationCode and sent as "zone" on registration. It
     * starts as "86" until a picker result stores the "countryNumber" extra here.
     */
    private String countryName = "86";
    /**
     * After a pick this shows the selected number.
     */
    private TextView qu_label;
    /**
     * Before any pick this shows the countryName zone value itself; after a pick it shows the
     * picked country's name.
     */
    private TextView tv_select_label;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_register);
        // Views are bound before the SMS handler exists, and loadDialogUtils is created before any
        // click can reach doRequestRegister, which starts the dialog.
        initView();
        initSMS();
        loadDialogUtils = new LoadDialogUtils(this);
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
                // The field is re-read and trimmed, so whitespace-only input hides the clear
                // button just as empty input does.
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
                intent.setClass(RegisterAct.this, CountryActivity.class);
                // Request code 12 is not checked in onActivityResult, so any RESULT_OK result that
                // carries extras is treated as a country pick.
                startActivityForResult(intent, 12);

            }
        });
        qu_label = (TextView) findViewById(R.id.qu_label);
        tv_select_label = (TextView) findViewById(R.id.tv_select_label);
        tv_select_label.setText(countryName);
    }

    //切换是否显示密码的显示状态
    private void switchPwd() {
        // When the flag is true the text becomes visible with the closed-eye icon; when false it
        // is masked with the open-eye icon. The flag is inverted only after the branch runs.
        if (isShowPwd) {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_biyan));
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // The cursor is put back at the end of the text once the transformation has been
            // swapped.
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
                // This value is not trimmed, so "  " passes this empty check and is sent to the
                // server. register() would reject the same input after trimming.
                String tel = etPhone.getText().toString();
                if (TextUtils.isEmpty(tel)) {
                    AppToastUtil.showShortToast(this, getString(R.string.login_phone_hint));
                    return;
                }
                // This is the only path that leads to SMSSDK sending a code: the server check runs
                // first and the code request happens in its callback.
                doRequestIsExit(tel);
                break;
            case R.id.tv_register:
                // The keyboard is hidden before validation, so any toast shown by register() is
                // not covered by it.
                CommonUtil.hideSoftKeyboard(this);
                register();
                break;
        }
    }

    /**
     * All three inputs are trimmed, then checked in this order: phone empty, password empty,
     * password length, code empty. The first failure shows its toast and returns without sending
     * anything.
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
        // Bounds are inclusive on the trimmed text: "abc12" (5) fails, "abcdef" (6) passes, and 21
        // characters fail. "  abc12  " trims to 5 and fails.
        if (length < 6 || length > 20) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_length));
            return;
        }
        //验证码检查
        if (TextUtils.isEmpty(code)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_code_null));
            return;
        }

        //执行注册
        doRequestRegister(phone, pwd, code);
    }

    //注册短信事件回调
    private void initSMS() {
        // SMSSDK calls afterEvent with the event id, the result and a payload. They are packed
        // into arg1, arg2 and obj of a Message so the handling below can read them back.
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, final int result, final Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                // A new Handler on the main looper is built for every event, so the toast code
                // always runs on the main thread, whatever thread called afterEvent.
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        // On RESULT_COMPLETE the payload is cast to boolean. True shows
                        // verify_tips1. False shows verify_tips2 only for event 3 or 2; any other
                        // event shows nothing.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            if ((boolean) data) {
                                //验证成功
                                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips1));
                            } else {
                                if (event == 3) {
                                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips2));
                                } else if (event == 2) {
                                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips2));
                                }
                            }
                        } else {
                            // For any other result, the payload's toString() is parsed as JSON. A
                            // non-empty "detail" string is shown as is; otherwise, or if parsing
                            // throws, verify_tips3 is shown.
                            Log.w(TAG, "短信验证码调用结果：" + data.toString());
                            try {
                                JSONObject object = new JSONObject(data.toString());
                                String detail = object.optString("detail");
                                if (!TextUtils.isEmpty(detail)) {
                                    AppToastUtil.showShortToast(RegisterAct.this, detail);
                                } else {
                                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips3));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips3));
                            }

                        }
                        // Returning false lets the Handler's own handleMessage run as well, which
                        // does nothing for a plain Handler.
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
                    LogUtil.w(TAG, jsonStr);
                    JSONObject object = new JSONObject(jsonStr);
                    int ret = object.optInt("ret");
                    String errDesc = object.optString("errDesc");
                    // Only ret 200 goes on to request a code. Any other ret shows the server's
                    // errDesc. A parse failure shows network_error and starts no countdown.
                    if (ret == 200) {
                        //获取验证码
                        Log.w(TAG, "countryName:" + countryName + ";tel:" + tel);
                        // countryName is read when the response arrives, so a country picked while
                        // the check was in flight is the one used.
                        SMSSDK.getVerificationCode(Constants.VERIFY_CODE, countryName, tel);
                        etVerify.requestFocus();
                        // SmsTimeUtils.check(false) is always called right before the countdown
                        // starts on tvVerify.
                        SmsTimeUtils.check(false);
                        SmsTimeUtils.startCountdown(tvVerify);
                    } else {
                        AppToastUtil.showShortToast(RegisterAct.this, errDesc);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                }
            }
            @Override
            public void onFailure(IOException e) {
                // This closes the shared loading dialog before showing the network_error toast.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
            }
        });
    }

    // 提交注册
    private void doRequestRegister(final String phone, String pwd, String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("userpwd", pwd);
        params.put("code", code);
        params.put("zone", countryName);
        params.put("mobtype", "2");
        // The dialog starts before the post, and both callbacks close it.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.PHONE_REGIST_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String jsonStr) {
                try {
                    // The dialog is closed first inside the try, so it is cleared even when
                    // parsing the body throws.
                    loadDialogUtils.closeDialog();
                    Log.d(TAG, "doRequestRegister:" + jsonStr);
                    JSONObject object = new JSONObject(jsonStr);
                    int ret = object.optInt("ret");
                    String errDesc = object.optString("errDesc");
                    // errDesc is shown for every parsed response, success included; only ret equal
                    // to serverRequestOK finishes the activity.
                    AppToastUtil.showShortToast(RegisterAct.this, errDesc);
                    //注册成功
                    if (ret == HttpConstants.serverRequestOK) {
                        RegisterAct.this.finish();
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                    Log.e(TAG, "doRequestRegister fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                Log.e(TAG, "doRequestRegister onFailure:" + e.toString());
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked. A RESULT_OK with null data or no extras leaves the zone and
        // labels unchanged.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Bundle bd = data.getExtras();
            if (bd != null) {
                // Bundle.getString returns null for a missing key, so a result without
                // "countryNumber" stores null as the zone.
                countryName = bd.getString("countryNumber");
                qu_label.setText(countryName);
                tv_select_label.setText(bd.getString("countryName"));
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This removes the handler that initSMS registered, so SMSSDK events stop reaching this
        // screen after destruction.
        SMSSDK.unregisterEventHandler(eventHandler);
    }
}
