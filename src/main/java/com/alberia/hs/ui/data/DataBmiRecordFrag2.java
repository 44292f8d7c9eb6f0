/*
 * Shows the weight and body-fat records selected by the host activity's fromUid, loaded 20 rows
 * per page. onCreateView wires the list once and requests page 1, and the scroll listener requests
 * each further page when the end of a full list comes into view. A tap opens DataBmiSaveAct with
 * the tapped record, and there is no long-press delete. page, inLoading and isBottom are shared
 * between the scroll listener and the network callbacks, and with no request counter every
 * callback updates them.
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
import com.alberia.hs.adapter.BmiRecordAdapter;
import com.alberia.hs.entity.RecordBmiEntity;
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

/**
 * 智能体脂秤记录
 */
public class DataBmiRecordFrag2 extends BaseFrag {


    /**
     * Cached so a recreated view keeps its rows and does not request page 1 a second time.
     */
    private View mRootView;
    private String TAG = "DataBmiRecordFrag";
    private ListView lvData;
    private List<RecordBmiEntity> datas = new ArrayList<RecordBmiEntity>();
    private BmiRecordAdapter adapter;
    private int maxItemCount = 20;
    /**
     * Latch so that one next-page request starts each time the end of the list is reached. It is
     * cleared once the end leaves view.
     */
    private boolean isBottom = false;
    private boolean inLoading = false; //正在加载数据
    private int page = 1;

    public static DataBmiRecordFrag2 newInstance() {
        return new DataBmiRecordFrag2();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView != null) {
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.a_common_list, null);
        initView(mRootView);

        doRequestBmiList();

        return mRootView;
    }


    private void initView(View inflate) {
        lvData = (ListView) inflate.findViewById(R.id.lv_data);
        adapter = new BmiRecordAdapter(getContext(), datas);
        lvData.setAdapter(adapter);
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 rows with rows 12 to 19 visible gives 12 + 8 == 20, so page 2 is
                // requested. A list under 20 rows never pages.
                if (totalItemCount >= maxItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (!isBottom && !inLoading) {
                        isBottom = true;
                        page++;
                        doRequestBmiList();
                    }
                } else {
                    isBottom = false;

                }
            }
        });

        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id the list reports is used as the index into datas.
                RecordBmiEntity recordEntity = datas.get((int) id);
                if (recordEntity != null) {
                    Intent intent = new Intent(getContext(), DataBmiSaveAct.class);
                    intent.putExtra("record", recordEntity);
                    startActivity(intent);
                }
            }
        });



    }


    /**
     * Loads one page of another user's records and appends it to datas. Failures revert the page.
     */
    private void doRequestBmiList() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("numbers", maxItemCount);
        // The host activity must be a DataRecordAct2 and the fragment attached, or this cast or
        // the getActivity() dereference throws before any request is sent.
        params.put("fromUid", ((DataRecordAct2) getActivity()).fromUid);
        inLoading = true;
        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_BMI_LIST, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // Cleared before parsing so a malformed response does not block later scroll
                // loads.
                inLoading = false;
                try {
                    LogUtil.d(TAG, "doRequestList:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // errDesc carries the JSON array of records when ret is OK.
                        List<RecordBmiEntity> records = new Gson().fromJson(errDesc, new TypeToken<List<RecordBmiEntity>>() {
                        }.getType());

                        if (records != null) {
                            datas.addAll(records);
                            if (adapter != null) {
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
                    LogUtil.e(TAG, "doRequestList fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                inLoading = false;
                LogUtil.e(TAG, "doRequestList onFailure:" + e.toString());
                if (page > 1) {
                    page--;
                }
            }
        });
    }
}
