/*
 * Manages the list of data shares: it loads them from the server, supports pull-to-refresh,
 * deletes an entry on long press, and adds one through SearchPersonActivity. doRequestGetList is
 * the single loader. On success it parses the errDesc field as a JSON list with Gson, replaces the
 * contents of datas, and switches between the content view and the empty view. Pull-to-refresh, a
 * successful delete, and a return from the search screen with data all reload through loadData.
 * The adapter and the network callbacks share the one datas list.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.adapter.DataShareAdapter;
import com.alberia.hs.entity.DataShareData;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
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

public class DataShareAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = "DataShareAct";

    private ListView dataShareRl;
    private DataShareAdapter adapter;
    /**
     * Backing list of adapter. Only its contents are replaced, never the list object itself.
     */
    private List<DataShareData> datas = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private View hasDataView;
    private View nodataView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_data_share);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        // Both the top-bar icon and the add button open the search screen with request code 111,
        // which onActivityResult checks.
        topbarView.setRightIcon(R.drawable.tianjia3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(DataShareAct.this, SearchPersonActivity.class), 111);
            }
        });
        findViewById(R.id.addSharePersonCB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(DataShareAct.this, SearchPersonActivity.class), 111);
            }
        });

        nodataView = findViewById(R.id.noDataHintLL);
        hasDataView = findViewById(R.id.contentLayout);

        dataShareRl = (ListView) findViewById(R.id.dataShareRl);
        adapter = new DataShareAdapter(this, datas);
        dataShareRl.setAdapter(adapter);
        dataShareRl.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The long-pressed row id, cast to int, indexes datas. Returning true consumes the
                // long press.
                DataShareData entity = datas.get((int) id);
                if (entity != null) {
                    showDeleteDialog(entity);
                }
                return true;
            }
        });


        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        // 设置下拉进度的颜色
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        initData();
    }

    private void initData() {
        // Created before the first request, because doRequestDelDetail depends on it.
        loadDialogUtils = new LoadDialogUtils(this);
        doRequestGetList();
    }

    @Override
    public void onRefresh() {
        // 进行网络请求，更新界面
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DataShareAct.this.datas.clear();
                if (adapter != null) adapter.notifyDataSetChanged();

                loadData();
            }
        }, 500);
    }

    private void loadData() {
        // Turns the spinner on. Both network callbacks turn it off again.
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestGetList();
    }

    //删除数据分享
    private void showDeleteDialog(final DataShareData entity) {
        // The confirm text is formatted with the entry's nickName. Only the confirm button has a
        // callback, and it deletes by the entry's id.
        DialogHelper.showHintDialog3(this, String.format(getString(R.string.data_share_txt_18), entity.nickName),
                getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {//确定
                        doRequestDelDetail(entity.id);
                        dialog.dismiss();
                    }
                }, null, R.color.main_theme_color);
    }

    //===========================================
    // 获取分享列表
    //===========================================
    private void doRequestGetList() {
        Map<String, Object> params = new HashMap<String, Object>();

        // The request is sent with an empty parameter map.
        OkHttpManager.getInstance().getByAsyn(HttpConstants.SHARE_LIST_URL, params, new OkHttpManager.OkHttpCallback() {


            @Override
            public void onSuccess(Call call, String response) {
                try {
                    Log.d(TAG, "register callback" + response);
                    // The spinner is stopped before parsing, so it also stops when the parse
                    // fails.
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONObject jb = new JSONObject(response);
                    String errDesc = jb.optString("errDesc");
                    int ret = jb.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        // On success, errDesc carries the JSON array of shares. In other cases it
                        // holds a message that is shown as a toast.
                        List<DataShareData> lists = gson.fromJson(errDesc, new TypeToken<List<DataShareData>>() {
                        }.getType());
                        DataShareAct.this.datas.clear();
                        // Both a null result and an empty list show the empty view.
                        if (lists != null && lists.size() > 0) {
                            hasDataView.setVisibility(View.VISIBLE);
                            nodataView.setVisibility(View.GONE);
                            DataShareAct.this.datas.addAll(lists);
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            hasDataView.setVisibility(View.GONE);
                            nodataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        AppToastUtil.showShortToast(DataShareAct.this, errDesc);
                        hasDataView.setVisibility(View.GONE);
                        nodataView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(DataShareAct.this, DataShareAct.this.getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                mSwipeRefreshLayout.setRefreshing(false);
                AppToastUtil.showShortToast(DataShareAct.this, DataShareAct.this.getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }
        });

    }

    //===========================================
    // 删除某个分享
    //===========================================
    private void doRequestDelDetail(int id) {
        final Map<String, Object> params = new HashMap<String, Object>();

        // The share id is appended directly to the delete URL.
        final String url = HttpConstants.DEL_SHARE_URL+id;

        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().deleteByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    loadDialogUtils.closeDialog();
                    Log.d(TAG, response);
                    JSONObject jb = new JSONObject(response);
                    int ret = jb.optInt("ret");
                    String errDesc = jb.optString("errDesc");
                    // The server's errDesc is shown whether or not the delete succeeded. The list
                    // reloads only when ret matches serverRequestOK.
                    AppToastUtil.showShortToast(DataShareAct.this, errDesc);
                    if (ret == HttpConstants.serverRequestOK) {
                        loadData();
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                    AppToastUtil.showShortToast(DataShareAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(DataShareAct.this, getString(R.string.network_error));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for request code 111 when the search screen returned a data intent.
        if (requestCode == 111 & data != null) {
            loadData();
        }
    }

}
