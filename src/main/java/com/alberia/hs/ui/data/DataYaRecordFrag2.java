/*
 * Shows a paged list of RecordYaEntity records for the fromUid held by the host DataRecordAct2. It
 * has no delete action and no request sequencing. doRequestYaList loads maxItemCount records per
 * page and appends them to datas, which the adapter displays. Reaching the last row advances page
 * and loads again, and tapping a row opens DataXueYaSaveAct with that record.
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
import com.alberia.hs.adapter.YaRecordAdapter;
import com.alberia.hs.entity.RecordYaEntity;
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

public class DataYaRecordFrag2 extends BaseFrag{
    private String TAG = "DataYaRecordFrag";
    private ListView lvData;
    private View mRootView;
    private List<RecordYaEntity> datas = new ArrayList<>();
    private YaRecordAdapter adapter;

    public static DataYaRecordFrag2 newInstance() {
        DataYaRecordFrag2 fragment = new DataYaRecordFrag2();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached root keeps the loaded rows and avoids a second first-page request
        // when the view is rebuilt.
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.a_common_list, null);
        initView(mRootView);
        doRequestYaList();
        return mRootView;
    }

    private void initView(View mRootView) {
        lvData = mRootView.findViewById(R.id.lv_data);
        adapter = new YaRecordAdapter(getContext(), datas);
        lvData.setAdapter(adapter);
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int totalItemCount) {
                // Fewer rows than one page disables paging. With 20 rows, first visible 12 and 8
                // visible, 12 + 8 = 20 triggers the next page.
                if (totalItemCount < maxItemCount) {
                    isBottom = false;//条目少于最大条目，不能滑动到底部，初始化为false
                } else {
                    if ((i + i1) == totalItemCount) {// 说明是滑动到底部，执行读下一页的操作
                        // isBottom allows one request per arrival at the bottom, and inLoading
                        // blocks a new page while one is outstanding.
                        if (isBottom) {
                            return;
                        }
                        if (inLoading) {
                            return;
                        }
                        isBottom = true;
                        page++;
                        doRequestYaList();
                    } else {
                        isBottom = false;
                    }
                }
            }
        });
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row id doubles as the index into datas, so ids must equal list positions.
                RecordYaEntity entity = datas.get((int)l);
                if (entity != null) {
                    Intent intent = new Intent(getContext(),DataXueYaSaveAct.class);
                    intent.putExtra("record",entity);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * maxItemCount is both the page size sent as "numbers" and the paging threshold in onScroll.
     */
    private int maxItemCount = 20;
    private boolean isBottom = false;
    private boolean inLoading = false; // 是否正在加载，避免重复加载
    private int page = 1;
    private void doRequestYaList() {
        inLoading = true;
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("page",page);
        paramMap.put("numbers",maxItemCount);
        // The cast requires the host to be DataRecordAct2; any other host throws
        // ClassCastException here. fromUid is read again on every page request.
        paramMap.put("fromUid",((DataRecordAct2)getActivity()).fromUid);
        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_XY_LIST, paramMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String respone) {
                inLoading = false;
                try {
                    LogUtil.d(TAG,"doRequestList:"+respone);
                    JSONObject json = new JSONObject(respone);
                    String errDesc = json.optString("errDesc");
                    int errCode = json.optInt("ret");
                    if (errCode == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        // errDesc carries the records as a JSON array string. This local list
                        // shadows the field, hence the qualified this.datas for the append.
                        List<RecordYaEntity> datas = gson.fromJson(errDesc, new TypeToken<List<RecordYaEntity>>() {
                        }.getType());
                        if (datas != null) {
                            DataYaRecordFrag2.this.datas.addAll(datas);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (page > 1) {
                        // A failed page is undone so the next bottom scroll retries it, and page
                        // never goes below 1.
                        page--;
                    }
                } catch (Exception e) {
                    if (page > 1) {
                        page--;
                    }
                    LogUtil.e(TAG,"doRequestList fail:"+e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException ex) {
                inLoading = false;
                if (page > 1) {
                    page--;
                }
                LogUtil.e(TAG,"doRequestList onFailure:"+ex.toString());
            }
        });
    }
}
