/*
 * Shows the user's ECG record history as a paged list, loading one page of up to maxItemCount
 * records per request and appending it when the user scrolls to the bottom. onCreateView inflates
 * once, wires the list in initView and asks for the first page. The scroll listener advances page
 * and calls doRequestEcgList, whose callback appends parsed rows to datas, the list the adapter
 * reads, or steps page back on failure. inLoading and isBottom together allow one page request per
 * arrival at the bottom. Tapping a row opens DataEcgResultAct with that record's id.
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
import com.alberia.hs.adapter.EcgRecordAdapter;
import com.alberia.hs.entity.EcgRecordEntity;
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

public class DataEcgRecordFrag2 extends BaseFrag {


    private View mRootView;
    private ListView lvData;
    private String TAG = "DataEcgRecordFrag";
    private List<EcgRecordEntity> datas = new ArrayList<>();
    private EcgRecordAdapter adapter;
    /**
     * Page size sent as numbers, and also the minimum row count before scrolling can ask for the
     * next page, so a first page shorter than 20 rows never triggers paging.
     */
    private int maxItemCount = 20;
    /**
     * True while the list rests at its last row after a request was started there; cleared once
     * the user scrolls away, so staying at the bottom fires only one request.
     */
    private boolean isBottom = false;
    private boolean inLoading = false;
    /**
     * 1-based number of the last page requested; failures step it back so the next bottom scroll
     * retries the same page.
     */
    private int page = 1;

    public DataEcgRecordFrag2() {
    }

    public static DataEcgRecordFrag2 newInstance() {
        DataEcgRecordFrag2 fragment = new DataEcgRecordFrag2();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A later call returns the cached view, so the rows already loaded and the page counter
        // are kept and no new first-page request is sent.
        if(mRootView !=null){
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.a_common_list,null);
        initView(mRootView);
        doRequestEcgList();
        return mRootView;
    }

    private void initView(View rootView) {
        lvData = (ListView) rootView.findViewById(R.id.lv_data);
        adapter = new EcgRecordAdapter(getContext(), datas);
        lvData.setAdapter(adapter);
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 rows loaded, first visible row 13, 7 rows visible: 13 + 7 == 20, so
                // page goes from 1 to 2 and a request starts. onScroll keeps firing while the list
                // rests there; the two flags stop repeats.
                if (totalItemCount >= maxItemCount && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isBottom && !inLoading) {
                        isBottom = true;
                        page++;
                        doRequestEcgList();
                    }
                } else {
                    isBottom = false;
                }
            }
        });

        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter's row id is used as the index into datas.
                EcgRecordEntity entity = datas.get((int) id);
                if(entity != null){
                    Intent intent = new Intent(getContext(),DataEcgResultAct.class);
                    intent.putExtra("id",entity.id);
                    startActivity(intent);
                }

            }
        });

    }


    /**
     * 获取历史记录列表
     */
    private void doRequestEcgList() {

        // Query is page, page size and the host activity's fromUid; the cast requires the fragment
        // to be hosted by DataRecordAct2.
        Map<String, Object> params = new HashMap<>();
        params.put("page",page);
        params.put("numbers", maxItemCount);
        params.put("fromUid", ((DataRecordAct2)getActivity()).fromUid);
        // Set before the async call and cleared in both callbacks, so onScroll cannot start a
        // second request meanwhile.
        inLoading = true;
        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_ECG_LIST, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                inLoading = false;
                try {
                    LogUtil.d(TAG, "doRequestList:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");

                    // On success the record list arrives as a JSON string inside errDesc. Other
                    // ret values step the page back.
                    if (ret == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        List<EcgRecordEntity> list = gson.fromJson(errDesc, new TypeToken<List<EcgRecordEntity>>() {
                        }.getType());
                        if (list != null) {
                            // Appended, not replaced: datas is the adapter's list, so notifying
                            // shows the new page below the old rows. An empty page adds nothing
                            // and does not step page back.
                            datas.addAll(list);
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    } else if (page > 1) {
                        page--;
                    }
                } catch (Exception e) {
                    // Parse errors step the page back; the rows already shown stay unchanged.
                    if (page > 1) {
                        page--;
                    }
                    LogUtil.e(TAG, "doRequestList fail:"+e.toString());
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(IOException e) {
                inLoading = false;
                // Page 1 is never stepped below 1; for later pages the decrement makes the next
                // bottom scroll request the same page again.
                if (page > 1) {
                    page--;
                }
                LogUtil.e(TAG,"doRequestList onFailure:"+e.toString());
            }
        });

    }

}
