/*
 * Shows the user's custom foods fetched from the server and lets them be added to the host
 * FoodAddAct, created or deleted. Each tap opens a bottom DiyFoodRuleDialog whose confirm callback
 * marks the food as custom and hands it to the host's doRequestAddFood. A long press asks for
 * confirmation, sends an HTTP DELETE and then re-fetches the whole list. The add button starts
 * CustomizeAddAct for a result, and the returned entity is appended. Every path mutates the shared
 * wanDatas list in place and then notifies the adapter.
 */
package com.alberia.hs.ui.calorise;

import android.content.Intent;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.adapter.FoodAddAdapter;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.DiyFoodRuleDialog;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 自定义页面
 */
public class FoodCustomizeFrag extends BaseFrag {
    /**
     * Log tag used for every request log line in this fragment.
     */
    private final String TAG = FoodCustomizeFrag.class.getSimpleName();
    private View mRootView;
    private ListView lvWan;
    /**
     * Backing list handed to the adapter in initView; it is changed in place (add, clear, addAll)
     * and followed by notifyDataSetChanged, never replaced.
     */
    private List<FoodEntity> wanDatas = new ArrayList<>();
    private FoodAddAdapter adapter;
    /**
     * Created in initView; shown only while a delete request is in flight.
     */
    private LoadDialogUtils loadDialogUtils;

    public static FoodCustomizeFrag newInstance() {
        FoodCustomizeFrag indexFrag = new FoodCustomizeFrag();
        return indexFrag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so a second onCreateView on the same instance skips
        // initView and doRequestList and keeps the existing adapter, listeners and data.
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.f_food_customize, null);
        initView(mRootView);

        // Runs after initView so the adapter already exists when the response calls
        // notifyDataSetChanged.
        doRequestList();
        return mRootView;
    }

    private void initView(View view) {
        lvWan = view.findViewById(R.id.lv_data);
        adapter = new FoodAddAdapter(getContext(), wanDatas);
        lvWan.setAdapter(adapter);
        lvWan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id, cast to int, is used as the index into wanDatas.
                FoodEntity entity = wanDatas.get((int) id);
                if (entity == null || getActivity() == null) {
                    return;
                }

                showRuleDialog(entity, new DiyFoodRuleDialog.IBottomDialogInteface() {
                    @Override
                    public void confirmClick(FoodEntity foodEntity) {
                        // The result can only be submitted through a FoodAddAct host; any other
                        // context, or a null food, shows an error toast instead.
                        if (foodEntity == null || getContext() == null || !(getContext() instanceof FoodAddAct)) {
                            AppToastUtil.showShortToast(getContext(), getString(R.string.food_entity_error));
                            return;
                        }
                        // Flags the food as custom (isDiy = 1); FoodRecentFrag later checks this
                        // value to pick DiyFoodRuleDialog over FoodRuleDialog.
                        foodEntity.isDiy = 1;
                        ((FoodAddAct) getContext()).doRequestAddFood(foodEntity);
                    }
                });
            }
        });
        lvWan.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                FoodEntity entity = wanDatas.get((int) id);
                if (entity != null) {
                    showDeleteDialog(entity);
                }
                // Returning true consumes the long press, so the item click listener is not fired
                // for the same gesture.
                return true;
            }
        });

        view.findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1001 is the only one onActivityResult accepts.
                startActivityForResult(new Intent(getContext(), CustomizeAddAct.class), 1001);
            }
        });
        loadDialogUtils = new LoadDialogUtils(getContext());
    }


    /**
     * Appends one food and refreshes the list; a null entity is skipped but the refresh still
     * happens, and the adapter check lets this run before the view exists.
     */
    public void addFoodEntity(FoodEntity entity) {
        if (entity != null) {
            wanDatas.add(entity);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showRuleDialog(FoodEntity entity, DiyFoodRuleDialog.IBottomDialogInteface inteface) {
        if (getContext() == null) {
            return;
        }
        // Requires the host to be FoodAddAct, because its typeTitle is read through this cast.
        String typeTitle = ((FoodAddAct) getContext()).typeTitle;
        DiyFoodRuleDialog dialog = new DiyFoodRuleDialog(getContext(), R.style.BottomDialog);
        dialog.initData(entity, typeTitle, false, inteface);
        dialog.show();
        // After showing, the dialog window is widened to the full screen width and pinned to the
        // bottom edge.
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.width = CommonUtil.getScreenWidth(getContext());
        dialog.getWindow().setAttributes(windowParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results without data and other request codes are ignored; resultCode itself is
        // not checked, so any result carrying data is accepted.
        if (data == null || requestCode != 1001) {
            return;
        }
        // The new food comes back as a Parcelable extra under the key "entity".
        FoodEntity entity = data.getParcelableExtra("entity");
        if (entity != null) {
            wanDatas.add(entity);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * GETs the custom-food list with no parameters. The response is JSON with "ret" and "errDesc":
     * when ret equals serverRequestOK, errDesc holds a JSON array that Gson parses into FoodEntity
     * objects and that replaces the list; otherwise errDesc is shown as a toast.
     */
    private void doRequestList() {
        HashMap<String, Object> params = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.ADD_DIY_FOOD, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String res) {
                try {
                    LogUtil.d(TAG, "doRequestList:" + res);
                    JSONObject jsonObject = new JSONObject(res);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        List<FoodEntity> list = gson.fromJson(errDesc, new TypeToken<List<FoodEntity>>() {
                        }.getType());
                        // A null parse result leaves the current list untouched instead of
                        // clearing it.
                        if (list != null) {
                            wanDatas.clear();
                            wanDatas.addAll(list);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        AppToastUtil.showShortToast(getContext(), errDesc);
                    }
                } catch (Exception e) {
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

    /**
     * Only the confirm button has a callback; cancel just closes the dialog.
     */
    private void showDeleteDialog(FoodEntity entity) {
        DialogHelper.showHintDialog3(getActivity(), getString(R.string.report_del_title), getString(R.string.report_del_msg),
                getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doRequestDelFood(entity);
                        dialog.dismiss();
                    }
                }, null, R.color.main_theme_color);
    }

    private void doRequestDelFood(FoodEntity entity) {
        HashMap<String, Object> params = new HashMap<>();
        // The food id is appended as a path segment, e.g. id 42 gives ADD_DIY_FOOD + "/42".
        String url = HttpConstants.ADD_DIY_FOOD + "/" + entity.id;
        // The loading dialog is closed in both callbacks, and in onSuccess before parsing, so a
        // parse error cannot leave it open.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().deleteByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String res) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, "doRequestAddFood:" + res);
                    JSONObject jsonObject = new JSONObject(res);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // After a delete succeeds the list is reloaded from the server rather than
                        // removing the row locally.
                        doRequestList();
                    } else {
                        // The context is checked because the fragment may be detached by the time
                        // the callback arrives.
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
}
