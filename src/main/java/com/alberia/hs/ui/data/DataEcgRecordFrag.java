/*
 * Lists the user's ECG records from the server in pages of 20 and loads the next page when the
 * list is scrolled to its end. Tapping a row opens DataEcgResultAct with the record id. A long
 * press asks to delete the record, sends a delete request and, on success, reloads from page 1,
 * posting an UpdateIndexEvent when the deleted row was at the top. requestSeq discards responses
 * from superseded list requests, while inLoading and isBottom stop scrolling from firing repeated
 * loads.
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
import com.alberia.hs.adapter.EcgRecordAdapter;
import com.alberia.hs.entity.EcgRecordEntity;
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
 * ecg 记录界面
 */
public class DataEcgRecordFrag extends BaseFrag {
    /**
     * The root view is kept, so a second onCreateView returns the same view without requesting the
     * list again.
     */
    private View mRootView;

    private EcgRecordAdapter adapter;
    private ListView lvData;
    private String TAG = "DataEcgRecordFrag";

    private List<EcgRecordEntity> datas = new ArrayList<>();
    private LoadDialogUtils loadDialogUtils;


    /**
     * Sent as the page size. It is also the row count a list needs before scrolling can load more.
     */
    private int maxItemCount = 20;
    /**
     * Set when a bottom-triggered load fires and cleared once the list is no longer at the bottom,
     * so staying at the bottom loads only one page.
     */
    private boolean isBottom = false;
    /**
     * True from sending a list request until its response or failure. Stale callbacks return
     * before clearing it.
     */
    private boolean inLoading = false;
    private int page = 1;
    /**
     * Each list request takes the next number. Callbacks whose number is not the latest return
     * early.
     */
    private int requestSeq = 0;

    public static DataEcgRecordFrag newInstance() {
        DataEcgRecordFrag fragment = new DataEcgRecordFrag();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.a_common_list, null);
        initView(mRootView);
        doRequestEcgList();
        return mRootView;
    }

    private void initView(View mRootView) {
        lvData = mRootView.findViewById(R.id.lv_data);
        adapter = new EcgRecordAdapter(getContext(), datas);
        lvData.setAdapter(adapter);
        //添加新的监听器
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //判断是否滚到最后一行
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the record id is passed, as extra "id". DataEcgAct instead passes the whole
                // entity as "entity".
                EcgRecordEntity ecgRecordEntity = datas.get((int) id);
                if(ecgRecordEntity != null){
                    Intent intent = new Intent(getContext(),DataEcgResultAct.class);
                    intent.putExtra("id",ecgRecordEntity.id);
                    startActivity(intent);
                }
            }
        });

        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int selId = (int) id;
                final EcgRecordEntity ecgRecordEntity = datas.get(selId);
                // Captured when the dialog opens, so it describes the row as it stood at that
                // moment.
                final boolean isFirst = (selId == 0);
                if (ecgRecordEntity != null) {
                    DialogHelper.showHintDialog3(getActivity(), getString(R.string.report_del_title), getString(R.string.report_del_msg), getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            doRequestDelFood(ecgRecordEntity, isFirst);
                            dialog.dismiss();
                        }
                    }, null, R.color.main_theme_color);
                }
                return true;
            }
        });
       // The loading dialog is used only while a delete request runs.
       loadDialogUtils = new LoadDialogUtils(getContext());
    }

    private void refrshData() {
        // Restarts at page 1 and empties the list first, so the reloaded pages replace the old
        // rows instead of being added to them.
        page = 1;
        datas.clear();
        adapter.notifyDataSetChanged();
        doRequestEcgList();
    }

    /**
     * 删除数据
     */
    private void doRequestDelFood(final EcgRecordEntity ecgRecordEntity, final boolean isFirst) {
        Map<String, Object> map = new HashMap<>();
        // The record id is appended as the last path segment of the record URL.
        String url = HttpConstants.RECORD_ECG_URL + "/" +ecgRecordEntity.id;
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance(). deleteByAsyn(url, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call arg0, String json) {
                try {
                    // The dialog is closed first, whatever the outcome.
                    loadDialogUtils.closeDialog();
                    LogUtil.d("", "doRequestDelFood:" + json);
                    JSONObject jsonObject = new JSONObject(json);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    // On success the top-row event (type 1) is posted before the reload. A non-OK
                    // ret shows the server's errDesc as a toast.
                    if (ret == HttpConstants.serverRequestOK) {
                        if(isFirst){
                            UpdateIndexEvent updateIndexEvent = new UpdateIndexEvent();
                            updateIndexEvent.type = 1;
                            EventBus.getDefault().post(updateIndexEvent);
                        }
                        refrshData();
                    } else {
                        // The context is checked because the fragment may have been detached by
                        // the time the callback runs.
                        if (getContext() != null) AppToastUtil.showShortToast(getContext(), errDesc);
                    }

                } catch (Exception e) {
                    // A reply that cannot be parsed is shown as a network error.
                    if (getContext() != null) AppToastUtil.showShortToast(getContext(),getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestDelFood fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException arg0) {
                loadDialogUtils.closeDialog();
                if (getContext() != null) AppToastUtil.showShortToast(getContext(),getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestDelFood onFailure:" + arg0.toString());
            }
        });
    }


    /**
     * 请求数据列表
     * page      页码
     * numbers   分页的数据条数
     */
    private void doRequestEcgList() {
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("numbers", maxItemCount);
        // Taken before sending, so a later request, such as a refresh after a delete, makes this
        // one stale.
        final int seq = ++requestSeq;
        inLoading = true;
        OkHttpManager.getInstance(). getByAsyn(HttpConstants.RECORD_ECG_LIST, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call arg0, String json) {
                // Returns before touching inLoading or page, so a stale reply cannot clear the
                // flag of the newer request that is still running.
                if (seq != requestSeq) {
                    return;
                }
                inLoading = false;
                try {

                    LogUtil.d(TAG, "doRequestList:" + json);
                    JSONObject jsonObject = new JSONObject(json);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // On success the record list arrives inside the errDesc field. A non-OK
                        // ret or unparsable body adds nothing and steps the page back.
                        List<EcgRecordEntity> result = new Gson().fromJson(errDesc, new TypeToken<List<EcgRecordEntity>>() {
                        }.getType());
                        if(result != null){
                            // Pages accumulate, with each successful page appended after the rows
                            // already shown.
                            datas.addAll(result);
                            if(adapter != null){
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
            public void onFailure(IOException arg0) {
                // Failures are logged even when stale; only the latest request changes state.
                LogUtil.e(TAG, "doRequestList onFailure:" + arg0.toString());
                if (seq != requestSeq) {
                    return;
                }
                // Clears the flag so scrolling can retry; page 1 is never rolled below 1.
                inLoading = false;
                if (page > 1) {
                    page--;
                }
            }
        });
    }

}
