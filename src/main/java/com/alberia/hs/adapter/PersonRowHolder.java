package com.alberia.hs.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.utils.RunUtil;

import java.util.Date;

/**
 * Views of item_person_row, the row shared by the sharing adapters: avatar, name, the time of
 * the person's last run and an "add" button.
 */
class PersonRowHolder {
    ImageView ivHead;
    TextView tvName;
    TextView tvTime;
    TextView tvAdd;

    PersonRowHolder(View view) {
        ivHead = view.findViewById(R.id.iv_head);
        tvName = view.findViewById(R.id.tv_name);
        tvTime = view.findViewById(R.id.tv_time);
        tvAdd = view.findViewById(R.id.tv_add);
    }

    /**
     * An empty avatar URL shows the default head.
     */
    void setPerson(Context context, String headPortrait, String nickName) {
        RunUtil.INSTANCE.displayImage(context, headPortrait, ivHead);
        tvName.setText(nickName);
    }

    /**
     * lastSportTime is epoch ms, shown relative to now ("3天前"); 0 (no run yet) shows nothing.
     */
    void setLastSportTime(Context context, long lastSportTime) {
        tvTime.setText(lastSportTime > 0 ? RunUtil.INSTANCE.format(context, new Date(lastSportTime)) : "");
    }

    /**
     * DataShareData carries lastSportTime as text; anything that is not a number shows nothing.
     */
    void setLastSportTime(Context context, String lastSportTime) {
        long time = 0;
        if (!TextUtils.isEmpty(lastSportTime) && TextUtils.isDigitsOnly(lastSportTime)) {
            time = Long.parseLong(lastSportTime);
        }
        setLastSportTime(context, time);
    }
}
