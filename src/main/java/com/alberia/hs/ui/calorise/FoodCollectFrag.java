/*
 * Shows the user's collected foods in a list fetched once from the server and lets a tapped food
 * be added to the current meal. A tap opens a bottom dialog titled with the host FoodAddAct's
 * typeTitle. Confirming hands the dialog's entity to FoodAddAct.doRequestAddFood. The dialog and
 * the add step only work inside FoodAddAct; under any other host no dialog appears.
 */
package com.alberia.hs.ui.calorise;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.FoodAddAdapter;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.view.FoodRuleDialog;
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

/**
 *
 *  食物收藏
 */
public class FoodCollectFrag extends BaseFrag {

    private final String TAG = "FoodCollectFrag";
    /**
     * Cached so the layout is inflated and the list requested only on the first onCreateView;
     * later calls return the same view with its current rows.
     */
    private View mRootView;
    private ListView lvWan;
    private FoodAddAdapter adapter;

    /**
     * The adapter is built on this same list, so refilling it in place and then calling
     * notifyDataSetChanged updates the rows.
     */
    private List<FoodEntity> wanDatas = new ArrayList<>();

    public FoodCollectFrag() {
    }

    public static FoodCollectFrag newInstance() {
        return new FoodCollectFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.a_common_list, null);
            initView(mRootView);
            doRequestList();
        }
        return mRootView;
    }

    private void initView(View view) {
        lvWan = view.findViewById(R.id.lv_data);
        lvWan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id, cast to int, is used as an index into wanDatas, so the adapter must
                // return the row position as the item id.
                FoodEntity entity = wanDatas.get((int) id);
                if (entity != null && getActivity() != null) {
                    showRuleDialog(entity, new FoodRuleDialog.IBottomDialogInteface() {
                        @Override
                        public void confirmClick(FoodEntity entity) {
                            // The entity sent is the one the dialog passes back, not the tapped
                            // row. A null entity, or a host other than FoodAddAct, shows an error
                            // toast instead.
                            if (entity != null  && getContext() != null && getContext() instanceof FoodAddAct) {
                                ((FoodAddAct) getContext()).doRequestAddFood(entity);
                            } else {
                                AppToastUtil.showShortToast(getContext(),getString(R.string.food_entity_error));
                            }
                        }
                    });
                }
            }
        });

        adapter = new FoodAddAdapter(getContext(), wanDatas);
        lvWan.setAdapter(adapter);
    }

    private void showRuleDialog(FoodEntity entity, FoodRuleDialog.IBottomDialogInteface iDialogInterface) {
        // typeTitle is null when FoodAddAct received no meal type from 1 to 4.
        if (getContext() != null && getContext() instanceof FoodAddAct) {
            String typeTitle = ((FoodAddAct)getContext()).typeTitle;

            FoodRuleDialog chooseDateDialog = new FoodRuleDialog(getContext(), R.style.BottomDialog);
            chooseDateDialog.initData(entity, typeTitle, true, iDialogInterface);
            chooseDateDialog.show();
            // The window attributes are changed after show(), stretching the dialog to the screen
            // width and pinning it to the bottom.
            WindowManager.LayoutParams params = chooseDateDialog.getWindow().getAttributes();

            params.width = CommonUtil.getScreenWidth(getContext());
            chooseDateDialog.getWindow().setAttributes(params);
            chooseDateDialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    private void doRequestList() {
        Map<String, Object> parms = new HashMap<>();
        // Sends no parameters, and the response replaces the whole list.
        OkHttpManager.getInstance().getByAsyn(HttpConstants.FOOD_COLLECTION_LIST, parms, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, "doRequestList:" + response);
                    JSONObject object = new JSONObject(response);
                    String errDesc = object.optString("errDesc");
                    int ret = object.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        Gson gson=new Gson();
                        // On success the list itself comes in the errDesc field as a JSON array of
                        // FoodEntity objects, which Gson parses.
                        List<FoodEntity> datas = gson.fromJson(errDesc, new TypeToken<List<FoodEntity>>(){}.getType());
                        // A null parse result leaves the current rows untouched, while an empty
                        // array clears them.
                        if (datas != null) {
                            wanDatas.clear();
                            wanDatas.addAll(datas);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // For any other ret, errDesc is shown as the error message.
                        AppToastUtil.showShortToast(getContext(), errDesc);
                    }
                } catch (Exception e) {
                    // JSON or Gson parse errors show the same message as a transport failure.
                    AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                    LogUtil.e(TAG, "doRequestList fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                LogUtil.e(TAG, "doRequestList onFailure:" + e.toString());
            }
        });
    }
}
