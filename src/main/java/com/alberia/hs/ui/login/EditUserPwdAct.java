/*
 * Lets a newly signed-in user set a login password, or skip that step, before moving on to the
 * profile editor. Both the skip action in the top bar and a successful PUT set
 * Constants.IS_NEW_USER, open EditUserInfoAct with isNew "Y" and finish this screen, so either
 * path ends in the same place. The password is sent with the phone number of the user held by
 * UserUtil. The eye icon toggles whether the field shows plain text.
 */
package com.alberia.hs.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class EditUserPwdAct extends BaseAct {

    private final String TAG = "EditUserPwdAct";

    private ImageView ivEye;
    private EditText etPwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_pwd);

        topbarView = (TopbarView) findViewById(R.id.topbar);
        // The back button is hidden, so the user leaves this screen only by skipping or by a
        // successful submit.
        topbarView.isShowBack(false);
        topbarView.setRightTitle(getString(R.string.jump), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping follows the same route as a successful submit, but no password is sent.
                Constants.IS_NEW_USER= true;
                Intent intent = new Intent(EditUserPwdAct.this, EditUserInfoAct.class);
                intent.putExtra("isNew","Y");
                startActivity(intent);
                finish();
            }
        });

        etPwd = (EditText) findViewById(R.id.et_pwd);
        ivEye = (ImageView) findViewById(R.id.iv_yan);
        ivEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPwd();
            }
        });

        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRequestBinding();
            }
        });

        // This is created at the end of onCreate; the request callbacks call closeDialog on it.
        loadDialogUtils = new LoadDialogUtils(this);
    }

    /**
     * This flag is flipped at the end of every switchPwd call, so it decides which branch runs on
     * the next tap. The first tap takes the masking branch.
     */
    private boolean isShowPwd = false;
    private void switchPwd() {
        if(isShowPwd){
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_biyan));
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Changing the transformation moves the cursor, so it is put back at the end of the
            // text.
            etPwd.setSelection(etPwd.getText().toString().length());
        }else {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_yan));
            etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPwd.setSelection(etPwd.getText().toString().length());
        }
        isShowPwd=!isShowPwd;
    }

    private void doRequestBinding() {
        // The value is trimmed, so input made only of spaces counts as empty and is rejected by
        // the next check.
        String pwd = etPwd.getText().toString().trim();

        if(TextUtils.isEmpty(pwd)){
            AppToastUtil.showShortToast(EditUserPwdAct.this, getString(R.string.login_pwd_null));
            return;
        }

        // Only 6 to 20 characters pass after trimming: "abc12" (5) is rejected and "abc123" (6)
        // passes.
        if(pwd.length()<6 || pwd.length()>20){
            AppToastUtil.showShortToast(EditUserPwdAct.this, getString(R.string.login_pwd_length));
            return;
        }

        UserInfoEntity userInfoEntity = UserUtil.getUser();

        Map<String, Object> registerMap = new HashMap<>();
        // If no user is stored, the phone is sent as an empty string instead of the request
        // stopping here.
        registerMap.put("phone", userInfoEntity == null? "" : userInfoEntity.phone);
        registerMap.put("userpwd", pwd);
        OkHttpManager.getInstance().putByAsyn(HttpConstants.BINGDING_PWD_URL, registerMap,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            LogUtil.d(TAG, response);
                            loadDialogUtils.closeDialog();

                            JSONObject object = new JSONObject(response);
                            // optInt returns 0 when ret is missing, which leads to the error toast
                            // branch.
                            int ret = object.optInt("ret");
                            String errDesc = object.optString("errDesc");

                            if(ret == 200){
                                Constants.IS_NEW_USER= true;
                                Intent intent = new Intent(EditUserPwdAct.this, EditUserInfoAct.class);
                                intent.putExtra("isNew","Y");
                                startActivity(intent);
                                finish();
                            } else{
                                // On failure errDesc holds the server's message; if it is absent,
                                // optString yields an empty string.
                                AppToastUtil.showShortToast(EditUserPwdAct.this, errDesc);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            // This runs when the body is not valid JSON or when navigation throws.
                            AppToastUtil.showShortToast(EditUserPwdAct.this, getString(R.string.network_error));
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        // After a network failure the user stays on this screen and can retry.
                        loadDialogUtils.closeDialog();
                        LogUtil.i(TAG, "onError:" + e);
                        AppToastUtil.showShortToast(EditUserPwdAct.this, getString(R.string.network_error));
                    }
                });
    }

}
