/*
 * Backs an expandable list of runs. Each HistoryEntity is a group whose title is shown as it is,
 * and its data list supplies that group's child rows. Group views are reused through convertView
 * without a holder. Child views keep a ChildHolder in their tag, so a recycled row skips the view
 * lookups. Group and child ids are plain positions and are declared unstable, so the screens find
 * the clicked record by indexing the lists with the ids they receive.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.HistoryEntity;
import com.alberia.hs.entity.HistoryRecord;
import com.alberia.hs.utils.RunUtil;
import com.alberia.hs.utils.SportUtils;

import java.util.List;

/**
 * 运动历史：按年月分组（组标题由页面生成），每条显示日期、距离、用时、配速和平均心率
 */
public class HistoryAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * The groups in display order. The adapter keeps this reference and reads it in place, so a
     * screen that changes the list has to call notifyDataSetChanged to redraw.
     */
    private List<HistoryEntity> datas;

    public HistoryAdapter(Context context, List<HistoryEntity> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getGroupCount() {
        // A null list gives zero groups, so the list never asks for a group view or a child count.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with a null data list reports no children and shows only its title.
        List<HistoryRecord> dataList = datas.get(groupPosition).getDataList();
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return datas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return datas.get(groupPosition).getDataList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * The history screens use the child id as the index into the group's list.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // false tells the list not to rely on ids across data changes, which fits ids that are
        // only positions.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A group row has a single text, so it is reused without a holder and its title view is
        // looked up on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(datas.get(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history_child, parent, false);
            holder.tvDate = convertView.findViewById(R.id.tv_date);
            holder.tvDis = convertView.findViewById(R.id.tv_dis);
            holder.tvTime = convertView.findViewById(R.id.tv_time);
            holder.tvSpeed = convertView.findViewById(R.id.tv_speed);
            holder.tvHr = convertView.findViewById(R.id.tv_hr);
            // The holder is stored in the tag only when the row is first inflated; the else branch
            // reads it back for a recycled row.
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        // This is the same lookup as getChild. All five texts are rewritten on every bind, so a
        // recycled row keeps nothing from the run it showed before.
        HistoryRecord record = datas.get(groupPosition).getDataList().get(childPosition);
        holder.tvDate.setText(SportUtils.getSportDate(context, record.getTimestamp()));
        // Distance is stored in metres and divided by 1000 for km. For example, 5234 becomes
        // 5.234, which formatNumber is asked to show with 2 decimals.
        holder.tvDis.setText(String.format(context.getString(R.string.item_km_value),
                RunUtil.INSTANCE.formatNumber(record.getDistance() / 1000f, 2)));
        holder.tvTime.setText(SportUtils.sportTime(record.getTime()));
        // AAE is the average pace in seconds per km.
        holder.tvSpeed.setText(RunUtil.INSTANCE.secondTime(record.getAAE()));
        holder.tvHr.setText(String.format(context.getString(R.string.item_hr_value), String.valueOf(record.getAHR())));
        return convertView;
    }

    /**
     * Children must be selectable, or the screens' child click never fires.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the five text views of a child row. It is attached as the row's tag when the row is
     * inflated and read back when the row is reused.
     */
    class ChildHolder {
        TextView tvDate;
        TextView tvDis;
        TextView tvTime;
        TextView tvSpeed;
        TextView tvHr;
    }
}
