/*
 * Lets the user look up another user by the text in the search box and then send that user a share
 * request. A search runs from the search button or the keyboard's search key. It issues a GET with
 * the text appended to GET_USER_INFO, and on success replaces the list with the single user parsed
 * from the reply. Tapping add on a row posts that user's id as toUid to ADD_SHARE_URL. When the
 * server answers OK, the screen returns result code 1 and closes. Both requests show the loading
 * dialog until their callback runs.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.ShareSearchAdapter;
import com.alberia.hs.entity.SearchEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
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

public class SearchPersonActivity extends BaseAct {

    private final String TAG = "SearchPersonActivity";
    private EditText etInput; // 搜索框
    private ImageView ivDel; // 删除图标
    private ListView dataShareRl; // 数据列表
    private ShareSearchAdapter adapter;
    /**
     * Backing list for the adapter; a successful search replaces its contents with exactly one
     * entry.
     */
    private List<SearchEntity> datas = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_search_share);

        etInput = (EditText) findViewById(R.id.searchContentEt);
        // The watcher is added before ivDel is looked up; this works because onTextChanged runs
        // only on later edits, after onCreate has assigned ivDel.
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int content = etInput.getText().length();
                // Hides the delete icon when the box is empty and shows it for any text; clearing
                // through ivDel brings the length to 0 and hides it again.
                ivDel.setVisibility(content == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ivDel = (ImageView) findViewById(R.id.searchDelete);
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etInput.setText("");
            }
        });

        dataShareRl = (ListView) findViewById(R.id.searchPersonRl);
        adapter = new ShareSearchAdapter(this, datas);
        // Rows report their add click through this callback, which hands the row's entity to
        // doRequestAdd.
        adapter.setAddImp(new ShareSearchAdapter.AddImp() {
            @Override
            public void addClickListener(SearchEntity entity) {
                doRequestAdd(entity);
            }
        });
        dataShareRl.setAdapter(adapter);

        findViewById(R.id.head_break).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.searchStartTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideSoftKeyboard(SearchPersonActivity.this);
                loadData();
            }
        });

        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { // 按下搜索键
                    loadData();
                }
                // Returning true consumes every editor action, not only search, so the keyboard's
                // default handling never runs for this field.
                return true;
            }
        });

        // loadDialogUtils is not declared in this class, so it is an inherited field; it is set at
        // the end of onCreate, before any click can start a request.
        loadDialogUtils = new LoadDialogUtils(this);
    }


    /**
     * Blank input does nothing: no request, no dialog, and the current list stays as it is.
     */
    private void loadData() {
        String searchText = etInput.getText().toString();
        if (!TextUtils.isEmpty(searchText)) {
            doRequestSearch(searchText);
        }
    }

    private void doRequestAdd(SearchEntity entity) {
        // Stops before any request when no user is logged in or the row entity is null.
        if (UserUtil.getUser() == null || entity == null) {
            AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.uesrinfo_lost));
            return;
        }
        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("toUid", entity.id);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.ADD_SHARE_URL, mapParams, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String result) {
                try {
                    loadDialogUtils.closeDialog();
                    Log.d(TAG, result);
                    JSONObject object = new JSONObject(result);
                    String errDesc = object.optString("errDesc");
                    int ret = object.optInt("ret");
                    // The server's errDesc is toasted on every parsed reply, success or not; only
                    // an OK ret sets result 1 and closes the screen, otherwise the user stays on
                    // the results.
                    AppToastUtil.showShortToast(SearchPersonActivity.this, errDesc);
                    if (ret == HttpConstants.serverRequestOK) {
                        setResult(1, new Intent());
                        finish();
                    }
                } catch (Exception e) {
                    // Reached when the reply is not valid JSON or a later step throws; the dialog
                    // is closed again and a generic network error is shown.
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    private void doRequestSearch(String name) {
        // The search text is appended to the URL as typed, and mapParams stays empty, so the name
        // travels only in the URL.
        String url = HttpConstants.GET_USER_INFO + name;
        HashMap<String, Object> mapParams = new HashMap<>();
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().getByAsyn(url, mapParams, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String result) {
                try {
                    loadDialogUtils.closeDialog();
                    // Parse errors here clear the list and are shown as a toast; the dialog is already
                    // closed. The outer catch is reached only if closeDialog throws.
                    try {
                        LogUtil.d(TAG, "doRequestGetUserInfo:" + result);
                        JSONObject object = new JSONObject(result);

                        int ret = object.optInt("ret");
                        // On ret 200 the errDesc field carries the user as a JSON string, which
                        // Gson parses into UserInfoEntity and which is then mapped field by field
                        // onto a SearchEntity row.
                        if (ret == 200) {
                            Gson gson = new Gson();
                            UserInfoEntity entity = gson.fromJson(object.optString("errDesc"), new TypeToken<UserInfoEntity>() {
                            }.getType());
                            if (entity != null) {
                                SearchEntity entity2 = new SearchEntity();
                                entity2.icon = entity.headportrait;
                                entity2.id = entity.id;
                                entity2.username = entity.nickname;
                                // The previous result is cleared only here and in the parse-error
                                // catch; a not-found reply or a null parse leaves the old row on
                                // screen.
                                datas.clear();
                                datas.add(entity2);
                                adapter.notifyDataSetChanged();
                            } else {
                                AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.data_share_txt_7));
                            }
                        } else {
                            AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.data_share_txt_7));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                        datas.clear();
                        adapter.notifyDataSetChanged();
                        AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.network_error));
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Transport failures leave the list untouched; they only close the dialog, toast
                // and log.
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }
        });
    }


}
