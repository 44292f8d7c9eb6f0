package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alberia.hs.R;
import com.alberia.hs.entity.SearchEntity;

import java.util.List;

/**
 * 搜索到的用户：头像、昵称和"添加"按钮，点击按钮交给 AddImp 发送分享请求
 */
public class ShareSearchAdapter extends BaseAdapter {

    private Context context;
    private List<SearchEntity> datas;
    private AddImp addImp;

    public ShareSearchAdapter(Context context, List<SearchEntity> datas) {
        this.context = context;
        this.datas = datas;
    }

    public void setAddImp(AddImp addImp) {
        this.addImp = addImp;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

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
        final SearchEntity entity = datas.get(position);
        holder.setPerson(context, entity.icon, entity.username);
        holder.tvTime.setText(String.valueOf(entity.id));
        holder.tvAdd.setVisibility(View.VISIBLE);
        holder.tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addImp != null) {
                    addImp.addClickListener(entity);
                }
            }
        });
        return convertView;
    }

    /**
     * Told which found user the "add" button of a row was pressed for.
     */
    public interface AddImp {
        void addClickListener(SearchEntity entity);
    }
}
