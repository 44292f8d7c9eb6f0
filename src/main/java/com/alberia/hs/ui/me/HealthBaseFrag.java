/*
 * Fills the basic-info page of the health screen with read-only values from the stored user and
 * from MainAct's shared today entity. onCreateView inflates the layout and caches the item views,
 * then onActivityCreated calls initData, which must run after initView because it writes into
 * those items. HealthAct calls initData again after the user edits the profile.
 */
package com.alberia.hs.ui.me;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.CommonItemView;

public class HealthBaseFrag extends BaseFrag {

    private CommonItemView nickItem;
    private CommonItemView sexItem;
    private CommonItemView heightItem;
    private CommonItemView weightItem;
    private CommonItemView birItem;
    private CommonItemView tangItem;
    private CommonItemView bfItem;

    /**
     * Last user read by initData; it is replaced on every call.
     */
    private UserInfoEntity user;

    public static HealthBaseFrag newInstance(){
        return new HealthBaseFrag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the fragment system.
        View rootView = inflater.inflate(R.layout.f_health_base,null);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initView(View rootView) {
        nickItem = (CommonItemView)rootView.findViewById(R.id.nick_layer);

        sexItem = (CommonItemView)rootView.findViewById(R.id.sex_layer);

        heightItem = (CommonItemView)rootView.findViewById(R.id.height_layer);

        weightItem = (CommonItemView)rootView.findViewById(R.id.weight_layer);

        birItem = (CommonItemView)rootView.findViewById(R.id.bir_layer);

        tangItem = (CommonItemView)rootView.findViewById(R.id.tang_layer);

        bfItem = (CommonItemView)rootView.findViewById(R.id.bf_layer);

    }

    /**
     * Re-reads the user on every call, so a refresh after an edit shows the newly saved values.
     */
    public void initData() {
        // 获取用户信息
        user = UserUtil.getUser();
        // With no stored user, a blank entity is used, so the items show its default field values
        // instead of failing on null.
        if(user == null)
            user = new UserInfoEntity();

        // 昵称
        nickItem.setRightText(user.nickname);
        // 年龄
        birItem.setRightText( user.age+"" );
        // 体重
        weightItem.setRightText(user.weight+getString(R.string.weight_unit));
        // 身高
        heightItem.setRightText(user.height+getString(R.string.height_unit));
        // 体脂
        if(MainAct.todayEntity != null)
            bfItem.setRightText(MainAct.todayEntity.lastBfr+"%");
        // 性别
        String sex = "";
        // Any gender value other than USER_SEX_FEMALE falls through to the male label, and the
        // user_yunfu_label suffix in parentheses is added only for females whose isGravida equals
        // HUAIYUN_TYPE.
        if(user.gender == Constants.USER_SEX_FEMALE ){
            sex = getString(R.string.female);
            if(user.isGravida == Constants.HUAIYUN_TYPE)
                sex += "("+getString(R.string.user_yunfu_label)+")";
        }
        else
            sex = getString(R.string.male);

        sexItem.setRightText(sex);

        // Only the five listed dmType values set text; any other value leaves this item unchanged.
        if(user.dmType == Constants.DM_TYPE_NONE)
            tangItem.setRightText(getString(R.string.user_info_label2));
        else if(user.dmType == Constants.DM_TYPE_1)
            tangItem.setRightText(getString(R.string.user_info_label3));
        else if(user.dmType == Constants.DM_TYPE_2)
            tangItem.setRightText(getString(R.string.user_info_label4));
        else if(user.dmType == Constants.DM_TYPE_REN)
            tangItem.setRightText(getString(R.string.user_info_label5));
        else if(user.dmType == Constants.DM_TYPE_OTHER)
            tangItem.setRightText(getString(R.string.user_info_label6));
    }



}
