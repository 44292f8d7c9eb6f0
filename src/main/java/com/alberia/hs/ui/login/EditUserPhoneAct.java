/*
 * Binds a phone number to the stored user by SMS verification code. The user types a phone number
 * and asks SMSSDK for a code in the current zone (default "86"); a country picker started for
 * result can change that zone. SDK event results arrive in eventHandler, which reposts them to the
 * main looper for toasts; it is registered in onCreate and unregistered in onDestroy. On submit,
 * the trimmed phone and code are posted together with the stored user's identity fields. Ret 200
 * saves the phone and goes to EditUserInfoAct for a new user or MainAct otherwise, while ret 201
 * saves the phone and goes to EditUserPwdAct.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.login.country.CountryActivity;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.SmsTimeUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 编辑，绑定用户手机
 */
public class EditUserPhoneAct extends BaseAct implements View.OnClickListener {

    /**
     * The tag is taken from RegisterAct, so this screen's logs appear under that class name.
     */
    private final String TAG = RegisterAct.class.getSimpleName();
    private ImageView ivQuxiao;
    private TextView tvVerify;
    private EditText etPhone, etVerify;
    private TextView qu_label;
    private TextView tv_select_label;
    /**
     * Despite the name, this holds the dialing zone code. It is sent as the zone in both the SMS
     * request and the binding request.
     */
    private String countryName = "86";
    /**
     * Kept as a field so onDestroy unregisters the same instance that initSMS registered.
     */
    private EventHandler eventHandler;
    /**
     * Loaded once in onCreate from UserUtil. When it is null, the binding parameters fall back to
     * empty strings.
     */
    private UserInfoEntity user;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_phone);
        initView();
        initSMS();
        user = UserUtil.getUser();
        loadDialogUtils = new LoadDialogUtils(EditUserPhoneAct.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops SDK callbacks from reaching this activity after it is destroyed.
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.isShowBack(false);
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
                // Visibility follows the trimmed text, so input made only of spaces keeps the
                // clear icon hidden.
                String str = etPhone.getText().toString().trim();
                int strLength = str.length();
                ivQuxiao.setVisibility(strLength > 0 ? View.VISIBLE : View.GONE);
            }
        });
        etVerify = (EditText) findViewById(R.id.et_verify);
        tvVerify = (TextView) findViewById(R.id.tv_verify);
        tvVerify.setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.qu_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EditUserPhoneAct.this, CountryActivity.class);
                // Request code 12; onActivityResult does not check it and reacts to any RESULT_OK
                // reply.
                startActivityForResult(intent, 12);
            }
        });
        qu_label = (TextView) findViewById(R.id.qu_label);
        tv_select_label = (TextView) findViewById(R.id.tv_select_label);
        // The label starts out showing the zone code itself until the picker returns a country
        // name.
        tv_select_label.setText(countryName);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_verify:
                // The phone is sent as typed, without the trim that register() applies.
                String p = etPhone.getText().toString();
                SMSSDK.getVerificationCode(Constants.VERIFY_CODE, countryName, p);
                etVerify.requestFocus();
                SmsTimeUtils.check(false);
                // The countdown on tvVerify starts right after the request, before the SDK reports
                // success or failure.
                SmsTimeUtils.startCountdown(tvVerify);
                break;
            case R.id.iv_quxiao:
                etPhone.setText("");
                break;
            case R.id.tv_register:
                CommonUtil.hideSoftKeyboard(this);
                register();
                break;
        }
    }


    private void initSMS() {
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // The SDK's event, result and data are packed into a Message. A new main-looper
                // Handler is created for each event, so the toast code below runs on the main
                // thread.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        // On RESULT_COMPLETE, data is read as a Boolean: true shows verify_tips1,
                        // and false shows verify_tips2 for both the submit and get-code events.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            if (((Boolean) data)) {
                                AppToastUtil.showShortToast(EditUserPhoneAct.this, getString(R.string.verify_tips1));
                            } else {
                                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                                    AppToastUtil.showShortToast(EditUserPhoneAct.this, getString(R.string.verify_tips2));
                                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                                    AppToastUtil.showShortToast(EditUserPhoneAct.this, getString(R.string.verify_tips2));
                                }
                            }
                        } else {
                            // On error, data's string form is parsed as JSON. Its "detail" text is
                            // shown when present; otherwise, or when parsing fails, verify_tips3
                            // is shown.
                            try {
                                JSONObject jsonObject = new JSONObject(data.toString());
                                String info = jsonObject.optString("detail");
                                if (!TextUtils.isEmpty(info)) {
                                    AppToastUtil.showShortToast(EditUserPhoneAct.this, info);
                                } else {
                                    AppToastUtil.showShortToast(EditUserPhoneAct.this, getString(R.string.verify_tips3));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppToastUtil.showShortToast(EditUserPhoneAct.this, getString(R.string.verify_tips3));
                            }
                        }
                        // Returning false lets the Handler's own handleMessage run as well, which
                        // does nothing for a plain Handler.
                        return false;
                    }
                });
                handler.sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
    }

    /**
     * 注册
     */
    private void register() {
        // The empty-phone check comes first, so at most one validation toast appears and no
        // request is sent until both fields are non-empty.
        String telephone = etPhone.getText().toString().trim();
        String verify = etVerify.getText().toString().trim();
        if (TextUtils.isEmpty(telephone)) {
            AppToastUtil.showShortToast(EditUserPhoneAct.this, getString(R.string.login_phone_null));
        } else if (TextUtils.isEmpty(verify)) {
            AppToastUtil.showShortToast(EditUserPhoneAct.this, getString(R.string.login_code_null));
        } else {
            doRequestBingding(telephone, verify);
        }
    }

    /**
     * 绑定手机号
     */
    private void doRequestBingding(final String tel, String verify) {
        Map<String, Object> params = new HashMap<>();
        // "idenitty_type" and "mobtype" are sent with fixed values on every binding. The identity
        // fields come from the stored user.
        params.put("idenitty_type", "WeChat");
        params.put("identifier", user == null ? "" : user.identifier);
        params.put("nickname", user == null ? "" : user.nickname);
        params.put("headportrait", user == null ? "" : user.headportrait);
        params.put("zone", countryName);
        params.put("phone", tel);
        params.put("code", verify);
        params.put("mobtype", "2");
        // The dialog is closed in both callbacks, including before the body is parsed.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.USER_BINGDING_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String body) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, body);
                    JSONObject jsonObject = new JSONObject(body);
                    int serverRet = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    // Ret 200 and ret 201 both store the phone locally first. 200 then branches on
                    // UserUtil.isNewUser, 201 opens the password screen, and any other ret shows
                    // errDesc and stays.
                    if (serverRet == 200) {
                        user.phone = tel;
                        UserUtil.saveUser(user);
                        Intent intent;
                        if (UserUtil.isNewUser()) {
                            intent = new Intent(EditUserPhoneAct.this, EditUserInfoAct.class);
                            // "isNew" is passed as the string "Y" rather than a boolean.
                            intent.putExtra("isNew", "Y");
                            startActivity(intent);
                            finish();
                        } else {
                            intent = new Intent(EditUserPhoneAct.this, MainAct.class);
                            startActivity(intent);
                            finish();
                        }
                    } else if (serverRet == 201) {
                        user.phone = tel;
                        UserUtil.saveUser(user);
                        Intent intent = new Intent(EditUserPhoneAct.this, EditUserPwdAct.class);
                        startActivity(intent);
                        finish();
                    } else {
                        AppToastUtil.showShortToast(EditUserPhoneAct.this, errDesc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(EditUserPhoneAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(EditUserPhoneAct.this, getString(R.string.network_error));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a reply without extras, leaves the previous zone and labels
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The "countryNumber" value becomes the zone that is sent and labels qu_label;
                    // "countryName" is shown in tv_select_label.
                    String countryNumber = bundle.getString("countryNumber");
                    countryName = countryNumber;
                    qu_label.setText(countryNumber);
                    tv_select_label.setText(bundle.getString("countryName"));
                }
            }
        }
    }
}
