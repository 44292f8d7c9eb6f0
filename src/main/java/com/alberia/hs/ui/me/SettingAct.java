/*
 * Settings screen that opens feedback, about and a help popup, and logs the user out after a
 * confirmation dialog. On creation it makes sure a unit preference exists, defaulting to "1"; a
 * result for request code 112 replaces that stored value. Logout clears the user session, drops an
 * active BLE connection, wipes the persisted cookies and restarts at the login screen in a fresh
 * task.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.SelectEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.login.LoginMainAct;
import com.alberia.hs.ui.login.SelectAct;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.CommonItemView;
import com.alberia.hs.view.HelpPopWindow;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

public class SettingAct extends BaseAct implements View.OnClickListener
{

    /**
     * Help popup; a new instance is created on every tap of the help row.
     */
    private HelpPopWindow menuWindow;
    /**
     * Root view that the help popup is anchored to.
     */
    private View mainLayer;
    private String userUnit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting);
        initView();
        userUnit = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_UNIT_KEY);
        // isEmpty covers both a null and an empty stored value. The "1" default is written back so
        // later reads of USER_UNIT_KEY find it.
        if (TextUtils.isEmpty(userUnit))
        {
            userUnit = "1";
            SharedPreferencesUtil.putStringValueFromSP(Constants.USER_UNIT_KEY, userUnit);
        }

    }

    private void initView()
    {
        mainLayer = findViewById(R.id.main_layer);

        findViewById(R.id.feedback_layer).setOnClickListener(this);

        findViewById(R.id.help_layer).setOnClickListener(this);

        findViewById(R.id.about_layer).setOnClickListener(this);

        CommonItemView logoutLayer = (CommonItemView) findViewById(R.id.logout_layer);
        // Takes a color resource id and draws the logout row's label in the theme color.
        logoutLayer.setLeftTextColor(R.color.main_theme_color);
        logoutLayer.setOnClickListener(this);
    }

    /**
     * Opens the selection screen for a result. requestCode is sent both as the request code and as
     * the "type" extra, and the answer comes back to onActivityResult under the same code, which
     * case 112 handles.
     */
    private void gotoSelectAct(int requestCode, String title, String selected)
    {
        Intent intent2Select = new Intent(SettingAct.this, SelectAct.class);
        intent2Select.putExtra("title", title);
        intent2Select.putExtra("select", selected);
        intent2Select.putExtra("type", requestCode);
        startActivityForResult(intent2Select, requestCode);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.feedback_layer:
                startActivity(new Intent(this, SendFeedBackAct.class));
                break;
            case R.id.about_layer:
                startActivity(new Intent(this, AboutAct.class));
                break;
            case R.id.logout_layer:
                DialogHelper.showHintDialog3(this, getString(R.string.setting_logout), getString(R.string.logout_tips),
                        getString(R.string.cancel_label), getString(R.string.confirm_label),
                        new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                UserUtil.loginOut();
                                // Disconnects only when a device is connected and its MAC is
                                // known, because bleDisconnected is addressed by that MAC.
                                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC))
                                {
                                    BleMainProxy.getInstance().bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
                                }
                                // Clears the cookies stored by PersistentCookieJar in shared
                                // preferences, so requests after logout carry none of the old
                                // session's cookies.
                                SharedPrefsCookiePersistor cookie = new SharedPrefsCookiePersistor(SettingAct.this);
                                cookie.clear();
                                Intent intent = new Intent(SettingAct.this, LoginMainAct.class);
                                // NEW_TASK with CLEAR_TASK removes every activity in the current
                                // task, so pressing back on the login screen cannot return to
                                // screens of the signed-out user.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();

                            }
                        }, null, R.color.main_theme_color);
                break;
            case R.id.help_layer:
                menuWindow = new HelpPopWindow(this);
                //显示窗口
                menuWindow.showAtLocation(mainLayer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 0 is RESULT_CANCELED: a cancelled pick returns here without handling and without calling
        // super.
        if (0 == resultCode)
        {
            return;
        }
        switch (requestCode)
        {
            // unit selection result
            case 112:
                if (data != null && data.hasExtra("entity"))
                {
                    SelectEntity entity = data.getParcelableExtra("entity");
                    if (entity != null)
                    {
                        // Stores the chosen entity's value as the new unit. Only the preference
                        // changes; the userUnit field keeps the value read in onCreate.
                        SharedPreferencesUtil.putStringValueFromSP(Constants.USER_UNIT_KEY, entity.value);
                    }
                }
                break;
        }
        // super runs after the result has been handled, and only for results that were not
        // cancelled.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
