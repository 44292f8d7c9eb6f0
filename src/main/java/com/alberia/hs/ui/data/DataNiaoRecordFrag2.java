/*
 * Shows another user's uric acid records, fetched from the same list endpoint with a fromUid taken
 * from the host DataRecordAct2 and appended page by page into the NiaoSuanAdapter list. Scrolling
 * to the end of a full list loads the next page, and tapping a row opens it in DataETBSaveAct. It
 * offers no delete and keeps no request sequence, so answers are applied in the order they arrive.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.NiaoSuanAdapter;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseFrag;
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

public class DataNiaoRecordFrag2 extends BaseFrag {
    private String TAG = "DataTangRecordFrag";
    private NiaoSuanAdapter adapter;
    private List<ETBRecordEntity> datas = new ArrayList<>();
    private ListView lvData;


    private View mRootView;
    /**
     * Page size sent as "numbers", and the row count the list must reach before scroll paging
     * starts.
     */
    private int maxItemCount = 20;
    private boolean isBottom = false, inLoading = false;
    private int page = 1;


    public static DataNiaoRecordFrag2 newInstance() {
        DataNiaoRecordFrag2 fragment = new DataNiaoRecordFrag2();
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns the cached view on recreation, so the first request runs once per fragment
        // instance.
        if (mRootView != null) {
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.a_common_list, null);
        initView(mRootView);
        doRequestNSList();

        return mRootView;
    }

    private void initView(View view) {
        lvData = view.findViewById(R.id.lv_data);
        adapter = new NiaoSuanAdapter(getContext(), datas);
        lvData.setAdapter(adapter);

        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int fi, int si, int total) {
                // Same end test as the own-records list. For 20 rows with rows 15 to 19 visible,
                // 15 + 5 == 20 triggers a load.
                if (total >= maxItemCount && (fi + si) == total) {
                    if (!isBottom && !inLoading) {//数据全部传送前不能继续拉加载数据
                        isBottom = true;
                        // inLoading is raised here, before the request, and cleared by either
                        // callback. A second arrival at the end therefore cannot start another
                        // page until this one is answered. The first load from onCreateView does
                        // not raise it.
                        inLoading = true;
                        page++;
                        doRequestNSList();
                    }
                } else {
                    isBottom = false;
                }
            }
        });

        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The row id is used as the index into datas, relying on the adapter returning
                // list indexes as ids.
                ETBRecordEntity entity = datas.get((int) id);
                if (entity != null) {
                    entity.type = 5;
                    Intent intent = new Intent(getContext(), DataETBSaveAct.class);
                    intent.putExtra("record", entity);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * 查询指定用户的尿酸记录列表
     */
    private void doRequestNSList() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("numbers", maxItemCount);
        // The cast requires the host activity to be DataRecordAct2. Under any other host it throws
        // ClassCastException before a request is sent.
        params.put("fromUid", ((DataRecordAct2) getActivity()).fromUid);

        //get 异步请求
        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_NS_LIST, params, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String json) {
                inLoading = false;
                try {
                    LogUtil.d("DataNiaoRecordFrag", "doRequestList:" + json);

                    JSONObject object = new JSONObject(json);
                    String errDesc = object.optString("errDesc");
                    int ret = object.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // errDesc carries the record array as a JSON string on success and a
                        // message otherwise.
                        List<ETBRecordEntity> tempList = new Gson().fromJson(errDesc,
                                new TypeToken<List<ETBRecordEntity>>() {
                                }.getType());
                        if (tempList != null) {
                            datas.addAll(tempList);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    } else if (page > 1) {
                        // Page is backed off on a non-OK ret, a parse error or a network failure,
                        // so the next scroll retries the same page.
                        page--;
                    }

                } catch (Exception e) {
                    if (page > 1) {
                        page--;
                    }
                    LogUtil.e("DataNiaoRecordFrag", "doRequestList fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                inLoading = false;
                if (page > 1) {
                    page--;
                }
                LogUtil.e("DataNiaoRecordFrag", "doRequestList onFailure:" + e.toString());
            }
        });

    }

}
