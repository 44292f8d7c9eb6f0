/*
 * Shows a paged list of records fetched from the RECORD_XT_LIST endpoint, and lets a long press
 * delete one record. onCreateView builds the view once and loads page 1. Scrolling to the end of a
 * full list moves page forward and loads the next page, which is appended to datas; datas is the
 * same list the adapter displays. A failed load moves page back so the same page is asked for
 * again. requestSeq drops responses from superseded loads. A confirmed delete clears the list and
 * reloads from page 1 through refrshData.
 */
package com.alberia.hs.ui.data;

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
import com.alberia.hs.adapter.TangRecordAdapter;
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

/**
 * 糖列表
 */
public class DataTangRecordFrag extends BaseFrag {

    private String TAG = "DataTangRecordFrag";
    private View mRootView;
    private ListView lvData;
    /**
     * Owned here and shared by reference with the adapter, so every addAll or clear must be
     * followed by notifyDataSetChanged for the ListView to match.
     */
    private List<ETBRecordEntity> datas = new ArrayList<>();
    private TangRecordAdapter adapter;
    /**
     * Used both as the page size sent as "numbers" and as the row count a list must reach before
     * scrolling loads more, so a first page shorter than this never pages further.
     */
    private int maxItemCount = 20;
    /**
     * Latch that lets one arrival at the bottom start only one request; it resets only once the
     * last row is no longer the last visible one.
     */
    private boolean isBottom = false;
    /**
     * Set when a list request starts and cleared only by the callback of the latest request, so
     * scrolling cannot stack page loads.
     */
    private boolean inLoading = false;
    /**
     * Bumped for each list request; a callback whose captured number no longer matches returns
     * early, so a late reply to an older load cannot append rows or change page after a refresh.
     */
    private int requestSeq = 0;
    /**
     * One-based page index sent to the server; it is raised before a load and lowered again on
     * failure, never below 1.
     */
    private int page = 1;
    private LoadDialogUtils loadDialogUtils;
    public DataTangRecordFrag() {
        super();
    }

    public static DataTangRecordFrag newInstance() {
        return new DataTangRecordFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // When the fragment's view is created again, the cached view is reused and initView and
        // the first load are skipped, so listeners and data are set up once per instance.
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
                // Fires when the list holds at least maxItemCount rows and the last row is
                // visible; e.g. 20 rows with firstVisibleItem 12 and 8 visible gives 12 + 8 == 20,
                // which requests page 2.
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

        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // The row id l is used as the index into datas, so this relies on the adapter
                // reporting ids equal to list positions.
                final ETBRecordEntity entity = datas.get((int) l);
                if (entity != null) {
                    // Only index 0 counts as the first record; its deletion is also announced to
                    // other screens below.
                    final boolean isFirst = (int) l == 0;
                    //弹框询问
                    DialogHelper.showHintDialog3(getActivity(),
                            getString(R.string.report_del_title),
                            getString(R.string.report_del_msg),
                            getString(R.string.cancel_label),
                            getString(R.string.confirm_label),
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    doRequestDelFood(entity, isFirst);
                                    dialog.dismiss();
                                }
                            }, null, R.color.main_theme_color);
                }
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });
        loadDialogUtils = new LoadDialogUtils(getContext());
    }

    /**
     * Page goes back to 1 and the list is emptied and redrawn before the reload, so the reload's
     * rows are not appended after stale ones.
     */
    private void refrshData(){
        page = 1;
        datas.clear();
        adapter.notifyDataSetChanged();
        doRequestTangList();
    }

    /**
     * 删除数据
     */
    private void doRequestDelFood(final ETBRecordEntity entity, final boolean isFirst){

        HashMap<String, Object> params = new HashMap<>();

        // The record to delete is named by appending its id as the last path segment; the params
        // map stays empty.
        String url = HttpConstants.RECORD_XT_URL + "/" + entity.id;

        // Both callbacks close this dialog, including the catch path, which closes it first thing.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().deleteByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, "doRequestDelFood:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    // On success errDesc is ignored; otherwise it is the text shown to the user.
                    if (ret == HttpConstants.serverRequestOK) {//成功
                        if (isFirst){//如果是第一条，则刷新体检主页面
                            UpdateIndexEvent event = new UpdateIndexEvent();
                            // Type 3 is the value this screen posts when the first record was
                            // deleted; subscribers decide what it means.
                            event.type = 3;
                            EventBus.getDefault().post(event);
                        }
                        // The whole list is reloaded from page 1 instead of removing the row
                        // locally, because removing a row shifts which records each later page
                        // returns.
                        refrshData();
                    } else {//失败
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


    /**
     * 请求血糖记录列表
     */
    private void doRequestTangList() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("numbers", maxItemCount);
        // The number is captured before the request is sent so the callbacks can compare it with
        // requestSeq when they run.
        final int seq = ++requestSeq;
        inLoading = true;

        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_XT_LIST, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // A stale reply leaves inLoading alone, because the newer request that superseded
                // it will clear it.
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
                        // On success the server puts the record array in errDesc, so that string
                        // is parsed as a JSON list rather than shown as a message.
                        List<ETBRecordEntity> object = new Gson().fromJson(errDesc, new TypeToken<List<ETBRecordEntity>>() {
                        }.getType());
                        if (object != null) {
                            datas.addAll(object);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (page > 1) {
                        // Stepping back means the next scroll to the bottom asks for the same page
                        // again instead of skipping it.
                        page--;
                    }
                } catch (Exception e) {
                    // Parse failures and non-OK results step the page back, and the list stays as
                    // it was.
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
                // A network failure on page 1 leaves page at 1, so nothing is reloaded until the
                // list is long enough to scroll.
                if (page > 1) {
                    page--;
                }
                LogUtil.e(TAG, "doRequestList onFailure:" + e.toString());
            }
        });
    }
}
