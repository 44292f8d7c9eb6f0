/*
 * Shows the same paged record list as the owner's view, but for another user, whose id comes from
 * the hosting DataRecordAct2 and is sent as fromUid. onCreateView builds the view once and loads
 * page 1. A scroll to the end of a list of at least maxItemCount rows raises page and loads the
 * next page into datas, the list the adapter displays. Failures lower page again. This list has no
 * long-press delete and no sequence check on replies.
 */
package com.alberia.hs.ui.data;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.TangRecordAdapter;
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

/**
 * 糖列表
 */
public class DataTangRecordFrag2 extends BaseFrag {

    private String TAG = "DataTangRecordFrag";
    private View mRootView;
    private ListView lvData;
    private List<ETBRecordEntity> datas = new ArrayList<>();
    private TangRecordAdapter adapter;
    /**
     * Both the "numbers" page size and the row count the list must hold before scrolling can load
     * more.
     */
    private int maxItemCount = 20;
    /**
     * Set on the first scroll event that reaches the bottom and cleared once the last row is no
     * longer visible, so one arrival sends one request.
     */
    private boolean isBottom = false;
    /**
     * Cleared by whichever reply arrives, since replies carry no request number here.
     */
    private boolean inLoading = false;
    private int page = 1;
    public DataTangRecordFrag2() {
        super();
    }

    public static DataTangRecordFrag2 newInstance() {
        return new DataTangRecordFrag2();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A recreated view reuses the cached root, so initView and the first load run once per
        // fragment instance.
        if (null != mRootView) {
            return mRootView;
        } else {
            mRootView = inflater.inflate(R.layout.f_record_tang, null);
        }
        initView(mRootView);
        doRequestTangList();
        return mRootView;
    }




    private void initView(View view) {
        lvData = view.findViewById(R.id.lv_data);
        adapter = new TangRecordAdapter(getContext(), datas);
        lvData.setAdapter(adapter);
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // E.g. 20 rows with rows 14 to 19 visible gives 14 + 6 == 20, which raises page to
                // 2 and loads it.
                if (totalItemCount >= maxItemCount && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isBottom && !inLoading) {
                        isBottom = true;
                        page++;

                        doRequestTangList();
                    }
                } else {
                    isBottom = false;
                }
            }
        });
    }


    /**
     * 请求血糖记录列表
     */
    private void doRequestTangList() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("numbers", maxItemCount);
        // The cast requires the hosting activity to be a DataRecordAct2; any other host throws
        // ClassCastException before the request is sent.
        params.put("fromUid", ((DataRecordAct2)getActivity()).fromUid);
        inLoading = true;

        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_XT_LIST, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                inLoading = false;
                try {
                    LogUtil.d(TAG, "doRequestList:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // On success errDesc carries the JSON array of records, not an error text.
                        List<ETBRecordEntity> object = new Gson().fromJson(errDesc, new TypeToken<List<ETBRecordEntity>>() {
                        }.getType());
                        if (object != null) {
                            datas.addAll(object);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (page > 1) {
                        // Lowering page lets the next scroll to the bottom request the same page
                        // again; page 1 is never lowered.
                        page--;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "doRequestList fail:" + e.toString());
                    if (page > 1) {
                        page--;
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                inLoading = false;
                LogUtil.e(TAG, "doRequestList onFailure:" + e.toString());
                // Same step back as the other failure paths, so all failures leave page pointing
                // at the last page that loaded.
                if (page > 1) {
                    page--;
                }
            }
        });
    }
}
