/*
 * Reuses the a_select list layout for the country_list string array. Each entry is split at commas
 * into a name and a dialing code for display. The same split is repeated on a tap to build the
 * result extras, and both the adapter and the click handler index the countries array read here.
 */
package com.alberia.hs.ui.login.country;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;

/**
 * Lists countries and regions with their dialing codes (R.array.country_list, "name,code").
 * A tap returns RESULT_OK with the extras "countryName" and "countryNumber" (the code without
 * "+", e.g. "86").
 */
public class CountryActivity extends BaseAct {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_select);
        topbarView = findViewById(R.id.topbar);
        topbarView.setTitle(getString(R.string.country_title));
        // Declared final so the anonymous click listener can read it.
        final String[] countries = getResources().getStringArray(R.array.country_list);

        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.v_pick_item, R.id.tv_name, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Every entry needs at least one comma, or country[1] throws; anything after a
                // second comma is ignored. "China,86" shows China with "+86".
                String[] country = getItem(position).split(",");
                ((TextView) view.findViewById(R.id.tv_name)).setText(country[0]);
                ((TextView) view.findViewById(R.id.tv_right)).setText("+" + country[1]);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Split again from the array, not from the row view, so the result does not depend
                // on what getView rendered.
                String[] country = countries[position].split(",");
                Intent intent = new Intent();
                intent.putExtra("countryName", country[0]);
                intent.putExtra("countryNumber", country[1]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
