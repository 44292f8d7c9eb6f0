/*
 * Lists the user's uric acid records page by page from RECORD_NS_LIST, appending each page to
 * datas, which NiaoSuanAdapter displays. Scrolling to the end of a full list bumps page and
 * fetches the next one, while requestSeq marks the newest request so older answers are dropped. A
 * tap opens a record in DataETBSaveAct. A long press asks for confirmation, deletes the record on
 * the server, then reloads from page one, posting an UpdateIndexEvent when the deleted row was the
 * first.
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
import com.alberia.hs.adapter.NiaoSuanAdapter;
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

public class DataNiaoRecordFrag extends BaseFrag {
    private String TAG = "DataTangRecordFrag";
    private NiaoSuanAdapter adapter;
    /**
     * Backing list shared with the adapter. It grows only by whole pages and is emptied only by
     * refrshData.
     */
    private List<ETBRecordEntity> datas = new ArrayList<>();
    private ListView lvData;


    private View mRootView;
    /**
     * Page size sent as "numbers". It is also the row count the list must reach before scroll
     * paging starts, so a first page shorter than 20 never asks for more.
     */
    private int maxItemCount = 20;
    /**
     * isBottom latches once per arrival at the end, so repeated onScroll calls while parked there
     * start only one request. inLoading stays true from a request's start until an answer with the
     * current sequence arrives.
     */
    private boolean isBottom = false, inLoading = false;
    /**
     * Incremented for every list request. A callback whose captured seq no longer matches this
     * value is ignored.
     */
    private int requestSeq = 0;
    private int page = 1;
    private LoadDialogUtils loadDialogUtils;


    public static DataNiaoRecordFrag newInstance() {
        DataNiaoRecordFrag fragment = new DataNiaoRecordFrag();
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so returning to this fragment reuses
        // the list and its data with no new first request.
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
                // fi is the first visible row and si the visible count. With 20 rows loaded and
                // rows 12 to 19 showing, 12 + 8 == 20, so the next page is requested.
                if (total >= maxItemCount && (fi + si) == total) {
                    if (!isBottom && !inLoading) {//数据全部传送前不能继续拉加载数据
                        isBottom = true;
                        page++;
                        doRequestNSList();
                    }
                } else {
                    // Leaving the end re-arms the latch so the next arrival can load again.
                    isBottom = false;
                }
            }
        });

        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The row id, not position, indexes datas, so this relies on the adapter returning
                // list indexes as ids.
                ETBRecordEntity entity = datas.get((int) id);
                if (entity != null) {
                    // Stamps the uric acid code 5 on the entity before passing it on, the same
                    // code DataIndexAct uses for this measurement.
                    entity.type = 5;
                    Intent intent = new Intent(getContext(), DataETBSaveAct.class);
                    intent.putExtra("record", entity);
                    startActivity(intent);
                }
            }
        });

        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                ETBRecordEntity entity = datas.get((int) id);
                if (entity != null) {

                    // Captured now because the list is rebuilt after deletion. When true, a
                    // successful delete also posts an UpdateIndexEvent.
                    boolean isFirst = (int) id == 0;

                    DialogHelper.showHintDialog3(getActivity(), getString(R.string.report_del_title)
                            , getString(R.string.report_del_msg), getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    doRequestDelFood(entity, isFirst);
                                    dialog.dismiss();
                                }
                            }, null, R.color.main_theme_color);

                }
                // Returning true consumes the long press, so the item click listener does not also
                // open the record.
                return true;
            }
        });

        loadDialogUtils = new LoadDialogUtils(getContext());
    }

    private void refrshData() {
        // Resetting page and clearing the list comes first. The following request starts a new
        // sequence, so a page still in flight cannot append rows to the emptied list.
        page = 1;
        datas.clear();
        adapter.notifyDataSetChanged();
        doRequestNSList();
    }

    private void doRequestDelFood(ETBRecordEntity entity, boolean isFirst) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The record id is appended as a path segment; params stays empty.
        String delUrl = HttpConstants.DEL_NS_URL + "/" + entity.id;

        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().deleteByAsyn(delUrl, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {

                try {
                    // Closed before parsing so the dialog goes away on every outcome, including a
                    // parse exception.
                    loadDialogUtils.closeDialog();
                    LogUtil.d("", "doRequestDelFood:" + json);

                    JSONObject object = new JSONObject(json);
                    String errDesc = object.optString("errDesc");
                    int ret = object.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {

                        if (isFirst) {
                            UpdateIndexEvent event = new UpdateIndexEvent();
                            event.type = 5;
                            EventBus.getDefault().post(event);
                        }

                        // A full reload from page one replaces the list instead of removing the
                        // single row locally.
                        refrshData();

                    } else {
                        // On a non-OK ret, errDesc holds the server's message. getContext() is
                        // checked because the fragment may be detached by the time the answer
                        // arrives.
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
     * 查询尿酸记录列表
     */
    private void doRequestNSList() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("numbers", maxItemCount);
        // The callbacks compare against this captured value. A refresh or newer page bumps
        // requestSeq and silences this request, and inLoading then waits for the newer answer.
        final int seq = ++requestSeq;
        inLoading = true;

        //get 异步请求
        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_NS_LIST, params, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String json) {
                if (seq != requestSeq) {
                    return;
                }
                inLoading = false;
                try {
                    LogUtil.d("DataNiaoRecordFrag", "doRequestList:" + json);

                    JSONObject object = new JSONObject(json);
                    String errDesc = object.optString("errDesc");
                    int ret = object.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // On success the records arrive inside errDesc as a JSON array string. The
                        // TypeToken subclass lets Gson keep the List element type.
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
                        // Rolling page back lets the next arrival at the end ask for the same page
                        // again. For example, a failed page 3 returns page to 2, and the next
                        // scroll bumps it back to 3.
                        page--;
                    }

                } catch (Exception e) {
                    // A parse error is handled the same way as a failed page.
                    if (page > 1) {
                        page--;
                    }
                    LogUtil.e("DataNiaoRecordFrag", "doRequestList fail:" + e.toString());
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
                LogUtil.e("DataNiaoRecordFrag", "doRequestList onFailure:" + e.toString());
            }
        });

    }

}
