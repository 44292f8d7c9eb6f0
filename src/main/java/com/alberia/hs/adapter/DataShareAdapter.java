/*
 * Shows the people the user shares data with, using the person row. The holder loads the avatar
 * and sets the nickname. It turns the text lastSportTime into a relative time and leaves it blank
 * when the text is not a number.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.DataShareData;

import java.util.List;

/**
 * 我分享数据给的人：头像、昵称、最近运动时间
 */
public class DataShareAdapter extends RowListAdapter<DataShareData, PersonRowHolder> {

    public DataShareAdapter(Context context, List<DataShareData> datas) {
        super(context, datas, R.layout.item_person_row);
    }

    @Override
    PersonRowHolder createHolder(View row) {
        return new PersonRowHolder(row);
    }

    @Override
    void bind(PersonRowHolder holder, DataShareData entity) {
        // The add button is not touched here; ShareSearchAdapter is the adapter that makes it
        // visible.
        holder.setPerson(context, entity.headPortrait, entity.nickName);
        holder.setLastSportTime(context, entity.lastSportTime);
    }
}
