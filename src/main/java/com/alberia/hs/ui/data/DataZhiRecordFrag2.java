/*
 * Read-only form of the record list: it pages ETBRecordEntity rows from RECORD_XZ_LIST for the
 * fromUid of the hosting DataRecordAct2 and opens DataETBSaveAct on tap, with no delete or
 * refresh. The scroll listener sets inLoading and moves page forward before calling
 * doRequestXZList. Every callback path clears inLoading and, past page 1, rolls page back when no
 * page was added.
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
import com.alberia.hs.adapter.XueZhiAdapter;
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

public class DataZhiRecordFrag2 extends BaseFrag {
    private String TAG = "DataZhiRecordFrag";
    private View mRootView;
    private ListView lvData;
    private XueZhiAdapter adapter;

    private List<ETBRecordEntity> datas = new ArrayList<>();
    /**
     * Page size sent as "numbers", and the row count the list must reach before paging at the
     * bottom.
     */
    private int maxItemCount = 20;
    /**
     * Blocks repeat requests while the list stays scrolled to the bottom; reset once it scrolls
     * away.
     */
    private boolean isBottom = false;
    /**
     * Set by the scroll listener, not by doRequestXZList, so the initial load from onCreateView is
     * not covered by it.
     */
    private boolean inLoading = false;
    private int page = 1;

    public static DataZhiRecordFrag2 newInstance() {
        DataZhiRecordFrag2 fragment = new DataZhiRecordFrag2();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the cached view, skipping inflation and the initial request.
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.a_common_list, null);
        initView(mRootView);
        doRequestXZList();
        return mRootView;
    }

    private void initView(View view) {
        lvData = (ListView) view.findViewById(R.id.lv_data);

        adapter = new XueZhiAdapter(getContext(), datas);
        lvData.setAdapter(adapter);

        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            /**
             * 滚动到底部时加载下一页
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with 20 rows loaded, firstVisibleItem 13 plus visibleItemCount 7
                // reaches 20 and starts page 2; fewer than 20 rows never pages.
                if (totalItemCount >= maxItemCount//列表至少有一整页时才分页
                        && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isBottom && !inLoading) {
                        isBottom = true;
                        // Set before the request so a quick second onScroll cannot start a
                        // duplicate load.
                        inLoading = true;
                        page++;
                        doRequestXZList();
                    }
                } else {
                    isBottom = false;
                }
            }
        });

        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the adapter's row id as the index into datas, so ids must equal positions.
                ETBRecordEntity entity = datas.get((int) id);
                if (entity != null) {
                    entity.type = 4;
                    Intent intent = new Intent(getContext(), DataETBSaveAct.class);
                    intent.putExtra("record", entity);
                    startActivity(intent);
                }
            }
        });


    }

    private void doRequestXZList() {

        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("numbers", maxItemCount);
        // Casts the host activity, so this fragment must be attached to DataRecordAct2 when a
        // request is built.
        params.put("fromUid", ((DataRecordAct2) getActivity()).fromUid);
        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_XZ_LIST, params, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String result) {
                inLoading = false;
                try {
                    LogUtil.d(TAG, "doRequestXZList:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    String errDesc = jsonObject.optString("errDesc");
                    int errCode = jsonObject.optInt("ret");
                    // On success the records arrive as a JSON array string in errDesc and are
                    // appended to the shared list.
                    if (errCode == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        List<ETBRecordEntity> datas = gson.fromJson(errDesc, new TypeToken<List<ETBRecordEntity>>() {
                        }.getType());
                        if (datas != null) {
                            DataZhiRecordFrag2.this.datas.addAll(datas);
                            if (DataZhiRecordFrag2.this.adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (page > 1) {
                        page--;
                    }
                } catch (Exception e) {
                    if (page > 1) {
                        page--;
                    }
                    LogUtil.e(TAG, "doRequestXZList fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "doRequestXZList onFailure:" + e.toString());
                // Clears the flag and undoes the page advance; page stays at least 1.
                inLoading = false;
                if (page > 1) {
                    page--;
                }
            }
        });
    }
}
