/*
 * Builds the same six-page tab screen as DataRecordAct, on the same layout, but fills the pages
 * with the fragment classes whose names end in 2. It also reads a "fromUid" extra into a public
 * field. Page order is fixed by initViewPager, tab1 through tab6 matching pages 0 through 5. Tab
 * clicks and swipes both go through switchTab, so one underline is shown at a time.
 */
package com.alberia.hs.ui.data;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.adapter.FragmentAdapter;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.base.BaseFrag;

import java.util.ArrayList;
import java.util.List;

public class DataRecordAct2 extends BaseAct implements View.OnClickListener {

    private View tab1Line, tab2Line, tab3Line, tab4Line, tab5Line, tab6Line;
    private ViewPager mViewPager;

    private DataZhiRecordFrag2 zhiRecordFrag;
    private DataTangRecordFrag2 tangRecordFrag;
    private DataNiaoRecordFrag2 niaoRecordFrag;
    private DataEcgRecordFrag2 ecgRecordFrag;
    private DataYaRecordFrag2 yaRecordFrag;
    private DataBmiRecordFrag2 bmiRecordFrag;
    /**
     * Public field set once in onCreate from the "fromUid" extra, and -1 when the extra is absent;
     * nothing in this class reads it.
     */
    public int fromUid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the layout with DataRecordAct, so every tab and pager id used below has to exist
        // in that layout.
        setContentView(R.layout.a_data_record);

        tab1Line = findViewById(R.id.tab1_line);
        findViewById(R.id.tab1_layer).setOnClickListener(this);
        tab2Line = findViewById(R.id.tab2_line);
        findViewById(R.id.tab2_layer).setOnClickListener(this);
        tab3Line = findViewById(R.id.tab3_line);
        findViewById(R.id.tab3_layer).setOnClickListener(this);
        tab4Line = findViewById(R.id.tab4_line);
        findViewById(R.id.tab4_layer).setOnClickListener(this);
        tab5Line = findViewById(R.id.tab5_line);
        findViewById(R.id.tab5_layer).setOnClickListener(this);
        tab6Line = findViewById(R.id.tab6_line);
        findViewById(R.id.tab6_layer).setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter must be attached before setCurrentItem below can select the requested page.
        initViewPager();

        int index = getIntent().getIntExtra("index", 0);
        fromUid = getIntent().getIntExtra("fromUid", -1);

        // Called directly because setCurrentItem to the page already shown, such as index 0 at
        // start, does not trigger onPageSelected, and the underline would stay unset.
        switchTab(index);
        mViewPager.setCurrentItem(index);
    }

    /**
     * Although it is declared below onCreate, this field initializer runs when the object is
     * constructed, so the list exists before initViewPager adds to it.
     */
    private List<BaseFrag> fragments = new ArrayList<>();

    private void initViewPager() {
        zhiRecordFrag = DataZhiRecordFrag2.newInstance();
        fragments.add(zhiRecordFrag);
        tangRecordFrag = DataTangRecordFrag2.newInstance();
        fragments.add(tangRecordFrag);
        niaoRecordFrag = DataNiaoRecordFrag2.newInstance();
        fragments.add(niaoRecordFrag);
        ecgRecordFrag = DataEcgRecordFrag2.newInstance();
        fragments.add(ecgRecordFrag);
        yaRecordFrag = DataYaRecordFrag2.newInstance();
        fragments.add(yaRecordFrag);
        bmiRecordFrag = DataBmiRecordFrag2.newInstance();
        fragments.add(bmiRecordFrag);
        // The list order fixed above is what the adapter pages through, so tab numbers and page
        // indexes stay matched.
        FragmentAdapter adapter1 = new FragmentAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(adapter1);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe updates the underline here; tab clicks set it themselves before moving
                // the pager.
                switchTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Shows the underline at position and hides the other five as INVISIBLE, keeping their space
     * in the tab bar. Positions outside 0 to 5 fall through with no change.
     */
    private void switchTab(int position) {
        switch (position) {
            case 0:
                tab1Line.setVisibility(View.VISIBLE);
                tab2Line.setVisibility(View.INVISIBLE);
                tab3Line.setVisibility(View.INVISIBLE);
                tab4Line.setVisibility(View.INVISIBLE);
                tab5Line.setVisibility(View.INVISIBLE);
                tab6Line.setVisibility(View.INVISIBLE);
                break;
            case 1:
                tab1Line.setVisibility(View.INVISIBLE);
                tab2Line.setVisibility(View.VISIBLE);
                tab3Line.setVisibility(View.INVISIBLE);
                tab4Line.setVisibility(View.INVISIBLE);
                tab5Line.setVisibility(View.INVISIBLE);
                tab6Line.setVisibility(View.INVISIBLE);
                break;
            case 2:
                tab1Line.setVisibility(View.INVISIBLE);
                tab2Line.setVisibility(View.INVISIBLE);
                tab3Line.setVisibility(View.VISIBLE);
                tab4Line.setVisibility(View.INVISIBLE);
                tab5Line.setVisibility(View.INVISIBLE);
                tab6Line.setVisibility(View.INVISIBLE);
                break;
            case 3:
                tab1Line.setVisibility(View.INVISIBLE);
                tab2Line.setVisibility(View.INVISIBLE);
                tab3Line.setVisibility(View.INVISIBLE);
                tab4Line.setVisibility(View.VISIBLE);
                tab5Line.setVisibility(View.INVISIBLE);
                tab6Line.setVisibility(View.INVISIBLE);
                break;
            case 4:
                tab1Line.setVisibility(View.INVISIBLE);
                tab2Line.setVisibility(View.INVISIBLE);
                tab3Line.setVisibility(View.INVISIBLE);
                tab4Line.setVisibility(View.INVISIBLE);
                tab5Line.setVisibility(View.VISIBLE);
                tab6Line.setVisibility(View.INVISIBLE);
                break;
            case 5:
                tab1Line.setVisibility(View.INVISIBLE);
                tab2Line.setVisibility(View.INVISIBLE);
                tab3Line.setVisibility(View.INVISIBLE);
                tab4Line.setVisibility(View.INVISIBLE);
                tab5Line.setVisibility(View.INVISIBLE);
                tab6Line.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // switchTab runs before setCurrentItem so the underline changes at once. The page-change
        // callback may then call it again with the same index, which repeats the same visibility.
        switch (v.getId()) {
            case R.id.tab1_layer:
                switchTab(0);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tab2_layer:
                switchTab(1);
                mViewPager.setCurrentItem(1);
                break;
            case R.id.tab3_layer:
                switchTab(2);
                mViewPager.setCurrentItem(2);
                break;
            case R.id.tab4_layer:
                switchTab(3);
                mViewPager.setCurrentItem(3);
                break;
            case R.id.tab5_layer:
                switchTab(4);
                mViewPager.setCurrentItem(4);
                break;
            case R.id.tab6_layer:
                switchTab(5);
                mViewPager.setCurrentItem(5);
                break;
        }
    }
}
