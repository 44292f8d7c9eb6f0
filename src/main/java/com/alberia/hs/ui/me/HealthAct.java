/*
 * Shows the user's health profile as two fragment pages in a pager, switched by two tab labels,
 * with the user's avatar above them. onCreate wires the views, builds the pager and loads the
 * avatar from UserUtil. onClick keeps the tab colours, underline visibility and current page in
 * step. The top bar's right action opens HealthEditAct for a result, and onActivityResult then
 * reloads the basic-info page and the avatar so edits show without recreating this screen.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.FragmentAdapter;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.BanSlidingViewPager;
import com.alberia.hs.view.CircleImageView;
import com.alberia.hs.view.TopbarView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class HealthAct extends BaseAct implements View.OnClickListener{

    private CircleImageView ivHead;

    private TextView tab1;
    private View line1;

    private TextView tab2;
    private View line2;

    private BanSlidingViewPager mViewPager;
    /**
     * Holds the pages in adapter order: index 0 is the basic-info fragment and index 1 the
     * physiological one, matching the indexes onClick passes to setCurrentItem.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    /**
     * Kept as a field so onActivityResult can ask this page to reload after an edit.
     */
    private HealthBaseFrag healthBaseFrag;
    private HealthPhysiologicalFrag healthPhysiologicalFrag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_health);
        topbarView = (TopbarView)findViewById(R.id.topbar);
        // Registers this activity as the right-title listener; that click arrives in onClick with
        // the id R.id.right_layer.
        topbarView.setRightTitle(getString(R.string.edit),this);

        ivHead = (CircleImageView)findViewById(R.id.iv_head);
        ivHead.setOnClickListener(this);

        tab1 = (TextView)findViewById(R.id.tab1);
        tab1.setOnClickListener(this);
        line1 = findViewById(R.id.line1);

        tab2 = (TextView)findViewById(R.id.tab2);
        tab2.setOnClickListener(this);
        line2 = findViewById(R.id.line2);

        initViewPager();


        UserInfoEntity user = UserUtil.getUser();
        // The avatar is loaded only when a user is stored and its headportrait value is non-empty;
        // otherwise the layout's image stays.
        if(user != null && !TextUtils.isEmpty(user.headportrait)){
            Glide.with(this).load(user.headportrait).into(ivHead);
        }
    }

    private void initViewPager() {
        mViewPager = (BanSlidingViewPager) findViewById(R.id.mViewPager);
        mViewPager.setScanScroll(false);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The add order fixes the page order, so swapping these two adds would make the tab
        // indexes in onClick show the wrong fragment.
        healthBaseFrag = HealthBaseFrag.newInstance();
        fragmentList.add(healthBaseFrag);


        healthPhysiologicalFrag = HealthPhysiologicalFrag.newInstance();
        fragmentList.add(healthPhysiologicalFrag);

        FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragmentList);
        mViewPager.setAdapter(fragmentAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tab1:
                // Each tab branch sets both tabs at once, so exactly one tab is highlighted and
                // underlined whichever page was shown before.
                tab1.setTextColor(getResources().getColor(R.color.main_theme_color));
                line1.setVisibility(View.VISIBLE);
                tab2.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                line2.setVisibility(View.INVISIBLE);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tab2:
                tab1.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                line1.setVisibility(View.INVISIBLE);
                tab2.setTextColor(getResources().getColor(R.color.main_theme_color));
                line2.setVisibility(View.VISIBLE);
                mViewPager.setCurrentItem(1);
                break;
            case R.id.right_layer:
                Intent intent = new Intent(HealthAct.this, HealthEditAct.class);
                // Request code 1001 is matched in onActivityResult to refresh this screen after
                // editing.
                startActivityForResult(intent, 1001);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The refresh runs only when the editor returned a data Intent and the request code is
        // 1001; resultCode is not consulted, so any returned data triggers it.
        if(data != null){
            if(requestCode == 1001){
                if(healthBaseFrag != null){
                    // Reloads only the basic-info page from the stored user; the physiological
                    // page is not refreshed here.
                    healthBaseFrag.initData();
                }
                UserInfoEntity user = UserUtil.getUser();
                if(user != null && !TextUtils.isEmpty(user.headportrait)){
                    Glide.with(this).load(user.headportrait).into(ivHead);
                }
            }
        }
    }
}
