/*
 * Builds one list of SelectEntity choices from the type extra and shows it in the a_select layout,
 * with a tick beside the current choice. Tapping a choice finishes the screen with that entity as
 * the result. initData fills datas before the adapter is created over that same list. The tick
 * test in getView compares each choice's value with the select extra as text.
 */
package com.alberia.hs.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.SelectEntity;
import com.alberia.hs.ui.base.BaseAct;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the choices of the list that the "type" extra names and returns the tapped one as the
 * SelectEntity extra "entity" with RESULT_OK. Callers pass "type" equal to their request code:
 * 110 sex, 112 unit, 113 run data reminder, 114 map type. "title" fills the top bar and the
 * choice whose value equals "select" is ticked.
 */
public class SelectAct extends BaseAct {

    /**
     * Filled once by initData. The adapter and the click handler both index into it, so positions
     * in the list and in datas always match.
     */
    private List<SelectEntity> datas = new ArrayList<>();
    /**
     * Null when the caller passes no select extra; TextUtils.equals treats null as equal only to
     * null.
     */
    private String select;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_select);
        topbarView = findViewById(R.id.topbar);
        topbarView.setTitle(getIntent().getStringExtra("title"));
        select = getIntent().getStringExtra("select");
        // A missing or unknown type, which reads as 0, matches no case and leaves the list empty.
        // The user can then only leave with back, which returns RESULT_CANCELED.
        initData(getIntent().getIntExtra("type", 0));

        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<SelectEntity>(this, R.layout.v_pick_item, R.id.tv_name, datas) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView recycles convertView and sets tv_name to the item's toString();
                // the next line overwrites that with entity.name.
                View view = super.getView(position, convertView, parent);
                SelectEntity entity = getItem(position);
                ((TextView) view.findViewById(R.id.tv_name)).setText(entity.name);
                ((TextView) view.findViewById(R.id.tv_right)).setText(TextUtils.equals(entity.value, select) ? "✓" : "");
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The entity travels inside the intent, so SelectEntity has to be Serializable or
                // Parcelable for this putExtra to compile.
                intent.putExtra("entity", datas.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void initData(int type) {
        switch (type) {
            // Each value string here is what the caller gets back; the numeric codes are stored as
            // text so they can be compared with the select extra.
            case 110:
                // values are the server's gender codes
                datas.add(new SelectEntity(getString(R.string.male), String.valueOf(Constants.USER_SEX_MALE)));
                datas.add(new SelectEntity(getString(R.string.female), String.valueOf(Constants.USER_SEX_FEMALE)));
                break;
            case 112:
                datas.add(new SelectEntity(getString(R.string.unit_item_1), "1"));
                datas.add(new SelectEntity(getString(R.string.unit_item_2), "2"));
                break;
            case 113:
                datas.add(new SelectEntity(getString(R.string.data_item_2), "2"));
                datas.add(new SelectEntity(getString(R.string.data_item_5), "5"));
                break;
            case 114:
                datas.add(new SelectEntity(getString(R.string.map_item_1), Constants.MAP_TYPE_PING));
                datas.add(new SelectEntity(getString(R.string.map_item_2), Constants.MAP_TYPE_WEI));
                break;
        }
    }
}
