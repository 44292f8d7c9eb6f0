package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.TJBGEntity;
import com.alberia.hs.utils.DateUtil;

import java.util.List;
import java.util.Locale;

/**
 * 体检报告列表：标题和体检日期
 */
public class TJBGAdapter extends BaseAdapter {

    private Context context;
    private List<TJBGEntity> datas;

    public TJBGAdapter(Context context, List<TJBGEntity> datas) {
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
     * TJBGAct and TJBGAct2 use the row id as the index into their list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tjbg_row, parent, false);
            holder.tvTitle = convertView.findViewById(R.id.tv_title);
            holder.tvDate = convertView.findViewById(R.id.tv_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TJBGEntity entity = datas.get(position);
        holder.tvTitle.setText(entity.title);
        holder.tvDate.setText(DateUtil.getTimeFormat(entity.timestamp, context.getString(R.string.date_yyyy_MM_dd), Locale.CHINA));
        return convertView;
    }

    class ViewHolder {
        TextView tvTitle;
        TextView tvDate;
    }
}
