/*
 * Hosts three pages of foods (recent, collected, custom) for one meal and posts a chosen food to
 * the server for a given date. initData reads the meal type and date from intent extras. Fragments
 * read typeTitle and call doRequestAddFood, which sends the food with this screen's meal type and
 * date and posts an UpdateFoodEvent on success. Tab clicks and page swipes both go through
 * switchTab, so the underline follows the page. A search screen is started for a result, and its
 * answer is either given to the custom page or passed back to this screen's caller.
 */
package com.alberia.hs.ui.calorise;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.adapter.FragmentAdapter;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.entity.UpdateFoodEvent;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 *
 * 添加  食物
 */
public class FoodAddAct extends BaseAct implements View.OnClickListener {

    /**
     * One underline per tab; switchTab shows only the one for the selected page.
     */
    private View tab1Line, tab2Line, tab3Line;
    private ViewPager mViewPager;
    /**
     * List order fixes the page index: 0 recent, 1 collected, 2 custom, matching the cases in
     * switchTab and onClick.
     */
    private List<BaseFrag> fragments = new ArrayList<>();
    private FoodRecentFrag foodRecentFrag;
    private FoodCollectFrag foodCollectFrag;
    private FoodCustomizeFrag foodCustomizeFrag;

    /**
     * The fragments read this as the dialog title; it stays null when the type extra is not 1 to
     * 4.
     */
    public String typeTitle;
    //类型早中晚和加餐 1 2 3 4
    public int dinnerType = 0;
    /**
     * These default to 0 when the extras are missing; they are forwarded to search and sent as
     * year, month and day with each added food.
     */
    private int selectYear;
    private int selectMonth;
    private int selectDay;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_food_add);

        tab1Line = findViewById(R.id.tab1_line);
        findViewById(R.id.tab1_layer).setOnClickListener(this);
        tab2Line = findViewById(R.id.tab2_line);
        findViewById(R.id.tab2_layer).setOnClickListener(this);
        tab3Line = findViewById(R.id.tab3_line);
        findViewById(R.id.tab3_layer).setOnClickListener(this);
        findViewById(R.id.search_layer).setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        initViewPager();
        // Sets the first underline directly instead of relying on the page listener.
        switchTab(0);
        mViewPager.setCurrentItem(0);

        // Runs after the views are built and also creates loadDialogUtils, which doRequestAddFood
        // needs before any page calls it.
        initData();
    }

    private void initViewPager() {
        foodRecentFrag = FoodRecentFrag.newInstance();
        fragments.add(foodRecentFrag);
        foodCollectFrag = FoodCollectFrag.newInstance();
        fragments.add(foodCollectFrag);
        foodCustomizeFrag = FoodCustomizeFrag.newInstance();
        fragments.add(foodCustomizeFrag);
        FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(fragmentAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the underline in step when the user swipes instead of tapping a tab.
                switchTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        // A missing extra gives -1, which matches no branch: typeTitle stays null and
        // doRequestAddFood sends -1 as dinnerType.
        dinnerType = getIntent().getIntExtra("type", -1);
        if (dinnerType == 1) {
            typeTitle = getString(R.string.today_zao);
        } else if (dinnerType == 2) {
            typeTitle = getString(R.string.today_wu);
        } else if (dinnerType == 3) {
            typeTitle = getString(R.string.today_wan);
        } else if (dinnerType == 4) {
            typeTitle = getString(R.string.today_jia);
        }

        selectYear = getIntent().getIntExtra("selectYear", 0);
        selectMonth = getIntent().getIntExtra("selectMonth", 0);
        selectDay = getIntent().getIntExtra("selectDay", 0);
    }

    /**
     * Positions other than 0 to 2 fall to default and leave every underline unchanged.
     */
    private void switchTab(int position) {
        switch (position) {
            case 0:
                tab1Line.setVisibility(View.VISIBLE);
                tab2Line.setVisibility(View.INVISIBLE);
                tab3Line.setVisibility(View.INVISIBLE);
                break;
            case 1:
                tab1Line.setVisibility(View.INVISIBLE);
                tab2Line.setVisibility(View.VISIBLE);
                tab3Line.setVisibility(View.INVISIBLE);
                break;
            case 2:
                tab1Line.setVisibility(View.INVISIBLE);
                tab2Line.setVisibility(View.INVISIBLE);
                tab3Line.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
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
            case R.id.search_layer:    //搜索
                Intent intent = new Intent(this, FoodSearchAct.class);
                // The meal type goes out under the key "dinnerType", not the "type" key this
                // screen reads.
                intent.putExtra("dinnerType", dinnerType);
                intent.putExtra("selectYear", selectYear);
                intent.putExtra("selectMonth", selectMonth);
                intent.putExtra("selectDay", selectDay);
                // 1001 is the only request code onActivityResult acts on.
                startActivityForResult(intent, 1001);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is never checked; any returned Intent carrying a non-null entity for
        // 1001 is acted on.
        if (data == null) return;
        if (requestCode == 1001) {
            FoodEntity entity = data.getParcelableExtra("entity");
            // Only the presence of "fromSearch" matters, not its value. When present, the entity
            // goes to the custom page's addFoodEntity. When absent, it is returned to this
            // screen's caller with result code 1 and the screen closes.
            boolean fromSearch = data.hasExtra("fromSearch");
            if (entity != null) {
                if (fromSearch) {
                    if (foodCustomizeFrag != null) {
                        foodCustomizeFrag.addFoodEntity(entity);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("entity", entity);
                    setResult(1, intent);
                    finish();
                }
            }
        }
    }

    /**
     * 添加食物
     */
    public void doRequestAddFood(FoodEntity foodEntity) {
        // Writes the meal type into the caller's entity, so the copy saved as a recent food
        // carries it too.
        foodEntity.dinnerType = dinnerType;
        Map<String, Object> parms = new HashMap<>();
        // Custom foods (isDiy 1) are identified by id, and all other foods by foodId.
        if (foodEntity.isDiy == 1) {
            parms.put("foodId", foodEntity.id);
        } else {
            parms.put("foodId", foodEntity.foodId);
        }
        parms.put("foodName", foodEntity.foodName);
        parms.put("unit", foodEntity.unit);
        parms.put("quantity", foodEntity.quantity);
        parms.put("caloric", foodEntity.caloric);
        parms.put("healthLevel", foodEntity.healthLevel);
        parms.put("dinnerType", dinnerType);
        parms.put("year", selectYear);
        parms.put("month", selectMonth);
        parms.put("day", selectDay);
        parms.put("isDiy", foodEntity.isDiy);

        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.ADD_DAY_FOOD, parms, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    // Closed first inside the try, so the dialog goes away even if parsing then
                    // fails.
                    loadDialogUtils.closeDialog();
                    LogUtil.d("FoodAddAct", "doRequestAddFood:" + response);
                    JSONObject object = new JSONObject(response);
                    String errDesc = object.optString("errDesc");
                    int ret = object.optInt("ret");
                    // On success the food is saved as recent, an UpdateFoodEvent is posted for
                    // EventBus subscribers, and the screen stays open so more foods can be added.
                    if (ret == HttpConstants.serverRequestOK) {
                        //保存最近添加的实物
                        FoodUtils.saveRecentFood(foodEntity);
                        UpdateFoodEvent eventBean = new UpdateFoodEvent();
                        EventBus.getDefault().post(eventBean);
                        AppToastUtil.showShortToast(FoodAddAct.this, getString(R.string.add_food_succ));
                    } else {
                        AppToastUtil.showShortToast(FoodAddAct.this, errDesc);
                    }
                } catch (Exception e) {
                    // Invalid JSON ends here and shows the network-error message.
                    AppToastUtil.showShortToast(FoodAddAct.this, getString(R.string.network_error));
                    LogUtil.e("FoodAddAct", "doRequestAddFood fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(FoodAddAct.this, getString(R.string.network_error));
                LogUtil.e("FoodAddAct", "doRequestAddFood onFailure:" + e.toString());
            }
        });
    }
}
