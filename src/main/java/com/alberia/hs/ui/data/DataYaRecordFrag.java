/*
 * Shows RecordYaEntity records as a paged list and lets each one be opened or deleted.
 * doRequestYaList fetches one page of maxItemCount records from RECORD_XY_LIST and appends it to
 * datas, the list the adapter reads. The scroll listener advances page when the last row is
 * visible. A confirmed long press sends a DELETE for that record, after which refrshData reloads
 * from page 1 and, if the first row was removed, posts an UpdateIndexEvent. requestSeq lets only
 * the latest list request change state, so a reload discards a page that is still in flight.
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
import com.alberia.hs.adapter.YaRecordAdapter;
import com.alberia.hs.entity.RecordYaEntity;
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

public class DataYaRecordFrag extends BaseFrag{
    private String TAG = "DataYaRecordFrag";
    private ListView lvData;
    private View mRootView;
    private List<RecordYaEntity> datas = new ArrayList<>();
    private YaRecordAdapter adapter;
    private LoadDialogUtils loadDialogUtils;

    public static DataYaRecordFrag newInstance() {
        DataYaRecordFrag fragment = new DataYaRecordFrag();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached root keeps the list and paging state when the view is rebuilt, and
        // avoids sending the first request again.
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
                // i is the first visible row and i1 the visible count. Fewer rows than one full
                // page means no further page is fetched.
                if (totalItemCount < maxItemCount) {
                    isBottom = false;//条目少于最大条目，不能滑动到底部，初始化为false
                } else {
                    // With 20 rows, first visible 12 and 8 visible gives 12 + 8 = 20, so the next
                    // page is requested.
                    if ((i + i1) == totalItemCount) {// 说明是滑动到底部，执行读下一页的操作
                        // isBottom latches once a load is triggered, so repeated scroll events at
                        // the bottom send one request; scrolling away clears it. inLoading blocks
                        // a new page while one is outstanding.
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
                // The row id is used as the index into datas, so the adapter's ids must match list
                // positions.
                RecordYaEntity entity = datas.get((int)l);
                if (entity != null) {
                    Intent intent = new Intent(getContext(),DataXueYaSaveAct.class);
                    intent.putExtra("record",entity);
                    startActivity(intent);
                }
            }
        });

        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final int index = (int)l;
                final RecordYaEntity entity = datas.get(index);
                if (entity != null) {
                    // isFirst is captured now, at press time, for use after the user confirms.
                    final boolean isFirst = index == 0;
                    MaterialDialog.SingleButtonCallback confirmCallback = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            doRequestDelFood(entity,isFirst);
                            dialog.dismiss();
                        }
                    };
                    DialogHelper.showHintDialog3(getActivity(),
                            getString(R.string.report_del_title),
                            getString(R.string.report_del_msg),
                            getString(R.string.cancel_label),
                            getString(R.string.confirm_label),
                            confirmCallback,
                            null,
                            R.color.main_theme_color);
                }
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });
        loadDialogUtils = new LoadDialogUtils(getContext());
    }

    /**
     * maxItemCount is both the page size sent as "numbers" and the row count below which paging
     * stays off.
     */
    private int maxItemCount = 20;
    private boolean isBottom = false;
    private boolean inLoading = false; // 是否正在加载，避免重复加载
    private int requestSeq = 0; // only the response of the latest list request is applied
    private int page = 1;

    /**
     * Clearing and notifying before the request empties the list at once. The new request's
     * sequence number makes an older page response be ignored, so stale rows are not appended
     * after the clear.
     */
    private void refrshData() {
        page = 1;
        datas.clear();
        adapter.notifyDataSetChanged();
        doRequestYaList();
    }

    private void doRequestDelFood(final RecordYaEntity entity, final boolean isFirst) {
        HashMap<String, Object> paramMap = new HashMap<>();
        // The record id is appended to the path, and the parameter map stays empty.
        String url = HttpConstants.RECORD_XY_URL+"/"+entity.id;
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().deleteByAsyn(url, paramMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String respone) {
                try {
                    // Closing the loading dialog first means a later parse error cannot leave it
                    // open.
                    loadDialogUtils.closeDialog();
                    LogUtil.d("","doRequestDelFood:"+respone);
                    JSONObject json = new JSONObject(respone);
                    String errDesc = json.optString("errDesc");
                    int errCode = json.optInt("ret");
                    if (errCode == HttpConstants.serverRequestOK) {
                        // After a delete the whole list is refetched from page 1 rather than one
                        // row being removed. Event type 7 is posted only when the deleted record
                        // was at index 0.
                        refrshData();
                        if (isFirst) {
                            //更新主页指数
                            UpdateIndexEvent eventBean = new UpdateIndexEvent();
                            eventBean.type = 7;
                            EventBus.getDefault().post(eventBean);
                        }

                    } else {
                        // getContext() is checked because the callback can arrive after the
                        // fragment is detached, when it returns null.
                        if (getContext() != null) AppToastUtil.showShortToast(getContext(), errDesc);
                    }
                } catch (Exception e) {
                    // A response that is not valid JSON lands here and is reported as a network
                    // error.
                    if (getContext() != null) AppToastUtil.showShortToast(getContext(),getString(R.string.network_error));
                    LogUtil.e(TAG,"doRequestDelFood fail:"+e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException ex) {
                loadDialogUtils.closeDialog();
                if (getContext() != null) AppToastUtil.showShortToast(getContext(),getString(R.string.network_error));
                LogUtil.e(TAG,"doRequestDelFood onFailure:"+ex.toString());
            }
        });
    }

    private void doRequestYaList() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("page",page);
        paramMap.put("numbers",maxItemCount);
        // Each call takes a fresh sequence number. Callbacks compare it with the latest and return
        // early if a newer request has started, leaving inLoading to that newer request.
        final int seq = ++requestSeq;
        inLoading = true;
        OkHttpManager.getInstance().getByAsyn(HttpConstants.RECORD_XY_LIST, paramMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String respone) {
                if (seq != requestSeq) {
                    return;
                }
                inLoading = false;
                try {
                    LogUtil.d(TAG,"doRequestList:"+respone);
                    JSONObject json = new JSONObject(respone);
                    String errDesc = json.optString("errDesc");
                    int errCode = json.optInt("ret");
                    if (errCode == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        // The records arrive as a JSON array string inside errDesc. This local
                        // list shadows the field, hence the qualified this.datas for the append.
                        List<RecordYaEntity> datas = gson.fromJson(errDesc, new TypeToken<List<RecordYaEntity>>() {
                        }.getType());
                        if (datas != null) {
                            DataYaRecordFrag.this.datas.addAll(datas);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (page > 1) {
                        // A failed page is undone, so the next bottom scroll asks for the same
                        // page again; page never drops below 1.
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
                if (seq != requestSeq) {
                    return;
                }
                inLoading = false;
                if (page > 1) {
                    page--;
                }
                LogUtil.e(TAG,"doRequestList onFailure:"+ex.toString());
            }
        });
    }
}
