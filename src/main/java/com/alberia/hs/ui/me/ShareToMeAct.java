/*
 * Shows a list of share entries fetched from the server into datas and rendered by
 * ShareToMeAdapter. A tap opens a bottom popup whose four choices start CaloriseIndexAct2,
 * RunHistoryAct2, DataRecordAct2 or TJBGAct2, each with the entry's id as "fromUid". A long press
 * asks for confirmation and sends a delete request; once it succeeds, the list is reloaded. Each
 * reload after the first clears datas beforehand, because the list request appends to it. The
 * swipe spinner also serves as the loading indicator for the list.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.adapter.ShareToMeAdapter;
import com.alberia.hs.entity.ShareToMeEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.calorise.CaloriseIndexAct2;
import com.alberia.hs.ui.data.DataRecordAct2;
import com.alberia.hs.ui.sport.RunHistoryAct2;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.SelectPicPopupWindow2;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class ShareToMeAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Log tag for list and delete request results.
     */
    public final String TAG = "ShareToMeAct";
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView rvData;

    private ShareToMeAdapter adapter;

    private SelectPicPopupWindow2 menuWindow;
    /**
     * Backing list passed to the adapter; cleared before every reload and filled by
     * doRequestGetList.
     */
    private List<ShareToMeEntity> datas = new ArrayList<>();
    /**
     * Hint view, shown only when the list response parses to null.
     */
    private View noDataView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_share_me);

        initView();
        initData();
    }

    private void initView()
    {
        noDataView = findViewById(R.id.noDataHintLL);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        rvData = (ListView) findViewById(R.id.dataShareRl);
        rvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // The row id arg3, not the position arg2, is used as the index into datas, so this
                // relies on the adapter returning each row's position as its id.
                ShareToMeEntity entity = datas.get((int) arg3);
                if (entity != null)
                {
                    showDeleteDialog(entity.id);
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });

        rvData.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {

                // Same id-as-index lookup as in the long-press handler.
                ShareToMeEntity entity = datas.get((int) l);
                if (entity != null)
                {
                    showClick(entity);
                }
            }
        });
    }

    /**
     * Builds a new popup for the tapped entry. Each choice starts a screen with the entry's id as
     * "fromUid" and then dismisses the popup; positions outside 0–3 only dismiss it.
     */
    private void showClick(final ShareToMeEntity entity)
    {
        //实例化SelectPicPopupWindow2
        menuWindow = new SelectPicPopupWindow2(ShareToMeAct.this, new SelectPicPopupWindow2.OnItemClickInteface()
        {
            @Override
            public void onitemClick(int position)
            {
                switch (position)
                {
                    case 0:
                        //查看卡路里
                        Intent intent0 = new Intent(ShareToMeAct.this, CaloriseIndexAct2.class);
                        intent0.putExtra("fromUid", entity.id);
                        startActivity(intent0);
                        break;
                    case 1:
                        // 查看跑步
                        Intent intent = new Intent(ShareToMeAct.this, RunHistoryAct2.class);
                        intent.putExtra("fromUid", entity.id);
                        startActivity(intent);
                        break;
                    case 2:
                        // 查看原始数据
                        Intent intent2 = new Intent(ShareToMeAct.this, DataRecordAct2.class);
                        // The raw-data screen also receives "index" 0.
                        intent2.putExtra("index", 0);
                        intent2.putExtra("fromUid", entity.id);
                        startActivity(intent2);
                        break;
                    case 3:
                        //查看体检报告
                        Intent ti = new Intent(ShareToMeAct.this, TJBGAct2.class);
                        ti.putExtra("fromUid", entity.id);
                        startActivity(ti);
                        break;
                    default:
                        break;
                }
                menuWindow.dismiss();
            }
        });
        //显示窗口
        menuWindow.showAtLocation((View) ShareToMeAct.this.findViewById(R.id.main_layer), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
    }

    private void initData()
    {
        // This loading dialog is used only by the delete request; the list load shows the swipe
        // spinner instead.
        loadDialogUtils = new LoadDialogUtils(this);
        // The adapter is attached before the first load, so the notifyDataSetChanged calls in the
        // callbacks have a target.
        adapter = new ShareToMeAdapter(ShareToMeAct.this,datas);
        rvData.setAdapter(adapter);
        loadData();
    }


    /**
     * Confirm runs the delete and then dismisses the dialog; the null callback means cancel does
     * nothing of its own.
     */
    private void showDeleteDialog(final int id)
    {
        DialogHelper.showHintDialog3(this, getString(R.string.cancel_relation_content),
                getString(R.string.cancel_label), getString(R.string.confirm_label),
                new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        doRequestDelDetail(id);
                        dialog.dismiss();
                    }
                }, null, R.color.main_theme_color);
    }

    @Override
    public void onRefresh()
    {
        // The Handler is created on the main thread, so the delayed reload runs there 500 ms after
        // the pull and may touch views.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing is needed before loadData because the list response is appended with
                // addAll; without it, each refresh would duplicate every entry.
                datas.clear();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
                loadData();
            }
        }, 500);
    }

    private void loadData()
    {
        // Turns the spinner on for the initial load and after a delete too, not only for a pull;
        // both request callbacks switch it off.
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestGetList();
    }


    // 分享给我列表
    private void doRequestGetList()
    {
        Map<String, Object> params = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_ME_SHARE_LIST, params, new OkHttpManager.OkHttpCallback()
        {
            @Override
            public void onSuccess(Call call, String response)
            {
                try
                {
                    Log.d(TAG, "register callback" + response);
                    // Stopped before parsing, so the spinner ends even if the JSON below throws.
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK)
                    {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<ShareToMeEntity>>()
                        {
                        }.getType();
                        // The list arrives as a JSON array string inside "errDesc"; e.g.
                        // "[{...},{...}]" appends two entries. An empty array gives an empty list,
                        // which still hides the hint.
                        List<ShareToMeEntity> list = gson.fromJson(errDesc, type);
                        if(list!=null)
                        {
                            noDataView.setVisibility(View.GONE);
                            datas.addAll(list);
                            if(adapter!=null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }else{
                            noDataView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        // On rejection the server's message is shown, and both the hint and the
                        // current rows are left as they were.
                        AppToastUtil.showShortToast(ShareToMeAct.this, errDesc);
                    }
                } catch (Exception e)
                {
                    AppToastUtil.showShortToast(ShareToMeAct.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e)
            {
                mSwipeRefreshLayout.setRefreshing(false);
                AppToastUtil.showShortToast(ShareToMeAct.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    private void doRequestDelDetail(final int id)
    {
        Map<String, Object> params = new HashMap<>();
        // The entry id is appended directly to the base URL, e.g. id 15 gives DEL_SHARE_USER
        // followed by "15"; the params map is empty.
        String url = HttpConstants.DEL_SHARE_USER + id;
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().deleteByAsyn(url, params, new OkHttpManager.OkHttpCallback()
        {
            @Override
            public void onSuccess(Call call, String response)
            {

                try
                {
                    Log.d(TAG, response);
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(response);
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    // The server's message is shown whether or not the delete succeeded.
                    AppToastUtil.showShortToast(ShareToMeAct.this, errDesc);
                    if (ret == HttpConstants.serverRequestOK)
                    {
                        // A successful delete reloads the whole list from the server rather than
                        // removing the row locally.
                        datas.clear();
                        if(adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        loadData();
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(ShareToMeAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e)
            {
                // The loading dialog is closed here on failure and at the start of onSuccess, so
                // it is closed on both callbacks.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(ShareToMeAct.this, getString(R.string.network_error));
            }
        });
    }
}
