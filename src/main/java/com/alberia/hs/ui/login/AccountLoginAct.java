/*
 * Logs a user in with a phone number and password. Tapping login hides the keyboard and checks the
 * fields in login; doRequestLogin then sends both values asynchronously behind a loading dialog.
 * On success the user record in errDesc is saved with the typed phone number. The app then opens
 * the profile editor when height and weight are both blank, or the main screen otherwise, and
 * closes this screen either way. The register and forgot-password links open their screens and
 * clear both fields. The area row opens a country picker whose result updates the two area labels.
 */
package com.alberia.hs.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.alberia.hs.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Description：账号登录
 * @ClassName AccountLoginAct
 */
public class AccountLoginAct extends BaseAct implements View.OnClickListener {

    private final String TAG = AccountLoginAct.class.getSimpleName();

    private ImageView ivQuxiao,ivEye;
    private EditText etPhone,etPwd;
    private TextView qu_label,tv_select_label;
    //是否显示密码
    private boolean isShowPwd = false;
    /**
     * Shown in tv_select_label until the picker returns, then replaced by the picker's
     * countryName; it is not sent with the login request.
     */
    private String countryName = "86";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_account_login);
        initView();
    }

    /**
     * 初始化
     */
    private void initView() {
        // loadDialogUtils and topbarView are not declared in this class and are assigned here.
        // doRequestLogin relies on the dialog already existing.
        loadDialogUtils = new LoadDialogUtils(this);

        topbarView = findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.login_register_label), this);
        ivQuxiao = findViewById(R.id.iv_quxiao);
        ivQuxiao.setOnClickListener(this);
        etPhone = findViewById(R.id.et_phone);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the trimmed length, so a field of only spaces keeps the clear icon hidden.
                int length = etPhone.getText().toString().trim().length();
                ivQuxiao.setVisibility(length > 0? View.VISIBLE:View.GONE);
            }
        });
        etPwd = findViewById(R.id.et_pwd);
        ivEye = findViewById(R.id.iv_yan);
        ivEye.setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        findViewById(R.id.tv_login).setOnClickListener(this);

        findViewById(R.id.qu_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountLoginAct.this, CountryActivity.class);
                startActivityForResult(intent, 12);
            }
        });
        qu_label = findViewById(R.id.qu_label);
        tv_select_label = findViewById(R.id.tv_select_label);
        tv_select_label.setText(countryName);

    }



    /**
     * 切换显示密码
     */
    private void switchPwd(){
        // The branch follows the flag before it flips: true shows plain text and false masks.
        // Starting from false, the first tap applies masking and the second reveals the text.
        if(isShowPwd){
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_biyan));
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Puts the caret back at the end of the text after the transformation changes.
            etPwd.setSelection(etPwd.getText().toString().length());
        }else{
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_yan));
            etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPwd.setSelection(etPwd.getText().toString().length());
        }
        isShowPwd = !isShowPwd;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_yan:
                switchPwd();
                break;
            case R.id.right_layer://注册
                startActivity(new Intent(this,RegisterAct.class));
                // Both fields are cleared and the keyboard hidden when leaving for another screen,
                // so coming back shows an empty form; the forgot-password case does the same.
                etPhone.setText("");
                etPwd.setText("");
                CommonUtil.hideSoftKeyboard(this);
                break;
            case R.id.iv_quxiao://取消
                etPhone.setText("");
                break;
            case R.id.tv_forget://忘记密码
                startActivity(new Intent(this,ResetPwdAct.class));
                etPhone.setText("");
                etPwd.setText("");
                CommonUtil.hideSoftKeyboard(this);
                break;
            case R.id.tv_login://登录
                CommonUtil.hideSoftKeyboard(this);
                login();
                break;
            default:

                break;
        }
    }

    /**
     * 登录
     */
    private void login() {
        // Stored in the field because the response callback passes it to UserUtil.saveUser.
        loginName = etPhone.getText().toString().trim();
        String password = etPwd.getText().toString().trim();

        if (TextUtils.isEmpty(loginName)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_null));
            return;
        }
        // Checked after trimming, 6 to 20 characters inclusive: "12345" fails, "123456" passes,
        // and so does a 20-character password, but not a 21-character one.
        if (password.length() < 6 || password.length() > 20) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_length));
            return;
        }

        doRequestLogin(loginName, password);
    }

    /**
     * Holds the trimmed phone of the latest login attempt for the success callback.
     */
    private String loginName;

    /**
     * 请求登录接口
     */
    private void doRequestLogin(String loginName, String loginPwd){
        Map<String, Object> map = new HashMap<>();
        map.put("phone", loginName);
        map.put("userpwd", loginPwd);
        // The dialog is closed at the start of onSuccess and in onFailure, so every response path
        // dismisses it.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().getByAsyn(HttpConstants.PHONE_LOGIN_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    loadDialogUtils.closeDialog();
                    JSONObject json = new JSONObject(response);
                    // errDesc is read here as text, used either as the error toast or as the user
                    // JSON for Gson, and below as an object.
                    String errDesc = json.optString("errDesc");
                    int ret = json.optInt("ret");
                    LogUtil.d(TAG, "doRequestLogin ret:"+ret);
                    if(ret == HttpConstants.serverRequestOK){
                        CommonUtil.hideSoftKeyboard(AccountLoginAct.this);

                        boolean isNewUser = false;
                        JSONObject jsonData = json.optJSONObject("errDesc");
                        if(null != jsonData){
                            // optString gives "" for a missing key and "null" for a JSON null. A
                            // user counts as new only when height and weight are both missing or
                            // both null. A missing height with a null weight does not count, and
                            // neither does any present value.
                            String height = jsonData.optString("height");
                            String weight = jsonData.optString("weight");
                            if((height == null && weight == null) || (TextUtils.equals(height, "") && TextUtils.equals(weight, "")) || (TextUtils.equals(height, "null") && TextUtils.equals(weight, "null"))){
                                isNewUser = true;
                                // This global flag is only set, never cleared, in this class.
                                Constants.IS_NEW_USER = true;
                            }
                        }
                        Gson gson = new Gson();
                        UserInfoEntity userInfoEntity = gson.fromJson(errDesc, new TypeToken<UserInfoEntity>() {
                        }.getType());
                        // Stored with the phone typed on this screen rather than one taken from
                        // the response.
                        UserUtil.saveUser(userInfoEntity, AccountLoginAct.this.loginName);

                        Intent intent;
                        if(isNewUser){
                            //新用户
                            intent = new Intent(AccountLoginAct.this, EditUserInfoAct.class);
                            // The editor receives isNew = "Y" to mark a first-time profile.
                            intent.putExtra("isNew", "Y");
                        }else{
                            //老用户
                            intent = new Intent(AccountLoginAct.this, MainAct.class);
                        }
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, whichever screen
                        // comes next.
                        finish();
                    }else{
                        // On a non-OK ret, errDesc holds the server's message, which is shown as
                        // is.
                        AppToastUtil.showShortToast(AccountLoginAct.this, errDesc);
                    }
                }catch (Exception e){
                    // Parse or save failures get the same network-error toast as a transport
                    // failure.
                    AppToastUtil.showShortToast(AccountLoginAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestLogin fail:"+e.toString());
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(AccountLoginAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestLogin onFailure:"+e.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result with extras is applied, whatever the request code; the country picker is
        // the only activity this screen starts for a result.
        if (resultCode == RESULT_OK && null != data) {
            Bundle bundle = data.getExtras();
            if (null != bundle) {
                // bundle.getString returns null for a key the picker did not set, and that null
                // then reaches both labels.
                countryName = bundle.getString("countryName");
                String countryNumber = bundle.getString("countryNumber");
                qu_label.setText(countryNumber);
                tv_select_label.setText(countryName);
            }
        }
    }
}
