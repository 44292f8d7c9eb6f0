/*
 * Shows a paged list of ETBRecordEntity records from RECORD_XZ_LIST, adding each page to the
 * shared datas list that XueZhiAdapter draws. Scrolling to the bottom of a full list moves page
 * forward and asks for the next page. Tapping a row opens DataETBSaveAct with that record, and a
 * long press asks whether to delete it. A successful delete calls refrshData, which resets page,
 * clears datas and bumps loadGeneration so that responses to earlier requests are dropped. The
 * page, isBottom, inLoading and loadGeneration fields keep one page request in flight and undo a
 * page advance when a load fails.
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
import com.alberia.hs.adapter.XueZhiAdapter;
import com.alberia.hs.entity.ETBRecordEntity;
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

public class DataZhiRecordFrag extends BaseFrag {
    private String TAG = "DataZhiRecordFrag";
    private View mRootView;
    private ListView lvData;
    private XueZhiAdapter adapter;
    private LoadDialogUtils loadDialogUtils;

    /**
     * Backing list shared by reference with the adapter; it is only changed in place (addAll,
     * clear) and then notifyDataSetChanged is called, so the field is never reassigned.
     */
    private List<ETBRecordEntity> datas = new ArrayList<>();
    /**
     * Page size sent as "numbers"; also the smallest row count at which bottom-of-list paging is
     * allowed.
     */
    private int maxItemCount = 20;
    /**
     * Set once a scroll to the bottom has started a load, so further onScroll calls at the same
     * bottom position do not request again; cleared when the list is no longer at the bottom.
     */
    private boolean isBottom = false;
    private boolean inLoading = false;
    /**
     * Incremented on each refresh; a list request captures it and ignores its own callback if it
     * has changed since.
     */
    private int loadGeneration = 0;
    /**
     * 1-based page number for the next or current list request.
     */
    private int page = 1;

    public static DataZhiRecordFrag newInstance() {
        DataZhiRecordFrag fragment = new DataZhiRecordFrag();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so re-creating the view reuses it without a second inflate
        // or initial request.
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
                // Example: after page 1 returns 20 rows, totalItemCount is 20; with
                // firstVisibleItem 12 and visibleItemCount 8 the sum equals 20, so page becomes 2
                // and the next page loads. A first page of only 7 rows never pages.
                if (totalItemCount >= maxItemCount//列表至少有一整页时才分页
                        && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isBottom && !inLoading) {
                        isBottom = true;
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
                // Indexes datas by the adapter's row id rather than by position, so the adapter's
                // ids must match list indexes.
                ETBRecordEntity entity = datas.get((int) id);
                if (entity != null) {
                    // Sets type 4 on the stored entity itself before passing it to DataETBSaveAct.
                    entity.type = 4;
                    Intent intent = new Intent(getContext(), DataETBSaveAct.class);
                    intent.putExtra("record", entity);
                    startActivity(intent);
                }
            }
        });

        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int finalPosition = (int) id;
                ETBRecordEntity entity = datas.get(finalPosition);
                if (entity != null) {
                    // Captured now because the dialog callback runs later; deleting row 0 also
                    // posts an UpdateIndexEvent after success.
                    boolean isFirst = (finalPosition == 0);
                    DialogHelper.showHintDialog3(getActivity(), getString(R.string.report_del_title),
                            getString(R.string.report_del_msg),
                            getString(R.string.cancel_label),
                            getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    doRequestDelFood(entity, isFirst);
                                    dialog.dismiss();
                                }
                            }, null, R.color.main_theme_color);
                }
                // Returning true consumes the long press, so a normal click is not delivered as
                // well.
                return true;
            }
        });

        loadDialogUtils = new LoadDialogUtils(getContext());
    }

    /**
     * Reloads from page 1: bumping loadGeneration makes any in-flight list response be discarded,
     * and clearing datas and notifying empties the list before the new first page arrives.
     */
    private void refrshData() {
        page = 1;
        loadGeneration++;
        datas.clear();
        adapter.notifyDataSetChanged();
        doRequestXZList();
    }

    /**
     * Deletes one record by appending its id to RECORD_XZ_URL with an empty parameter map; the
     * loading dialog opened here is closed at the start of both callbacks.
     */
    private void doRequestDelFood(ETBRecordEntity entity, boolean isFirst) {
        HashMap<String, Object> params = new HashMap<>();
        String url = HttpConstants.RECORD_XZ_URL + "/" + entity.id;
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().deleteByAsyn(url, params, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String result) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d("", "doRequestDelFood:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    String errDesc = jsonObject.optString("errDesc");
                    int errCode = jsonObject.optInt("ret");
                    // On success the whole list is reloaded instead of removing the row locally.
                    if (errCode == HttpConstants.serverRequestOK) {
                        refrshData();
                        // Only deleting the first row posts an UpdateIndexEvent with type 4 to
                        // EventBus subscribers.
                        if (isFirst) {
                            UpdateIndexEvent event = new UpdateIndexEvent();
                            event.type = 4;
                            EventBus.getDefault().post(event);
                        }
                    } else {
                        // getContext() is null once the fragment is detached, so the toast is
                        // skipped then.
                        if (getContext() != null) AppToastUtil.showShortToast(getContext(), errDesc);
                    }
                } catch (Exception e) {
                    // JSON parse errors reach this catch and are reported as a network error.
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

    private void doRequestXZList() {

        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("numbers", maxItemCount);
        // Marks a request in flight so onScroll will not start another page until this one
        // finishes.
        inLoading = true;
        final int generation = loadGeneration;
        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_XZ_LIST, params, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String result) {
                // The response belongs to a request made before a refresh; dropping it keeps old
                // rows out of the cleared list.
                if (generation != loadGeneration) {
                    return;
                }
                inLoading = false;
                try {
                    LogUtil.d(TAG, "doRequestXZList:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    String errDesc = jsonObject.optString("errDesc");
                    int errCode = jsonObject.optInt("ret");
                    if (errCode == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        // With ret equal to serverRequestOK, the record array arrives as a JSON
                        // string in the errDesc field. This local list shadows the field, hence
                        // the qualified DataZhiRecordFrag.this.datas below.
                        List<ETBRecordEntity> datas = gson.fromJson(errDesc, new TypeToken<List<ETBRecordEntity>>() {
                        }.getType());
                        if (datas != null) {
                            DataZhiRecordFrag.this.datas.addAll(datas);
                            if (DataZhiRecordFrag.this.adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Undoes the page advance so the next bottom scroll retries the same page;
                    // page never drops below 1.
                    if (page > 1) {
                        page--;
                    }
                    LogUtil.e(TAG, "doRequestXZList fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Only the current generation may clear inLoading and roll back page, since a
                // refresh has already reset page for a newer request.
                if (generation == loadGeneration) {
                    inLoading = false;
                    if (page > 1) {
                        page--;
                    }
                }
                LogUtil.e(TAG, "doRequestXZList onFailure:" + e.toString());
            }
        });
    }
}
