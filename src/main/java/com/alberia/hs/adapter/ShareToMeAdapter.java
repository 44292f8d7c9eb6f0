/*
 * Fills item_person_row rows for people who share their data with the user: createHolder wraps
 * each row in a PersonRowHolder, and bind hands it the entity's avatar, nickname and last sport
 * time, along with the context the base adapter keeps.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.ShareToMeEntity;

import java.util.List;

/**
 * 分享数据给我的人：头像、昵称、最近运动时间
 */
public class ShareToMeAdapter extends RowListAdapter<ShareToMeEntity, PersonRowHolder> {

    public ShareToMeAdapter(Context context, List<ShareToMeEntity> datas) {
        super(context, datas, R.layout.item_person_row);
    }

    @Override
    PersonRowHolder createHolder(View row) {
        return new PersonRowHolder(row);
    }

    @Override
    void bind(PersonRowHolder holder, ShareToMeEntity entity) {
        holder.setPerson(context, entity.headPortrait, entity.nickName);
        holder.setLastSportTime(context, entity.lastSportTime);
    }
}
