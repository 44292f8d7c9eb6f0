/*
 * Screen that shows and edits the sport base heart rate, kept in shared preferences under
 * Constants.SPORT_BASE_HEART. On creation it loads the stored value, or works out a default from
 * the user's age and saves it. The reset button recomputes that default. The custom button opens a
 * bottom picker around the current value. Every change updates baseHrvTv and writes the
 * preference, and baseHrv holds the value the picker centres on.
 */
package com.alberia.hs.ui.sport;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.BottomSelectDialog;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.util.ArrayList;

/**
 * 设置基础心率
 */
public class BaseHRAct extends BaseAct implements View.OnClickListener {
    private final String TAG = "BaseHRAct";
    private TextView baseHrvTv;
    /**
     * Current base heart rate in beats per minute; kept in step with the preference and used as
     * the preselected entry of the picker.
     */
    private int baseHrv;
    private UserInfoEntity userInfoEntity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_base_hr);
        initView();
        initData();
    }

    private void initView() {
        topbarView = findViewById(R.id.topbar);
        baseHrvTv = findViewById(R.id.baseHrvTv);

        findViewById(R.id.finishBut).setOnClickListener(this);
        findViewById(R.id.customHrv).setOnClickListener(this);
    }

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        userInfoEntity = UserUtil.getUser();

        // Age falls back to 30 when no user is stored, giving a default of (220 - 30) * 0.6 = 114.
        int age = 30;
        if (userInfoEntity != null) {
            age = userInfoEntity.age;
        }
        baseHrv = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
        // A stored 0 is treated as unset, so the default is computed and saved on first open.
        if(baseHrv == 0) {
            // The int cast truncates: age 33 gives 187 * 0.6 = 112.2, stored as 112.
            baseHrv = (int) ((220 - age) * 0.6);
            SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, baseHrv);
        }
        baseHrvTv.setText(String.valueOf(baseHrv));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBut:
                int age = 30;
                if (userInfoEntity != null) {
                    age = userInfoEntity.age;
                }
                // Resets to the age formula and drops any custom pick; userInfoEntity is read once
                // in initData, so a later age change is not seen here.
                baseHrv = (int) ((220 - age) * 0.6);

                baseHrvTv.setText(String.valueOf(baseHrv));
                SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, baseHrv);
                break;
            case R.id.customHrv:
                chooseHeartDialog();
                break;
        }
    }

    private void showSelectDialog(String title, int selectIndex, ArrayList<String> list, BottomSelectDialog.IBottomDialogInteface iBottomDialogInteface) {
        BottomSelectDialog bottomSelectDialog = new BottomSelectDialog(this, R.style.BottomDialog);
        bottomSelectDialog.initData(title, list, selectIndex, iBottomDialogInteface);
        bottomSelectDialog.show();
        // Width and gravity are applied after show(), making the dialog span the full screen width
        // and sit at the bottom.
        Window dialogWindow = bottomSelectDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int screenWidth = CommonUtil.getScreenWidth(this);
        lp.width = screenWidth;
        bottomSelectDialog.getWindow().setAttributes(lp);
        bottomSelectDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Builds choices from baseHrv - 10 to baseHrv + 15 inclusive, 26 entries; with baseHrv 114 the
     * list runs 104 to 129 and index ends at 10, so the current value is preselected.
     */
    private void chooseHeartDialog(){
        int maxHeart=baseHrv;
        int largeHeart=15;
        int smallHeart=10;
        int maxHeart2=maxHeart+largeHeart;
        int minHeart2=maxHeart-smallHeart;
        int index = 0;
        int count = 0;
        ArrayList<String> trainTimeList = new ArrayList();
        for (int i = minHeart2; i <= maxHeart2; i++) {
            count++;
            if (maxHeart == i) {
                index = count - 1;
            }
            trainTimeList.add("" + i);
        }
        String chooseStr=getString(R.string.base_hrv_txt_2);
        showSelectDialog(chooseStr, index, trainTimeList, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String result) {
                // The picked string comes from the numeric list and is parsed back to int before
                // being stored, while the text view shows the string as picked.
                int restResultTxt = CommonDataUtil.parseIntValue(result);
                baseHrv = restResultTxt;
                baseHrvTv.setText(result);
                SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, baseHrv);
            }

            @Override
            public void cancelClick() {

            }
        });
    }
}
