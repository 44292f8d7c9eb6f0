/*
 * Shows a splash layout and, after a two-second delay on the main thread, picks the next screen
 * from the stored user and the persisted cookies, then finishes itself. A stored user plus at
 * least one cookie counts as signed in; otherwise the login screen opens. Signed-in users who lack
 * a bound phone after third-party sign-in, or who are flagged as new, get default run settings and
 * the new-user flag before being sent to a profile screen.
 */
package com.alberia.hs.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.SelectEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.login.EditUserInfoAct;
import com.alberia.hs.ui.login.EditUserPhoneAct;
import com.alberia.hs.ui.login.LoginMainAct;
import com.alberia.hs.utils.RunSetUtil;
import com.alberia.hs.utils.UserUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;

import java.util.List;

import okhttp3.Cookie;

public class LaunchAct extends BaseAct {

    private Handler mHandler;
    /**
     * Kept so onStop can cancel the pending launch and onRestart can post it again.
     */
    private Runnable mLaunchRunnable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_launch);

        mHandler = new Handler(getMainLooper());
        mHandler.postDelayed(mLaunchRunnable = new Runnable() {
            @Override
            public void run() {

                // Reads the cookies saved by the persistent cookie jar. An empty list sends the
                // user to LoginMainAct even when a user record exists.
                SharedPrefsCookiePersistor sharedPrefsCookiePersistor = new SharedPrefsCookiePersistor(LaunchAct.this);
                List<Cookie> cookieList = sharedPrefsCookiePersistor.loadAll();

                UserInfoEntity userInfoEntity = UserUtil.getUser();

                Intent intent;
                // Example: a stored user with identifier set and phone empty goes to
                // EditUserPhoneAct. With phone set and isNewUser true, the user goes to
                // EditUserInfoAct; otherwise the user goes to MainAct.
                if(userInfoEntity != null && (cookieList != null && cookieList.size() > 0)){
                    //登录跳转
                    if(!TextUtils.isEmpty(userInfoEntity.identifier) && TextUtils.isEmpty(userInfoEntity.phone)){
                        //三方登录的，未绑定手机号,需要绑定手机号
                        initNewUserBaseSet();
                        // Both new-user branches set this flag and pass isNew=true to their edit
                        // screen.
                        Constants.IS_NEW_USER = true;
                        intent = new Intent(LaunchAct.this, EditUserPhoneAct.class);
                        intent.putExtra("isNew", true);
                    }else  if(UserUtil.isNewUser()){
                        //登录跳转，该更新个人资料
                        initNewUserBaseSet();
                        Constants.IS_NEW_USER = true;
                        intent = new Intent(LaunchAct.this, EditUserInfoAct.class);
                        intent.putExtra("isNew", true);
                    }else {
                        intent = new Intent(LaunchAct.this, MainAct.class);
                    }
                }else {
                    intent = new Intent(LaunchAct.this, LoginMainAct.class);
                }
                startActivity(intent);
                // Finishing removes the splash from the back stack, so pressing Back on the next
                // screen does not return here.
                finish();
            }
        }, 2000);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Posts the same runnable with a fresh two-second delay when the activity comes back from
        // the background.
        mHandler.postDelayed(mLaunchRunnable, 2000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending launch while the activity is stopped, so navigation does not happen
        // off-screen.
        mHandler.removeCallbacks(mLaunchRunnable);
    }

    /**
     * Sets defaults through a new RunSetUtil: run option on, auto-stop off, DataWarm stored as
     * JSON of a SelectEntity built from data_item_2 and "1", map type MAP_TYPE_PING, and both
     * heart-time options on.
     */
    private void initNewUserBaseSet() {
        Gson gson = new Gson();
        RunSetUtil runSetUtil = new RunSetUtil();
        runSetUtil.setRunOpen(true);
        runSetUtil.setRunAutoStop(false);
        SelectEntity selectEntity = new SelectEntity(getString(R.string.data_item_2), "1");
        runSetUtil.setDataWarm(gson.toJson(selectEntity));
        runSetUtil.setMapType(Constants.MAP_TYPE_PING);
        runSetUtil.setHeartTime10(true);
        runSetUtil.setHeartTime5(true);
    }
}
