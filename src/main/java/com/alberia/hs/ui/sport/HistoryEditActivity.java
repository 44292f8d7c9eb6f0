/*
 * Lets the user edit the mood face, reasons and written feedback of one sport record and save them
 * to the server. initData fills the views from Intent extras. Pressing save reads them back, turns
 * the chosen reasons into JSON and sends a PUT for the record id. On a success reply the new
 * values go back to the caller with result code 101 and the screen closes. Otherwise a toast shows
 * the server's error text or a network error.
 */
package com.alberia.hs.ui.sport;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.alberia.hs.R;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.FaceChooseView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 运动记录详情编辑界面
 */
public class HistoryEditActivity extends BaseAct {
    private final String TAG = "HistoryEditActivity";
    private FaceChooseView faceView;
    private EditText etFeedback;
    /**
     * Record id from the caller; it is 0 when the extra is absent, and saveClick then refuses to
     * send.
     */
    private int id;
    private int userStatus;
    private String userStatusReason;
    private String userStatusRecord;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_record_detail_edit);

        faceView = findViewById(R.id.faceview);
        etFeedback = findViewById(R.id.et_feedback);
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClick();
            }
        });

        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);

        Intent intent = getIntent();
        id = intent.getIntExtra("id", 0);
        // userStatus defaults to 1 when the extra is missing; the two strings may be null.
        userStatus = intent.getIntExtra("userStatus", 1);
        userStatusRecord = intent.getStringExtra("userStatusRecord");
        userStatusReason = intent.getStringExtra("userStatusReason");

        faceView.setSelect(userStatus, userStatusReason);
        if (!TextUtils.isEmpty(userStatusRecord)) {
            etFeedback.setText(userStatusRecord);
        }

    }

    /**
     * 保存评价
     */
    private void saveClick() {
        userStatusRecord = etFeedback.getText().toString();
        userStatus = faceView.getSelectFace();

        List<String> selectList = faceView.getSelectReason();
        // With no reason selected, userStatusReason keeps the value passed in, so an empty pick
        // leaves the earlier reasons unchanged; otherwise it becomes a JSON array of strings such
        // as ["a","b"].
        if (selectList != null && selectList.size() > 0) {
            Gson gson = new Gson();
            userStatusReason = gson.toJson(selectList);
        }
        // Only a positive id is sent; any other value shows del_id_error and nothing is saved.
        if (id > 0) {
            doRequestEditDetail(id, userStatusRecord,userStatus,userStatusReason);
        } else {
            AppToastUtil.showShortToast(this, getString(R.string.del_id_error));
        }


    }

    /**
     * Parameters shadow the fields; the success branch reads the fields, which saveClick has just
     * set to the same values.
     */
    private void doRequestEditDetail(int id, String userStatusRecord, int userStatus, String userStatusReason) {
        Map<String, Object> paramsMap = new HashMap<>();
        // The id goes both into the URL path and into the body map.
        String url = HttpConstants.EDIT_SPORT_DETAIL + id;
        paramsMap.put("id", id);
        paramsMap.put("userStatusRecord", userStatusRecord);
        paramsMap.put("userStatus", userStatus);
        paramsMap.put("userStatusReason", userStatusReason);
        // The loading dialog is closed on both outcomes: first thing in onSuccess, before parsing,
        // and in onFailure.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().putByAsyn(url, paramsMap,new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String requestResult) {
                try {
                    loadDialogUtils.closeDialog();
                    Log.d(TAG, requestResult);
                    JSONObject jsonObject = new JSONObject(requestResult);
                    // A missing or non-numeric ret reads as 0, so the reply counts as success only
                    // when it equals HttpConstants.serverRequestOK.
                    int ret = jsonObject.optInt("ret", 0);
                    String errDesc = jsonObject.optString("errDesc");
                    if (ret == HttpConstants.serverRequestOK) {
                        // Result code 101 carries the saved status, record and reason string back
                        // to the caller.
                        Intent intent = new Intent();
                        intent.putExtra("userStatus", HistoryEditActivity.this.userStatus);
                        intent.putExtra("userStatusRecord", HistoryEditActivity.this.userStatusRecord);
                        intent.putExtra("userStatusReason", HistoryEditActivity.this.userStatusReason);
                        setResult(101, intent);
                        finish();
                    } else {
                        AppToastUtil.showShortToast(HistoryEditActivity.this, errDesc);
                    }


                } catch (Exception e) {
                    // Any failure while handling the reply, such as malformed JSON, gets the same
                    // network_error toast as a transport failure.
                    LogUtil.i(TAG, "onError:" + e);
                    e.printStackTrace();
                    AppToastUtil.showShortToast(HistoryEditActivity.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                // On transport errors the screen stays open with the user's edits, so save can be
                // pressed again.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                e.printStackTrace();
                AppToastUtil.showShortToast(HistoryEditActivity.this, getString(R.string.network_error));
            }
        });
    }
}
