/*
 * Lists the user's past runs, or those of the user given by the "fromUid" extra, as month groups
 * that are always expanded. onCreate wires the list and then calls initData, which starts an async
 * paged request. Each successful page is appended to allRecords, and parseHistoryResult then
 * rebuilds the month groups in datas, the list the adapter displays. Scrolling to the bottom asks
 * for the next page. A swipe refresh clears everything and reloads from page 1. requestSeq, page
 * and inLoading are shared across these paths so that stale replies are dropped and a failed page
 * can be fetched again.
 */
package com.alberia.hs.ui.sport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.HistoryAdapter;
import com.alberia.hs.entity.HistoryEntity;
import com.alberia.hs.entity.HistoryRecord;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.LoadDialogUtils;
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

import org.json.JSONObject;

public class RunHistoryAct2 extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {
    private String TAG = "RunHistoryAct";


    private ExpandableListView mExpandableListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private HistoryAdapter mAdapter;

    private int fromUid;

    private List<HistoryEntity> datas = new ArrayList<>();

    private List<HistoryRecord> allRecords = new ArrayList<>();//用于保存所有历史记录

    /**
     * Page size sent as "numbers", and also the minimum row count before scrolling to the bottom
     * can request another page.
     */
    private int maxItemCount = 20;
    /**
     * Set once the bottom triggers a load, so repeated onScroll calls while the list stays at the
     * bottom do not fetch page after page.
     */
    private boolean isBottom = false;
    private boolean inLoading = false;
    /**
     * Incremented on every request; a callback whose captured number no longer matches is ignored.
     */
    private int requestSeq = 0;
    private int page = 1;

    private int selectGroupIndex = 0;
    private int selectChildIndex = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run_history);

        // initListView must run before initData, because initData uses mSwipeRefreshLayout.
        loadDialogUtils = new LoadDialogUtils(this);
        initListView();
        fromUid = getIntent().getIntExtra("fromUid", 0);
        initData();
    }


    private void initListView() {
        mExpandableListView = (ExpandableListView) findViewById(R.id.mExpandableListView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The adapter holds this same datas instance, so datas is only cleared and refilled, never
        // reassigned.
        mAdapter = new HistoryAdapter(this, datas);
        mExpandableListView.setAdapter(mAdapter);

        // Returning true consumes the group click, so tapping a month header cannot collapse it.
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                selectGroupIndex = groupPosition;
                // The record is looked up by group position and the click id; its id and fromUid
                // are passed to RunReportAct with request code 1.
                selectChildIndex = (int) id;

                Intent intent = new Intent(RunHistoryAct2.this, RunReportAct.class);
                intent.putExtra("id", String.valueOf(datas.get(selectGroupIndex).getDataList().get(selectChildIndex).getId()));
                intent.putExtra("fromUid", fromUid);
                startActivityForResult(intent, 1);
                return false;
            }
        });

        mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount counts group headers plus the visible children, and at least
                // maxItemCount (20) rows must be present. With 20 or more rows and the last row on
                // screen, page is incremented once and the next page is requested.
                if (totalItemCount >= maxItemCount && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                    if (!isBottom && !inLoading) {
                        isBottom = true;
                        page++;
                        initData();
                    }
                } else {
                    isBottom = false;
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // After a 500 ms delay, all loaded data is discarded and the adapter is refreshed before
        // page 1 is requested again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                allRecords.clear();
                datas.clear();
                if ((mAdapter != null)) {
                    mAdapter.notifyDataSetChanged();
                }
                initData();
            }
        }, 500);
    }

    private void initData() {
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestSport();
    }

    private void doRequestSport() {
        // Capturing the new number lets a reply from an older request, such as a next-page request
        // overtaken by a refresh, be ignored.
        final int seq = ++requestSeq;
        inLoading = true;
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("numbers", maxItemCount);
        map.put("fromUid", fromUid);

        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_SPORT_LIST, map, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String response) {
                if (seq != requestSeq) {
                    return;
                }
                inLoading = false;
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    LogUtil.d(TAG, "doRequestSport:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    // On success the "errDesc" field holds the JSON array of records; otherwise it
                    // holds the message shown in the toast.
                    if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        List<HistoryRecord> records = gson.fromJson(errDesc, new TypeToken<List<HistoryRecord>>() {
                        }.getType());
                        parseHistoryResult(records);
                    } else {
                        // Rolling page back means the next scroll to the bottom asks for the same
                        // page again; page 1 is never decremented.
                        if (page > 1) {
                            page--;
                        }
                        AppToastUtil.showShortToast(RunHistoryAct2.this, errDesc);
                    }
                } catch (Exception e) {
                    if (page > 1) {
                        page--;
                    }
                    AppToastUtil.showShortToast(RunHistoryAct2.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestLogin fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                if (seq != requestSeq) {
                    return;
                }
                inLoading = false;
                if (page > 1) {
                    page--;
                }
                mSwipeRefreshLayout.setRefreshing(false);
                LogUtil.i(TAG, "onFailure:" + e.toString());
                AppToastUtil.showShortToast(RunHistoryAct2.this, getString(R.string.network_error));
            }
        });
    }

    private void parseHistoryResult(List<HistoryRecord> records) {
        if (records != null) {
            // A null list adds nothing, but the groups are still rebuilt and the list refreshed.
            allRecords.addAll(records);
        }

        // groups are rebuilt from all loaded records
        datas.clear();

        // Each record joins the group whose formatted year/month title matches, found by a linear
        // search. Groups appear in the order their first record was loaded. For example, records
        // with months A, A, B yield group A with two records and group B with one.
        for (HistoryRecord record : allRecords) {
            int year = record.getYear();
            int month = record.getMonth();

            String groupTitle = String.format(getString(R.string.record_group_title), String.valueOf(year), String.valueOf(month));

            HistoryEntity historyEntity = null;

            for (HistoryEntity entity : datas) {
                if (TextUtils.equals(entity.getTitle(), groupTitle)) {
                    historyEntity = entity;
                    break;
                }
            }

            if (historyEntity != null) {
                List<HistoryRecord> list = historyEntity.getDataList();

                if (list != null) {
                    list.add(record);
                }
            } else {
                List<HistoryRecord> list = new ArrayList<>();
                list.add(record);
                historyEntity = new HistoryEntity(groupTitle, list);
                datas.add(historyEntity);
            }
        }

        mAdapter.notifyDataSetChanged();

        openList();
    }

    /**
     * Each group is collapsed and then expanded, so after every rebuild all groups are shown open.
     */
    private void openList() {
        int count = datas.size();
        for (int position = 0; position < count; position++) {
            mExpandableListView.collapseGroup(position);
            mExpandableListView.expandGroup(position);
        }
    }
}
