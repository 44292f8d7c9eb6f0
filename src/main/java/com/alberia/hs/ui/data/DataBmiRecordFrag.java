/*
 * Shows weight and body-fat records from RECORD_BMI_LIST, 20 rows per page. onCreateView wires the
 * list once and requests page 1, and the scroll listener requests the next page when the end of a
 * list holding at least one full page comes into view. A tap opens DataBmiSaveAct with the tapped
 * record, and a confirmed long press deletes that record on the server, after which refrshData
 * empties the list and reloads from page 1. The scroll listener and the network callbacks share
 * page, inLoading, isBottom and requestSeq, and callbacks of a superseded list request change none
 * of them.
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.adapter.BmiRecordAdapter;
import com.alberia.hs.entity.RecordBmiEntity;
import com.alberia.hs.entity.UpdateIndexEvent;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.utils.LoadDialogUtils;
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

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 智能体脂秤记录
 */
public class DataBmiRecordFrag extends BaseFrag {


    /**
     * Cached after the first inflation, so a recreated view reuses this layout with its listeners
     * and loaded rows.
     */
    private View mRootView;
    private String TAG = "DataBmiRecordFrag";
    private ListView lvData;
    /**
     * Backing list handed to the adapter. Pages are appended to it and only refrshData empties it,
     * and the click handlers read rows from it by the id the list reports.
     */
    private List<RecordBmiEntity> datas = new ArrayList<RecordBmiEntity>();
    private BmiRecordAdapter adapter;
    /**
     * Page size sent as "numbers", and also the row count the list must hold before the scroll
     * listener asks for more pages.
     */
    private int maxItemCount = 20;
    /**
     * Latch that lets one next-page request start each time the end of the list is reached. It is
     * cleared once the end is out of view or the list is shorter than one page.
     */
    private boolean isBottom = false;
    private boolean inLoading = false; //正在加载数据
    /**
     * Incremented by each list request. A callback holding an older number belongs to a superseded
     * request and returns without touching any state.
     */
    private int requestSeq = 0;
    private int page = 1;
    private LoadDialogUtils loadDialogUtils;

    public static DataBmiRecordFrag newInstance() {
        return new DataBmiRecordFrag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fragment views can be recreated after onDestroyView. Returning the cached root keeps the
        // existing rows and skips a second page-1 request.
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
                // Example: with 20 rows loaded and rows 12 to 19 visible, 12 + 8 equals
                // totalItemCount 20, so page 2 is requested. A list under 20 rows never requests
                // another page.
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
                RecordBmiEntity recordEntity = datas.get((int) id);
                if (recordEntity != null) {
                    Intent intent = new Intent(getContext(), DataBmiSaveAct.class);
                    intent.putExtra("record", recordEntity);
                    startActivity(intent);
                }
            }
        });

        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int index = (int) id;
                final RecordBmiEntity recordEntity = datas.get(index);
                if (recordEntity != null) {
                    // Remembered so that, after a successful delete, only removing the row at
                    // index 0 posts the UpdateIndexEvent.
                    final boolean isFirst = index == 0;
                    DialogHelper.showHintDialog3(getActivity(),
                            getString(R.string.report_del_title),
                            getString(R.string.report_del_msg),
                            getString(R.string.cancel_label),
                            getString(R.string.confirm_label),
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    doRequestDelFood(recordEntity, isFirst);
                                    dialog.dismiss();
                                }
                            }, null
                            , R.color.main_theme_color);
                }
                return true;
            }
        });

        loadDialogUtils = new LoadDialogUtils(getContext());

    }


    /**
     * 删除体脂记录
     */
    private void doRequestDelFood(RecordBmiEntity recordEntity, boolean isFirst) {
        HashMap<String, Object> params = new HashMap<>();
        // The record id is appended as a path segment, e.g. id 42 gives RECORD_BMI_URL + "/42".
        // The params map stays empty.
        String url = HttpConstants.RECORD_BMI_URL + "/" + recordEntity.id;
        loadDialogUtils.startLoading("");

        OkHttpManager.getInstance().deleteByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d("", "doRequestDelFood:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        if (isFirst) {
                            UpdateIndexEvent event = new UpdateIndexEvent();
                            event.type = 6;
                            EventBus.getDefault().post(event);
                        }
                        refrshData();
                    } else {
                        // getContext() is null if the fragment detached before the response
                        // arrived, and the toast is skipped then.
                        if (getContext() != null) AppToastUtil.showShortToast(getContext(), errDesc);
                    }

                } catch (Exception e) {
                    if (getContext() != null) AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestDelFood fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                if (getContext() != null) AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestDelFood onFailure:" + e.toString());
            }
        });
    }


    private void refrshData() {
        // The adapter is told the list is empty before the reload, so removed rows do not stay on
        // screen while page 1 loads. The new request also makes any list load still in flight
        // stale through requestSeq.
        page = 1;
        datas.clear();
        adapter.notifyDataSetChanged();
        doRequestBmiList();
    }


    /**
     * Requests one page of maxItemCount records and appends it to datas. Rows from earlier pages
     * are kept. Failures are logged and step the page back, and the list stays unchanged.
     */
    private void doRequestBmiList() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("numbers", maxItemCount);
        // Captured per request so the callbacks below can tell whether a newer request, e.g. from
        // refrshData, has replaced this one.
        final int seq = ++requestSeq;
        inLoading = true;
        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_BMI_LIST, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // A stale response is dropped entirely, and inLoading stays set until the newer
                // request's callback clears it.
                if (seq != requestSeq) {
                    return;
                }
                inLoading = false;
                try {
                    LogUtil.d(TAG, "doRequestList:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // On success the errDesc field holds the JSON array of records, which Gson
                        // maps to a list of RecordBmiEntity.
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
                if (seq != requestSeq) {
                    return;
                }
                inLoading = false;
                if (page > 1) {
                    page--;
                }
                LogUtil.e(TAG, "doRequestList onFailure:" + e.toString());
            }
        });
    }
}
