/*
 * Searches foods by keyword with paged HTTP GET requests, shows the results in a list, and records
 * a chosen food for a given meal and day. Each non-empty edit of the search box restarts the
 * search. Scrolling to the end of a full list fetches the next page, and a sequence number drops
 * replies to searches that have since been replaced. Tapping a row opens a bottom dialog for the
 * amount, and confirming posts the food to the server. Foods made on the custom-add screen are
 * passed back to this screen's caller instead.
 */
package com.alberia.hs.ui.calorise;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.FoodSearchAdapter;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.entity.FoodSearchEntity;
import com.alberia.hs.entity.UpdateFoodEvent;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.FoodRuleDialog;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 选择食物添加
 */
public class FoodSearchAct extends BaseAct implements View.OnClickListener {

    /**
     * Tag used by the log lines of both request methods.
     */
    private final String TAG = "FoodSearchAct";

    /**
     * Read from the "dinnerType" extra, defaulting to -1. Values 1 to 4 choose the dialog title in
     * initData, and the value is sent with every food that is added.
     */
    public int dinnerType;              //  早 中 晚 加
    /**
     * Together with the next two fields, the day each added food is recorded on. Each defaults to
     * 0 when its extra is absent and is sent unchanged as year, month and day.
     */
    private int selectYear;
    private int selectMonth;
    private int selectDay;

    private EditText etInput;
    private View nodataView;
    private ListView lvData;

    /**
     * Backing list shared with the adapter: searchClick empties it, each successful page reply
     * appends to it, and a row tap reads from it.
     */
    private List<FoodSearchEntity> datas = new ArrayList<>();
    private FoodSearchAdapter adapter;
    /**
     * Text last read from the input box; every page request for the current search sends it as
     * foodName.
     */
    private String searchKey;

    /**
     * Page size sent as recordNumber, and also the scroll-paging threshold: a list holding fewer
     * than 20 rows never asks for another page.
     */
    private int maxItemCount = 20;
    /**
     * Latch so that reaching the end of the list requests one page only; it resets once the last
     * row is no longer visible.
     */
    private boolean isBottom = false;
    /**
     * True from the start of a search request until a reply for the current search arrives; it
     * blocks scroll paging in the meantime.
     */
    private boolean inLoading = false;
    private int page = 1;
    /**
     * Raised by each new search. Replies tagged with an older value are ignored, so a slow reply
     * for an old keyword can't add rows to a newer result list.
     */
    private int searchSeq = 0;
    private String dialogTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_food_search);

        initView();
        initData();
    }

    private void initView() {

        etInput = (EditText) findViewById(R.id.et_input);
        nodataView = findViewById(R.id.nodata);

        // Opens the custom-add screen with request code 1001; its result is handled in
        // onActivityResult.
        findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FoodSearchAct.this,CustomizeAddAct.class);
                startActivityForResult(intent,1001);
            }
        });

        lvData = (ListView) findViewById(R.id.lv_data);
        findViewById(R.id.del_layer).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        // Only the keyboard's search action with non-empty text starts a search, shown with a
        // loading dialog. Returning false in every other case leaves the event to the system.
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    CommonUtil.hideSoftKeyboard(FoodSearchAct.this);
                    searchKey = etInput.getText().toString();
                    if (!TextUtils.isEmpty(searchKey)) {
                        maxItemCount = 20;
                        searchClick(true);
                        return true;
                    }
                }
                return false;
            }
        });

        // Every edit that leaves text in the box starts a fresh search without a loading dialog.
        // Emptying the box through del_layer starts no search, so the previous results stay on
        // screen.
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchKey = etInput.getText().toString();
                if (!TextUtils.isEmpty(searchKey)) {
                    maxItemCount = 20;
                    searchClick(false);
                }
            }
        });

        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Example: with 20 rows and rows 12 to 19 visible, 12 + 8 = 20 equals
                // totalItemCount, so page 2 is requested once. A first page that returned fewer
                // than 20 rows never pages.
                if (totalItemCount >= maxItemCount && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isBottom && !inLoading) {
                        isBottom = true;
                        // The page is raised before the request so that it asks for the next page;
                        // onSuccess appends those rows after the existing ones.
                        page++;
                        doRequestSearch(false);
                    }
                } else {
                    isBottom = false;
                }

            }
        });

        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                // The row id, cast to int, is used as the index into datas.
                FoodSearchEntity entity = datas.get((int) id);
                if (entity != null) {
                    showRuleDialog(entity, dialogTitle, new FoodRuleDialog.IBottomDialogInteface() {
                        @Override
                        public void confirmClick(FoodEntity entity) {

                            if (entity != null) {
                                // This entity is the one handed back by the dialog. It is marked
                                // as a non-custom food and tagged with this screen's meal slot
                                // before being posted.
                                entity.isDiy = 0;             // 非自定义食物
                                entity.dinnerType = dinnerType;
                                doRequestAddFood(entity);

                            } else {
                                AppToastUtil.showShortToast(FoodSearchAct.this, getString(R.string.food_entity_error));
                            }
                        }
                    });
                }
            }
        });
    }

    private void initData() {

        loadDialogUtils = new LoadDialogUtils(this);
        // The "title" extra is the fallback dialog title; it is replaced below only when
        // dinnerType is 1 to 4.
        dialogTitle = getIntent().getStringExtra("title");


        adapter = new FoodSearchAdapter(this, datas);
        lvData.setAdapter(adapter);

        dinnerType = getIntent().getIntExtra("dinnerType", -1);

        if (dinnerType == 1)
            dialogTitle = getString(R.string.today_zao);
        else if (dinnerType == 2)
            dialogTitle = getString(R.string.today_wu);
        else if (dinnerType == 3)
            dialogTitle = getString(R.string.today_wan);
        else if (dinnerType == 4)
            dialogTitle = getString(R.string.today_jia);

        selectYear = getIntent().getIntExtra("selectYear", 0);
        selectMonth = getIntent().getIntExtra("selectMonth", 0);
        selectDay = getIntent().getIntExtra("selectDay", 0);

    }

    private void searchClick(boolean isShowLoadDialog) {
        // The list is cleared and paging restarts at 1 before the request. The adapter is
        // notified of the clear right away and again when the response arrives.
        datas.clear();
        adapter.notifyDataSetChanged();
        page = 1;
        searchSeq++;
        doRequestSearch(isShowLoadDialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.del_layer:
                etInput.setText("");
                break;
            case R.id.tv_cancel:
                finish();
                break;
        }
    }


    /**
     * 食物的用量
     *
     * @param entity
     * @param title
     * @param listener
     */
    private void showRuleDialog(FoodSearchEntity entity, String title, final FoodRuleDialog.IBottomDialogInteface listener) {
        // Copies the search row into a new FoodEntity with id and foodId both set to the search id
        // and a default weight of 100. It shows the dialog, then widens its window to the screen
        // width and pins it to the bottom.
        final FoodRuleDialog dlg = new FoodRuleDialog(this, R.style.BottomDialog);
        FoodEntity tempEntity = new FoodEntity();
        tempEntity.id = entity.id;
        tempEntity.foodId = entity.id;
        tempEntity.unitType = entity.unit_type;
        tempEntity.foodName = entity.name;
        tempEntity.caloric = entity.calories;
        tempEntity.healthLevel = entity.health_level;
        tempEntity.weigh = 100;
        // show rule dialog
        dlg.initData(tempEntity, title, false, listener);
        dlg.show();
        // set dialog width
        Window window = dlg.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = CommonUtil.getScreenWidth(this);
        dlg.getWindow().setAttributes(p);
        dlg.getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request 1001 with an entity in its result is handled. The entity is forwarded to
        // this screen's caller with fromSearch "yes" and result code 1, and this screen closes. A
        // result without data leaves the search open.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if(requestCode == 1001){
                FoodEntity entity = data.getParcelableExtra("entity");
                if (entity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("entity", entity);
                    intent.putExtra("fromSearch", "yes");
                    setResult(1, intent);
                    finish();
                }
            }
        }
    }


    /**
     * 搜索食物
     */
    private void doRequestSearch(boolean isShowLoadDialog) {

        // Query for one page: the keyword, the page size and the 1-based page number.
        Map<String, Object> params = new HashMap<>();
        params.put("foodName", searchKey);
        params.put("recordNumber", maxItemCount);
        params.put("page", page);
        // Captures the sequence number of the search this request belongs to, for the stale-reply
        // check in both callbacks.
        final int seq = searchSeq;
        inLoading = true;
        if(isShowLoadDialog){
            loadDialogUtils.startLoading("");
        }
        OkHttpManager.getInstance().getByAsyn(HttpConstants.FOOD_SEARCH_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String doString) {
                // A stale reply returns before touching inLoading or the dialog, because the newer
                // request has set those itself.
                if (seq != searchSeq) return;
                inLoading = false;
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, "doRequestSearch:" + doString);
                    JSONObject jsonObject = new JSONObject(doString);
                    // On success errDesc carries the JSON array of results; otherwise it carries
                    // the message shown in the toast.
                    String result = jsonObject.optString("errDesc");
                    int state = jsonObject.optInt("ret");
                    if (state == HttpConstants.serverRequestOK) {
                        Gson gson  = new Gson();
                        // Gson returns null for an empty errDesc, so nothing is appended in that
                        // case.
                        List<FoodSearchEntity> temp = gson.fromJson(result, new TypeToken<List<FoodSearchEntity>>(){}.getType());
                        if(temp!=null) {
                            datas.addAll(temp);
                            if(adapter!=null) adapter.notifyDataSetChanged();
                        }

                        // The choice between the list and the empty view uses the total number of
                        // rows gathered so far, so an empty later page keeps the list visible.
                        if(datas.size()>0){
                            lvData.setVisibility(View.VISIBLE);
                            nodataView.setVisibility(View.GONE);
                        }else{
                            lvData.setVisibility(View.GONE);
                            nodataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        AppToastUtil.showShortToast(FoodSearchAct.this, result);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(FoodSearchAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestSearch fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                if (seq != searchSeq) return;
                inLoading = false;
                // A failed request for the current search clears inLoading, so scrolling can
                // request a page again.
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(FoodSearchAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestSearch onFailure:" + e.toString());
            }
        });
    }

    /**
     * 添加当天食物
     */
    public void doRequestAddFood(final FoodEntity entity) {
        // unit and quantity are not filled in by showRuleDialog; they come from the entity
        // returned by the dialog's confirm callback.
        Map<String, Object> params = new HashMap<>();
        params.put("foodId", entity.foodId);
        params.put("foodName", entity.foodName);
        params.put("unit", entity.unit);
        params.put("quantity", entity.quantity);
        params.put("caloric", entity.caloric);
        params.put("healthLevel", entity.healthLevel);

        // The meal slot is taken from the activity field, not from the entity.
        params.put("dinnerType", dinnerType);

        params.put("year", selectYear);
        params.put("month", selectMonth);
        params.put("day", selectDay);
        params.put("isDiy", entity.isDiy);

        // The loading dialog is closed in both callbacks, whether the request succeeds or fails.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.ADD_DAY_FOOD, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String doString) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, "doRequestAddFood:" + doString);
                    JSONObject jsonObject = new JSONObject(doString);
                    String result = jsonObject.optString("errDesc");
                    int state = jsonObject.optInt("ret");
                    if (state == HttpConstants.serverRequestOK) {
                        // 更新最近所记录的食物
                        FoodUtils.saveRecentFood(entity);
                        UpdateFoodEvent event = new UpdateFoodEvent();
                        EventBus.getDefault().post(event);
                        AppToastUtil.showShortToast(FoodSearchAct.this, getString(R.string.add_food_succ));
                    } else {
                        AppToastUtil.showShortToast(FoodSearchAct.this, result);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(FoodSearchAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestAddFood fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(FoodSearchAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestAddFood onFailure:" + e.toString());
            }
        });
    }


}
