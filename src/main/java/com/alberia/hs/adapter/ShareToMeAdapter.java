package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alberia.hs.R;
import com.alberia.hs.entity.ShareToMeEntity;

import java.util.List;

/**
 * 分享数据给我的人：头像、昵称、最近运动时间
 */
public class ShareToMeAdapter extends BaseAdapter {

    private Context context;
    private List<ShareToMeEntity> datas;

    public ShareToMeAdapter(Context context, List<ShareToMeEntity> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    /**
     * ShareToMeAct uses the row id as the index into its list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PersonRowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_person_row, parent, false);
            holder = new PersonRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PersonRowHolder) convertView.getTag();
        }
        ShareToMeEntity entity = datas.get(position);
        holder.setPerson(context, entity.headPortrait, entity.nickName);
        holder.setLastSportTime(context, entity.lastSportTime);
        return convertView;
    }
}
