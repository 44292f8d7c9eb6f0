/*
 * Shows the signed-in user's nickname, id and avatar, and turns each menu row into a launch of
 * another screen. The profile is read from UserUtil at activity creation and again on every
 * resume, so changes made on other screens appear when the user comes back. For the
 * recommended-calorie row, a cached value in shared preferences decides between the target screen
 * and the questionnaire.
 */
package com.alberia.hs.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.ui.calorise.CaloriesQuestionAct;
import com.alberia.hs.ui.calorise.CaloriesTargetAct;
import com.alberia.hs.ui.calorise.CaloriseIndexAct;
import com.alberia.hs.ui.data.DataRecordAct;
import com.alberia.hs.ui.me.DataShareAct;
import com.alberia.hs.ui.me.HealthAct;
import com.alberia.hs.ui.me.SettingAct;
import com.alberia.hs.ui.me.TJBGAct;
import com.alberia.hs.ui.sport.RunHistoryAct;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.CircleImageView;
import com.alberia.hs.view.CommonItemView;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.bumptech.glide.Glide;

public class IndexMeFrag extends BaseFrag implements View.OnClickListener {

    private final String TAG = "IndexMeFrag";
    /**
     * Inflated once and reused; a recreated view returns the same tree without calling initView
     * again.
     */
    private View mRootView;

    private CircleImageView ivHead;
    private TextView tvNickname;
    private CommonItemView healthItem;
    private CommonItemView reItem;
    private CommonItemView ceItem;
    private CommonItemView sportItem;

    /**
     * Replaced on each initData call and never null after it runs.
     */
    private UserInfoEntity userInfoEntity;
    private final int REQUEST_HEALTH = 1010;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView != null) {
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.f_index_me, null);
        initView(mRootView);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs initData once the views from initView exist; onResume runs it again.
        initData();
    }

    private void initView(View view) {

        ivHead = view.findViewById(R.id.iv_head);
        tvNickname = view.findViewById(R.id.tv_username);
        healthItem = view.findViewById(R.id.health_item);
        healthItem.setOnClickListener(this);
        ceItem = view.findViewById(R.id.ce_item);
        ceItem.setOnClickListener(this);
        sportItem = view.findViewById(R.id.record_item);
        sportItem.setOnClickListener(this);
        reItem = view.findViewById(R.id.re_item);
        reItem.setOnClickListener(this);
        view.findViewById(R.id.setting_item).setOnClickListener(this);
        view.findViewById(R.id.sjgx_item).setOnClickListener(this);
        view.findViewById(R.id.tjbg_item).setOnClickListener(this);
        view.findViewById(R.id.ysjl_item).setOnClickListener(this);
    }

    private void initData() {
        // A missing stored user falls back to an empty entity, so the label and image code below
        // still has an object to read.
        userInfoEntity = UserUtil.getUser();
        if(userInfoEntity == null) {
            userInfoEntity = new UserInfoEntity();
        }
        // The nickname_label format receives the nickname and then the id as a string.
        tvNickname.setText(String.format(getString(R.string.nickname_label), userInfoEntity.nickname, String.valueOf(userInfoEntity.id)));

        // With no avatar URL, the image view keeps whatever it showed before.
        if(!TextUtils.isEmpty(userInfoEntity.headportrait)){
            //头像
            Glide.with(this).load(userInfoEntity.headportrait).into(ivHead);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs after onActivityCreated on first display, so the profile is read twice then.
        initData();
    }

    @Override
    public void onClick(View v) {
        // A click on a view id with no case here does nothing.
        switch (v.getId()) {
            case R.id.record_item:
                startActivity(new Intent(getContext(), RunHistoryAct.class));
                break;
            case R.id.re_item:
                //推荐热量
                UserInfoEntity user = UserUtil.getUser();
                //获取缓存内容
                String recommendStr = SharedPreferencesUtil.getStringValueFromSP( Constants.RECOMMEND_CAL_KEY + (user != null ? user.id : ""));
                // The cache key is RECOMMEND_CAL_KEY plus the user id, or plus an empty suffix
                // when no user is stored. A non-empty cached value opens CaloriesTargetAct;
                // otherwise the questionnaire opens with "from" set to "indexme".
                if(!TextUtils.isEmpty(recommendStr)) {
                    Intent irecommendcal = new Intent(getContext(), CaloriesTargetAct.class);
                    startActivity(irecommendcal);
                }else {
                    Intent iquestion = new Intent(getContext(), CaloriesQuestionAct.class);
                    iquestion.putExtra("from", "indexme");
                    startActivity(iquestion);
                }
                break;
            case R.id.ce_item:
                startActivity(new Intent(getContext(), DataRecordAct.class));
                break;
            case R.id.setting_item:
                startActivity(new Intent(getContext(), SettingAct.class));
                break;
            case R.id.health_item:
                Intent ihealth = new Intent(getContext(), HealthAct.class);
                startActivity(ihealth);
                break;
            case R.id.sjgx_item:
                startActivity(new Intent(getContext(), DataShareAct.class));
                break;
            case R.id.tjbg_item:
                Intent itjbg = new Intent(getContext(), TJBGAct.class);
                startActivity(itjbg);
                break;
            case R.id.ysjl_item:
                Intent iysjl = new Intent(getContext(), CaloriseIndexAct.class);
                startActivity(iysjl);
                break;
        }
    }
}
