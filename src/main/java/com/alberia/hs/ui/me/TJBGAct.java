/*
 * Lists the records fetched from GET_TJ_USER and lets the user add, edit, delete and view them.
 * The list is held in datas, which backs a TJBGAdapter. Both add buttons and the edit action open
 * TJBGCreateAct with request code 111. onActivityResult then reloads the list through loadData. A
 * tap opens the record's picture in TJBGCreatePhotoAct2, and a long press opens an edit/delete
 * popup. The server returns a "ret" status and an "errDesc" field. On success "errDesc" holds the
 * JSON array of records; otherwise it holds a message, which is toasted.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.TJBGAdapter;
import com.alberia.hs.entity.TJBGEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.SelectPicPopupWindow;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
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

public class TJBGAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "TJBGAct";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The adapter is built with this list, so the list is changed in place with clear/addAll
     * followed by notifyDataSetChanged rather than being replaced.
     */
    private List<TJBGEntity> datas = new ArrayList<>();
    private ListView dataShareRl;
    private TJBGAdapter adapter;
    /**
     * These two views are switched as a pair. After each parsed response, one is VISIBLE and the
     * other GONE.
     */
    private View nodataView;
    private View hasDataView;
    //删除弹窗
    private SelectPicPopupWindow menuWindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_tjbg);
        topbarView=findViewById(R.id.topbar);
        // The topbar icon and the addSharePersonCB button start the same screen with the same
        // request code, 111. Either one leads to a reload when it returns with data.
        topbarView.setRightIcon(R.drawable.tianjia3, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(TJBGAct.this, TJBGCreateAct.class),111);
            }
        });

        findViewById(R.id.addSharePersonCB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(TJBGAct.this, TJBGCreateAct.class),111);
            }
        });

        nodataView = findViewById(R.id.noDataHintLL);
        hasDataView = findViewById(R.id.contentLayout);
        dataShareRl = (ListView) findViewById(R.id.dataShareRl);
        adapter = new TJBGAdapter(this, datas);
        dataShareRl.setAdapter(adapter);
        dataShareRl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TJBGEntity entity= datas.get((int) id);
                if (entity!=null){
                    Intent intent=new Intent(TJBGAct.this, TJBGCreatePhotoAct2.class);
                    intent.putExtra("pic",entity.picture_url);
                    startActivity(intent);
                }
            }
        });
        dataShareRl.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TJBGEntity entity= datas.get((int) id);
                if (entity!=null){
                    showDeleteDialog(entity);
                }
                // Returning true consumes the long press, so the normal item click does not also
                // open the picture.
                return true;
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        initData();
    }

    private void initData() {
        // Creates the loading dialog helper that doRequestDelDetail uses. It must exist before any
        // delete, which is why it is created in onCreate.
        loadDialogUtils = new LoadDialogUtils(this);
        doRequestGetList();
    }

    @Override
    public void onRefresh() {
        // Waits 500 ms, then clears the rows and notifies the adapter so old entries disappear
        // while the new request runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                datas.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadData();
            }
        }, 500);
    }

    private void loadData() {
        // Turns the spinner on by code because loadData is also called after a delete and from
        // onActivityResult, not only from a pull. Both request callbacks turn it off.
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestGetList();
    }

    private void showDeleteDialog(final TJBGEntity entity) {
        menuWindow = new SelectPicPopupWindow(this, new SelectPicPopupWindow.OnItemClickInteface() {
            @Override
            public void onitemClick(int index) {
                // Index 0 is edit and index 1 is delete, matching the order of the two labels
                // passed below. Edit uses request code 111 like add, so a saved edit reloads the list.
                switch (index) {
                    case 0:
                        Intent intent = new Intent(TJBGAct.this, TJBGCreateAct.class);
                        intent.putExtra("entity", entity);
                        startActivityForResult(intent, 111);
                        break;
                    case 1:
                        doRequestDelDetail(entity.id);
                        break;
                }

                menuWindow.dismiss();
            }
        }, getString(R.string.edit), getString(R.string.del_2));

        menuWindow.showAtLocation((View) findViewById(R.id.main_layer), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
    }

    private void doRequestGetList() {
        Map<String, Object> map = new HashMap<>();
        // Sends an empty parameter map. TJBGAct2 uses the same endpoint but adds "fromUid".
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_TJ_USER, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {

                try {
                    Log.d(TAG, "register callback" + response);
                    // The spinner is stopped before parsing so it also stops when parsing throws.
                    mSwipeRefreshLayout.setRefreshing(false);

                    JSONObject jsonObject = new JSONObject(response);
                    // "errDesc" has two roles. For example, if "ret" equals serverRequestOK and
                    // errDesc is an array of two objects, Gson gives two entities and the list
                    // view is shown. With any other status, the same field is toasted as an error
                    // message.
                    String res = jsonObject.optString("errDesc");
                    int status = jsonObject.optInt("ret");
                    //请求成功
                    if (status == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        List<TJBGEntity> list = gson.fromJson(res, new TypeToken<List<TJBGEntity>>() {
                        }.getType());
                        // Clearing before addAll makes each load replace the rows instead of
                        // appending to them.
                        datas.clear();
                        if (list != null && list.size() > 0) {
                            hasDataView.setVisibility(View.VISIBLE);
                            nodataView.setVisibility(View.GONE);
                            datas.addAll(list);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A null or empty array counts as no records, and the hint view is
                            // shown.
                            hasDataView.setVisibility(View.GONE);
                            nodataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        AppToastUtil.showShortToast(TJBGAct.this, res);
                        hasDataView.setVisibility(View.GONE);
                        nodataView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    AppToastUtil.showShortToast(TJBGAct.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + ex.toString());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException call) {
                mSwipeRefreshLayout.setRefreshing(false);
                AppToastUtil.showShortToast(TJBGAct.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + call.toString());
            }
        });
    }

    private void doRequestDelDetail(int id) {
        Map<String, Object> map = new HashMap<>();
        // The record id is appended directly to the delete URL; for example, id 42 gives
        // DEL_TJ_USER followed by "42".
        String url = HttpConstants.DEL_TJ_USER + id;
        // Every branch of both callbacks closes this loading dialog.
        loadDialogUtils.startLoading("");

        OkHttpManager.getInstance().deleteByAsyn(url, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String resp) {
                try {
                    loadDialogUtils.closeDialog();
                    Log.d(TAG, resp);
                    JSONObject jsonObject = new JSONObject(resp);
                    int status = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    // The server's message is toasted whatever the status is, but only a
                    // successful delete reloads the list.
                    AppToastUtil.showShortToast(TJBGAct.this, errDesc);
                    if (status == HttpConstants.serverRequestOK) {
                        loadData();
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                    AppToastUtil.showShortToast(TJBGAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException call) {

                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + call);
                AppToastUtil.showShortToast(TJBGAct.this, getString(R.string.network_error));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code and a non-null Intent are checked, not the result code.
        // TJBGCreateAct returns code 11 with an empty Intent after saving. A back press returns no
        // Intent, so no reload happens.
        if (requestCode==111&data!=null){
            loadData();
        }
    }
}
