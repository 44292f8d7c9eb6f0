/*
 * Shows the locally stored recently used foods and lets one be added again to the host FoodAddAct
 * or removed. The list is read through FoodUtils.getRecentFood and reloaded whenever an
 * UpdateFoodEvent arrives on EventBus. A tap opens DiyFoodRuleDialog for custom foods (isDiy == 1)
 * or FoodRuleDialog for the others, and confirming either one forwards the food to the host's
 * doRequestAddFood. A long press removes the row after confirmation and writes the remaining list
 * back through FoodUtils.updateRecentFood.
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.adapter.FoodRecentAdapter;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.entity.UpdateFoodEvent;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.view.DiyFoodRuleDialog;
import com.alberia.hs.view.FoodRuleDialog;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * 最近使用页面-添加页面
 * */
public class FoodRecentFrag extends BaseFrag {
    private View mRootView;
    private ListView lvWan;
    /**
     * Backing list for the adapter; loadData refills it and the delete dialog removes from it.
     */
    private List<FoodEntity> wanDatas = new ArrayList<>();
    private FoodRecentAdapter adapter;

    public static FoodRecentFrag newInstance() {
        FoodRecentFrag indexFrag = new FoodRecentFrag();
        return indexFrag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view also skips a second EventBus registration, which greenrobot
        // EventBus rejects with an exception.
        if (mRootView != null) {
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.a_common_list, null);
        initView(mRootView);
        loadData();
        // Registered once with the cached view, so the matching unregister is in onDestroy rather
        // than onDestroyView.
        EventBus.getDefault().register(this);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode lets loadData touch the ListView safely from an event posted on any thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(UpdateFoodEvent event) {
        loadData();
    }

    /**
     * Clears the list and refills it from storage, with a null result giving an empty list. A new
     * adapter is set on every call, so lvWan must already be set by initView. Exceptions are only
     * printed.
     */
    public void loadData() {
        try {
            List<FoodEntity> foodEntities = FoodUtils.getRecentFood();
            wanDatas.clear();
            if (foodEntities != null) {
                wanDatas.addAll(foodEntities);
            }
            adapter = new FoodRecentAdapter(getContext(), wanDatas);
            lvWan.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView(View view) {
        lvWan = view.findViewById(R.id.lv_data);
        lvWan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id, cast to int, is used as the index into wanDatas.
                FoodEntity entity = wanDatas.get((int) id);
                lvItemClick(entity);
            }
        });
        lvWan.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                FoodEntity entity = wanDatas.get((int) id);
                if (entity != null) {
                    showDeleteDialog(entity);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    private void showDeleteDialog(FoodEntity entity) {
        DialogHelper.showHintDialog3(getActivity(), getString(R.string.report_del_title), getString(R.string.report_del_msg),
                getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Removes by equality, refreshes the view, then persists the whole
                        // remaining list as the new recent list.
                        wanDatas.remove(entity);
                        adapter.notifyDataSetChanged();
                        FoodUtils.updateRecentFood(wanDatas);
                        dialog.dismiss();
                    }
                }, null, R.color.main_theme_color);
    }

    private void lvItemClick(FoodEntity entity) {
        if (entity == null) {
            return;
        }
        // isDiy == 1 marks foods that came from the custom list; those need the custom rule
        // dialog.
        if (entity.isDiy == 1) {
            showDiyRuleDialog(entity, new DiyFoodRuleDialog.IBottomDialogInteface() {
                @Override
                public void confirmClick(FoodEntity entity) {
                    // A null food or a host other than FoodAddAct gives an error toast instead of
                    // a request.
                    if (entity == null || getContext() == null || !(getContext() instanceof FoodAddAct)) {
                        AppToastUtil.showShortToast(getContext(), getString(R.string.food_entity_error));
                        return;
                    }
                    ((FoodAddAct) getContext()).doRequestAddFood(entity);
                }
            });
        } else {
            showRuleDialog(entity, new FoodRuleDialog.IBottomDialogInteface() {
                @Override
                public void confirmClick(FoodEntity entity) {
                    if (entity == null || getContext() == null || !(getContext() instanceof FoodAddAct)) {
                        AppToastUtil.showShortToast(getContext(), getString(R.string.food_entity_error));
                        return;
                    }
                    ((FoodAddAct) getContext()).doRequestAddFood(entity);
                }
            });
        }

    }

    /**
     * 计量方式dialog
     */
    private void showDiyRuleDialog(FoodEntity foodEntity, DiyFoodRuleDialog.IBottomDialogInteface inteface) {
        if (getContext() == null) {
            return;
        }
        // Only a null context is checked here, so the host must be FoodAddAct for this cast to
        // succeed.
        String typeTitle = ((FoodAddAct) getContext()).typeTitle;
        DiyFoodRuleDialog dialog = new DiyFoodRuleDialog(getContext(), R.style.BottomDialog);
        // Passes true for the third argument, where FoodCustomizeFrag passes false for the same
        // dialog.
        dialog.initData(foodEntity, typeTitle, true, inteface);
        dialog.show();
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.width = CommonUtil.getScreenWidth(getContext());
        dialog.getWindow().setAttributes(windowParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * 计量方式dialog
     */
    private void showRuleDialog(FoodEntity foodEntity, FoodRuleDialog.IBottomDialogInteface inteface) {
        // Unlike showDiyRuleDialog, this returns silently when the host is not FoodAddAct.
        if (getContext() == null || !(getContext() instanceof FoodAddAct)) {
            return;
        }
        String typeTitle = ((FoodAddAct) getContext()).typeTitle;
        FoodRuleDialog dialog = new FoodRuleDialog(getContext(), R.style.BottomDialog);
        dialog.initData(foodEntity, typeTitle, true, inteface);
        dialog.show();
        // The dialog is shown first, then widened to the screen width and pinned to the bottom
        // edge.
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.width = CommonUtil.getScreenWidth(getContext());
        dialog.getWindow().setAttributes(windowParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }


}
