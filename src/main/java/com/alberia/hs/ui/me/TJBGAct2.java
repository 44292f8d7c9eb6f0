/*
 * Read-only list of the records for the user given by the "fromUid" extra. It sends that id to
 * GET_TJ_USER and fills a TJBGAdapter from the "errDesc" array in the response. Tapping a row
 * opens its picture in TJBGCreatePhotoAct2, and pull-to-refresh clears the list and fetches again
 * after 500 ms. It has no add, edit or delete actions.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.TJBGAdapter;
import com.alberia.hs.entity.TJBGEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class TJBGAct2 extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "TJBGAct";
    /**
     * Defaults to 0 when the extra is missing, and 0 is then sent as is.
     */
    private int fromUid;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private List<TJBGEntity> datas = new ArrayList<>();
    private ListView dataShareRl;
    private TJBGAdapter adapter;
    private View nodataView;
    private View hasDataView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_tjbg2);
        topbarView=findViewById(R.id.topbar);

        nodataView = findViewById(R.id.noDataHintLL);
        hasDataView = findViewById(R.id.contentLayout);
        dataShareRl = (ListView) findViewById(R.id.dataShareRl);
        adapter = new TJBGAdapter(this, datas);
        dataShareRl.setAdapter(adapter);
        dataShareRl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TJBGEntity entity= datas.get((int) id);
                if (entity!=null){
                    Intent intent=new Intent(TJBGAct2.this, TJBGCreatePhotoAct2.class);
                    intent.putExtra("pic",entity.picture_url);
                    startActivity(intent);
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Read before initData so the first request already carries the id. Moving this line below
        // initData would make the first request send 0.
        fromUid=getIntent().getIntExtra("fromUid",0);

        initData();
    }

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        doRequestGetList();
    }

    @Override
    public void onRefresh() {
        // Clears the visible rows after 500 ms, then refetches with the same fromUid.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                datas.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadData();
            }
        }, 500);
    }

    private void loadData() {
        // Shows the spinner before the request; both callbacks hide it again.
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestGetList();
    }

    private void doRequestGetList() {
        Map<String, Object> map = new HashMap<>();
        // Every request includes this id in the parameter map, including refreshes.
        map.put("fromUid",fromUid);
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_TJ_USER, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {

                try {
                    Log.d(TAG, "register callback" + response);
                    // Stopped before parsing so a parse failure cannot leave the spinner running.
                    mSwipeRefreshLayout.setRefreshing(false);

                    JSONObject jsonObject = new JSONObject(response);
                    // On success "errDesc" holds the records as a JSON array; otherwise it holds
                    // the error text that is toasted below.
                    String res = jsonObject.optString("errDesc");
                    int status = jsonObject.optInt("ret");
                    //请求成功
                    if (status == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        List<TJBGEntity> list = gson.fromJson(res, new TypeToken<List<TJBGEntity>>() {
                        }.getType());
                        // Cleared first so a refresh replaces the rows. A null or empty array
                        // shows the no-data hint.
                        datas.clear();
                        if (list != null && list.size() > 0) {
                            hasDataView.setVisibility(View.VISIBLE);
                            nodataView.setVisibility(View.GONE);
                            datas.addAll(list);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            hasDataView.setVisibility(View.GONE);
                            nodataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        AppToastUtil.showShortToast(TJBGAct2.this, res);
                        hasDataView.setVisibility(View.GONE);
                        nodataView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    AppToastUtil.showShortToast(TJBGAct2.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + ex.toString());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException call) {
                // On a transport failure the list keeps whatever it showed before, which is empty
                // after a pull-to-refresh because onRefresh cleared it.
                mSwipeRefreshLayout.setRefreshing(false);
                AppToastUtil.showShortToast(TJBGAct2.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + call.toString());
            }
        });
    }

}
