/*
 * Lists searched users in the person row. bind loads the avatar and name and shows the user's id
 * where the time normally goes. It makes the add button visible, and a click on it passes the
 * row's SearchEntity to the registered AddImp.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.SearchEntity;

import java.util.List;

/**
 * 搜索到的用户：头像、昵称和"添加"按钮，点击按钮交给 AddImp 发送分享请求
 */
public class ShareSearchAdapter extends RowListAdapter<SearchEntity, PersonRowHolder> {

    /**
     * Optional listener; until setAddImp is called, presses on add do nothing.
     */
    private AddImp addImp;

    public ShareSearchAdapter(Context context, List<SearchEntity> datas) {
        super(context, datas, R.layout.item_person_row);
    }

    public void setAddImp(AddImp addImp) {
        this.addImp = addImp;
    }

    @Override
    PersonRowHolder createHolder(View row) {
        return new PersonRowHolder(row);
    }

    @Override
    void bind(PersonRowHolder holder, final SearchEntity entity) {
        holder.setPerson(context, entity.icon, entity.username);
        // Here the time view carries the numeric id as text; for example, id 1024 shows "1024".
        holder.tvTime.setText(String.valueOf(entity.id));
        holder.tvAdd.setVisibility(View.VISIBLE);
        // A new listener on every bind captures this row's entity, so a recycled row never reports
        // the user it showed before.
        holder.tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addImp is read at click time, so a listener set after the rows were bound still
                // receives the press.
                if (addImp != null) {
                    addImp.addClickListener(entity);
                }
            }
        });
    }

    /**
     * Told which found user the "add" button of a row was pressed for.
     */
    public interface AddImp {
        void addClickListener(SearchEntity entity);
    }
}
