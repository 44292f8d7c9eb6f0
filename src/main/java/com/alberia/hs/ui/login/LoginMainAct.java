/*
 * Entry screen offering WeChat or account login, links to the agreement and privacy pages, and a
 * first-run consent dialog. WeChat login runs as a chain. loginByWX asks the WeChat app for
 * authorization, and the resulting code arrives as a WXEvent through EventBus.
 * doRequestGetWXToken, doRequestGetWXInfo and doRequestLoginHasWX then each call the next step
 * from their success callback, and loginSucc reads the app server's reply. Based on that reply,
 * the user is saved through UserUtil and sent to MainAct, EditUserInfoAct or EditUserPhoneAct.
 */
package com.alberia.hs.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.entity.WXEvent;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.ui.main.WebViewAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class LoginMainAct extends BaseAct {

    private final String TAG = "LoginMainAct";
    /**
     * This holds the consent dialog built in showBleDialog; its buttons dismiss it through this
     * field.
     */
    private Dialog howSearchDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login_main);
        // The activity is registered here and unregistered in onDestroy, so onWXEvent fires only
        // while this activity exists.
        EventBus.getDefault().register(this);

        // The same app id is sent again in the token and user-info requests below.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");

        findViewById(R.id.wx_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByWX();
            }
        });

        findViewById(R.id.account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginMainAct.this, AccountLoginAct.class));
            }
        });

        findViewById(R.id.tv_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginMainAct.this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_xieyi_label));
                // When isFanTi returns true, USER_URL is used, otherwise USER_URL_F; the dialog's
                // clickable span repeats the same choice.
                intent.putExtra("url", CommonUtil.isFanTi(LoginMainAct.this)?HttpConstants.USER_URL:HttpConstants.USER_URL_F);
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_ys).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginMainAct.this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_private_label));
                intent.putExtra("url",CommonUtil.isFanTi(LoginMainAct.this)? HttpConstants.DISCLAIMER_URL:HttpConstants.DISCLAIMER_URL_F);
                startActivity(intent);
            }
        });

        loadDialogUtils = new LoadDialogUtils(this);
        // This is called on every create, but it returns at once after consent has been stored.
        showBleDialog();
    }

    private void loginByWX() {
        // Without the WeChat app installed the auth request cannot be handled, so only a toast is
        // shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.login_wx_error));
            return;
        }
        final SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope requests profile access, which the later user-info call relies
        // on for the nickname and avatar.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_微信登录";
        api.sendReq(req);
    }


    /**
     * MAIN thread mode runs this handler on the UI thread, so the request chain it starts begins
     * there. Events with an empty code are ignored and nothing is requested.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWXEvent(WXEvent wxEvent) {
        if(!TextUtils.isEmpty(wxEvent.code)){
            doRequestGetWXToken(wxEvent.code);
        }
    }

    private void doRequestGetWXToken(String code) {
        Map<String, Object> registerMap = new HashMap<>();
        registerMap.put("appid", "YOUR_WX_APP_ID");
        registerMap.put("secret", "YOUR_WX_APP_SECRET");
        registerMap.put("code", code);
        registerMap.put("grant_type", "authorization_code");
        // This exchanges the one-time code for an access token and openid. If either field is
        // missing, optString gives an empty string, which is still passed to the next step.
        OkHttpManager.getInstance().getByAsyn(HttpConstants.WX_GET_TOKEN, registerMap,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            String access_token = object.optString("access_token");
                            String openid = object.optString("openid");
                            doRequestGetWXInfo(openid, access_token);
                        }catch (Exception e){
                            AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                            LogUtil.e(TAG, "register fail:" + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG, "register fail:" + e.toString());
                    }
                });
    }

    private void doRequestGetWXInfo(String openid, String access_token) {
        Map<String, Object> registerMap = new HashMap<>();
        registerMap.put("appid", "YOUR_WX_APP_ID");
        registerMap.put("openid", openid);
        registerMap.put("access_token", access_token);
        OkHttpManager.getInstance().getByAsyn(HttpConstants.WX_GET_USER, registerMap,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // This openid from the profile reply shadows the parameter, so the
                            // value returned here becomes the login identifier.
                            String openid = object.optString("openid");
                            String nickname = object.optString("nickname");
                            String headimgurl = object.optString("headimgurl");
                            doRequestLoginHasWX(openid, headimgurl, nickname);
                        }catch (Exception e){
                            AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                            LogUtil.e(TAG, "register fail:" + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG, "register fail:" + e.toString());
                    }
                });
    }

    private String openId;
    private String loginName;
    private void doRequestLoginHasWX(String openid, String headimgurl, String nickname) {
        Map<String, Object> params = new HashMap<>();
        // The WeChat openid is sent as the identifier, together with the nickname and avatar URL
        // from the profile reply.
        params.put("idenitty_type", "WeChat");
        params.put("identifier", openid);
        params.put("nickname", nickname);
        params.put("headportrait", headimgurl);
        // Only this last step of the chain shows the loading dialog, and both of its callbacks
        // close it.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().getByAsyn(HttpConstants.WX_REGIST_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                loadDialogUtils.closeDialog();
                // Parsing and routing are handed to loginSucc, which receives the openid as its
                // login account.
                loginSucc(openid, headimgurl, nickname, response);
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    private IWXAPI api;

    /**
     * This routes on ret. The success code means errDesc carries the user record as JSON, 201
     * leads to phone binding with a user built from the WeChat profile, and any other value shows
     * errDesc as a toast. Any exception, such as malformed JSON or a failed Gson parse, ends in
     * the network error toast.
     */
    private void loginSucc( String loginAccount, String headportrait, String nickName, String response) {
        try {
            LogUtil.d(TAG, "register callback" + response);
            JSONObject object = new JSONObject(response);
            String errDesc = object.optString("errDesc");
            // optInt returns 0 when ret is absent, which matches neither code and ends in the
            // errDesc toast.
            int ret = object.optInt("ret");
            if (ret == HttpConstants.serverRequestOK) {

                boolean isNoInfo = false;
                // errDesc is read twice: as an object here for the height check, and as a string
                // below for Gson.
                JSONObject object1 = object.optJSONObject("errDesc");
                if(object1!=null){
                    String height = object1.optString("height");
                    String weight = object1.optString("weight");
                    // The profile counts as missing only when height and weight are both blank or
                    // both the text "null". A height of "170" with an empty weight keeps isNoInfo
                    // false.
                    if((height==null && weight == null) ||
                            (TextUtils.equals(height, "") && TextUtils.equals(weight,"")) ||
                            (TextUtils.equals(height,"null") && TextUtils.equals(weight,"null"))){
                        isNoInfo = true;
                    }
                }

                UserInfoEntity userInfoEntity = new Gson().fromJson(errDesc , new TypeToken<UserInfoEntity>(){}.getType());
                // The openid overwrites identifier and is also the key under which the user is
                // saved.
                userInfoEntity.identifier = loginAccount;
                UserUtil.saveUser(userInfoEntity, loginAccount);

                Intent intent;
                // Users without height and weight go to the profile editor flagged as new;
                // everyone else goes straight to MainAct.
                if(isNoInfo){
                    Constants.IS_NEW_USER= true;
                    intent = new Intent(LoginMainAct.this, EditUserInfoAct.class);
                    intent.putExtra("isNew","Y");
                } else{
                    intent = new Intent(LoginMainAct.this, MainAct.class);
                }
                startActivity(intent);
                finish();
            }else if(ret == 201){
                // This saved user holds only the openid, nickname and avatar from WeChat, since no
                // user record is parsed from the reply.
                UserInfoEntity user = new UserInfoEntity();
                user.identifier = loginAccount;
                user.nickname = nickName;
                user.headportrait = headportrait;
                UserUtil.saveUser(user, loginAccount);

                Constants.IS_NEW_USER= true;
                Intent intent = new Intent(LoginMainAct.this, EditUserPhoneAct.class);
                startActivity(intent);
                finish();
            }else{
                AppToastUtil.showShortToast(LoginMainAct.this, errDesc);
            }
        } catch (Exception e) {
            AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
            LogUtil.e(TAG, "register fail:" + e.toString());
            e.printStackTrace();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This matches the register call in onCreate, so the bus no longer delivers events to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }
    //用户协议
    private void showBleDialog() {
        // Any non-empty stored value means consent was given and the dialog is skipped; only the
        // confirm button writes this value.
        String isShow = SharedPreferencesUtil.getStringValueFromSP(Constants.LOGIN_TIPS_DIALOG);
        if(!TextUtils.isEmpty(isShow)) return;
        howSearchDialog = new Dialog(this, R.style.Dialog);
        int connectTips = R.layout.v_tips_dialog;
        View inflate = LayoutInflater.from(this).inflate(connectTips, null);
        inflate.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                howSearchDialog.dismiss();
                // Declining closes the login screen as well as the dialog.
                finish();
            }
        });
        inflate.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtil.putStringValueFromSP(Constants.LOGIN_TIPS_DIALOG,"true");
                howSearchDialog.dismiss();
            }
        });
        TextView tv_content = (TextView) inflate.findViewById(R.id.tv_content);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        //优先设置内容，然后将部分字段替换颜色
        String str = getString(R.string.tips_dialog_8);
        // Both phrases are located inside the full text, and each clickable span then covers 4
        // characters from its start. For example, a match at index 10 gives a span from 10 to 14.
        int indexOfFirst = str.indexOf(getString(R.string.tips_dialog_9));
        int indexOfLast = str.indexOf(getString(R.string.tips_dialog_10));
        int indexOfLastEnd = indexOfLast +4;

        builder.append(getString(R.string.tips_dialog_8));
        ClickableSpan clickableSpanc = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginMainAct.this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_xieyi_label));
                intent.putExtra("url", CommonUtil.isFanTi(LoginMainAct.this)?HttpConstants.USER_URL:HttpConstants.USER_URL_F);
                startActivity(intent);
            }
        };
        ClickableSpan clickableSpanc1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                Intent intent = new Intent(LoginMainAct.this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.me_private_label));
                intent.putExtra("url",CommonUtil.isFanTi(LoginMainAct.this)? HttpConstants.DISCLAIMER_URL:HttpConstants.DISCLAIMER_URL_F);
                startActivity(intent);


            }
        };

        // These spans receive clicks only because LinkMovementMethod is set on the view below.
        builder.setSpan(clickableSpanc,indexOfFirst,indexOfFirst+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(clickableSpanc1,indexOfLast,indexOfLastEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_content.setText(builder);

        // A single color span runs from the start of the first phrase to the end of the second, so
        // any text between them is colored too. The text is set again afterwards so the view shows
        // the color.
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_theme_color)), indexOfFirst, indexOfLastEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        tv_content.setText(builder);

        howSearchDialog.setContentView(inflate);
        howSearchDialog.setCancelable(true);
        // Cancelling by back or by an outside tap dismisses the dialog without storing consent, so
        // it appears again on the next launch.
        howSearchDialog.setCanceledOnTouchOutside(true);
        howSearchDialog.show();
        WindowManager.LayoutParams wl = howSearchDialog.getWindow().getAttributes();
        // The width is the screen width minus 100dp: if the screen is 1080 wide and dip2px gives
        // 300, the dialog is 780 wide.
        wl.width = CommonUtil.getScreenWidth(this) - CommonUtil.dip2px(this, 100);
        howSearchDialog.getWindow().setAttributes(wl);
    }
 }
