/*
 * Stores four on/off message settings, each Switch mirrored to its own boolean key through
 * SharedPreferencesUtil. initView binds each switch and attaches a listener that writes every
 * toggle straight to storage, and onCreate then sets each switch from its stored value. There is
 * no separate save step, so the stored value tracks the last switch change.
 */
package com.alberia.hs.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.ui.base.BaseAct;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

public class MsgSetAct extends BaseAct {

    private Switch swYao, swSport, swCe, swOffline;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_msg_set);
        initView();
        // Listeners are attached before these calls, so a stored true fires the listener, which
        // writes the same value back. A stored false leaves the switch unchanged and fires
        // nothing.
        swYao.setChecked(SharedPreferencesUtil.getBooleanValueFromSP(Constants.MSG_YAO_KEY));
        swSport.setChecked(SharedPreferencesUtil.getBooleanValueFromSP(Constants.MSG_SPORT_KEY));
        swCe.setChecked(SharedPreferencesUtil.getBooleanValueFromSP(Constants.MSG_CE_KEY));
        swOffline.setChecked(SharedPreferencesUtil.getBooleanValueFromSP(Constants.MSG_OFFLINE_KEY));
    }

    private void initView() {
        swYao = (Switch)findViewById(R.id.sw_yao);
        // Keys pair one-to-one with switches; swapping a key in any listener would make a switch
        // show one setting and save another.
        swYao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtil.putBooleanValueToSP(Constants.MSG_YAO_KEY, isChecked);
            }
        });
        swSport = (Switch)findViewById(R.id.sw_sport);
        swSport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtil.putBooleanValueToSP(Constants.MSG_SPORT_KEY, isChecked);
            }
        });
        swCe = (Switch)findViewById(R.id.sw_ce);
        swCe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtil.putBooleanValueToSP(Constants.MSG_CE_KEY, isChecked);
            }
        });
        swOffline = (Switch)findViewById(R.id.sw_offline);
        swOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtil.putBooleanValueToSP(Constants.MSG_OFFLINE_KEY, isChecked);
            }
        });
    }
}
