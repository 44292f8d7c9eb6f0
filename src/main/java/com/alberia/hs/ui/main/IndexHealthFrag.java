/*
 * Hosts a four-page ViewPager of health child fragments under a tab header, and keeps header
 * styling, tab clicks and page swipes in step through switchTab. When MainAct.todayEntity exists
 * at activity creation, it sends five asynchronous GET requests. Their success callbacks parse the
 * "errDesc" part of each response and copy the latest values and times into that shared static
 * entity. UpdateIndexEvent messages from EventBus are routed by type code to the matching child
 * fragment's own refresh method, so those pages reload themselves rather than this fragment.
 * EventBus registration starts in onActivityCreated and ends in onDestroy.
 */
package com.alberia.hs.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.FragmentAdapter;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.entity.EcgEntity;
import com.alberia.hs.entity.RecordBmiEntity;
import com.alberia.hs.entity.RecordYaEntity;
import com.alberia.hs.entity.UpdateIndexEvent;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.ui.health.HealthMoreFrag;
import com.alberia.hs.ui.health.HealthTangFrag;
import com.alberia.hs.ui.health.HealthYaFrag;
import com.alberia.hs.ui.health.HealthZhiFrag;
import com.alberia.hs.ui.me.ShareToMeAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class IndexHealthFrag extends BaseFrag implements View.OnClickListener {

    /**
     * Inflated once and reused, so a later onCreateView returns the same view without rebuilding
     * the tabs or the child fragments.
     */
    private View mRootView;
    /**
     * Underline views, one per tab; switchTab makes only the selected tab's line visible.
     */
    private View zhiLine;
    private View tangLine;
    private View yaLine;
    private View moreLine;

    /**
     * Kept as fields so oUpdateEvent can call each page's refresh method; they stay null until
     * initViewPager runs.
     */
    private HealthZhiFrag healthZhiFrag;
    private HealthTangFrag healthTangFrag;
    private HealthYaFrag healthYaFrag;
    private HealthMoreFrag healthMoreFrag;

    /**
     * Tab labels; the selected one is set to size 18 and the other three to 14.
     */
    private TextView tvZhi;
    private TextView tvTang;
    private TextView tvYa;
    private TextView tvMore;

    private ViewPager mViewPager;
    /**
     * The position in this list is the tab index used by switchTab and onClick: 0 HealthZhiFrag, 1
     * HealthTangFrag, 2 HealthYaFrag, 3 HealthMoreFrag.
     */
    private List<BaseFrag> fragments = new ArrayList<>();

    private String TAG = "IndexHealthFrag";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view skips initView, which would otherwise add four more fragments
        // to the list and attach a second page listener.
        if (mRootView != null) {
            return mRootView;
        }

        // Inflated with a null parent; the container argument is not used here.
        mRootView = inflater.inflate(R.layout.f_index_health, null);
        initView(mRootView);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Styles the header for page 0 directly, so the initial look does not depend on a
        // page-change callback.
        switchTab(0);
        mViewPager.setCurrentItem(0);

        // Registered here and unregistered in onDestroy, so events are received only between these
        // two lifecycle points.
        EventBus.getDefault().register(this);

        //主页加载数据
        if(MainAct.todayEntity != null) {
            // Runs only when MainAct.todayEntity is non-null, because every success callback below
            // writes into it. The five requests are sent back to back and none waits for another.
            doRequestLastNS();
            doRequestLastWeight();
            doRequestLastXT();
            doRequestLastXY();
            doRequestLastECG();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. Type codes map as follows: 4 to HealthZhiFrag, 3 to
     * HealthTangFrag, 7 to HealthYaFrag, and 5, 1 and 6 to HealthMoreFrag's doRequestLastNS,
     * doRequestLastECG and doRequestLastWeight. Any other code is ignored, and a page that has not
     * been created yet is skipped by its null check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void oUpdateEvent(UpdateIndexEvent event) {
        if(event.type == 4) {
            if(healthZhiFrag != null) {
                healthZhiFrag.doRequestLastXZ();
            }
        }else if(event.type == 3) {
            if(healthTangFrag != null) {
                healthTangFrag.doRequestLastXT();
            }
        }else if(event.type == 7) {
            if(healthYaFrag != null) {
                healthYaFrag.doRequestLastXY();
            }
        }else if(event.type == 5) {
            if(healthMoreFrag != null) {
                healthMoreFrag.doRequestLastNS();
            }
        }else if(event.type == 1) {
            if(healthMoreFrag != null) {
                healthMoreFrag.doRequestLastECG();
            }
        }else if(event.type == 6) {
            if(healthMoreFrag != null) {
                healthMoreFrag.doRequestLastWeight();
            }
        }
    }


    /**
     * 初始化布局
     */
    private void initView(View view) {
        // Each tab has an underline, a label and a clickable layer; the layers and the share
        // button all send clicks to onClick.
        zhiLine = view.findViewById(R.id.xuezhi_line);
        tvZhi = view.findViewById(R.id.tv_zhi);
        view.findViewById(R.id.xuezhi_layer).setOnClickListener(this);
        tangLine = view.findViewById(R.id.tang_line);
        tvTang = view.findViewById(R.id.tv_tang);
        view.findViewById(R.id.tang_layer).setOnClickListener(this);
        yaLine = view.findViewById(R.id.ya_line);
        tvYa = view.findViewById(R.id.tv_ya);
        view.findViewById(R.id.ya_layer).setOnClickListener(this);
        moreLine = view.findViewById(R.id.more_line);
        tvMore = view.findViewById(R.id.tv_more);
        view.findViewById(R.id.more_layer).setOnClickListener(this);

        view.findViewById(R.id.btn_share).setOnClickListener(this);

        // Must be assigned before initViewPager, which sets its adapter.
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);

        initViewPager();

    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        // Each page is created once and added in tab order, so the list index equals the index
        // passed to switchTab.
        healthZhiFrag = HealthZhiFrag.newInstance();
        fragments.add(healthZhiFrag);
        healthTangFrag = HealthTangFrag.newInstance();
        fragments.add(healthTangFrag);
        healthYaFrag = HealthYaFrag.newInstance();
        fragments.add(healthYaFrag);
        healthMoreFrag = HealthMoreFrag.newInstance();
        fragments.add(healthMoreFrag);

        // Uses the child fragment manager, so the pages belong to this fragment rather than to the
        // host activity.
        FragmentAdapter adapter = new FragmentAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(adapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the header in step when the user swipes instead of tapping a tab.
                switchTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    /**
     * Expects 0 to 3. Example: index 2 shows only yaLine and sets tvYa to 18, while the other
     * three labels get 14. Any other index hides all four lines and leaves the text sizes as they
     * were. setTextSize(float) takes scaled pixel units.
     */
    private void switchTab(int index) {
        zhiLine.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        tangLine.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        yaLine.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        moreLine.setVisibility(index == 3 ? View.VISIBLE : View.GONE);

        if (index == 0) {
            tvZhi.setTextSize(18);
            tvTang.setTextSize(14);
            tvYa.setTextSize(14);
            tvMore.setTextSize(14);
        } else if (index == 1) {
            tvZhi.setTextSize(14);
            tvTang.setTextSize(18);
            tvYa.setTextSize(14);
            tvMore.setTextSize(14);
        } else if (index == 2) {
            tvZhi.setTextSize(14);
            tvTang.setTextSize(14);
            tvYa.setTextSize(18);
            tvMore.setTextSize(14);
        } else if (index == 3) {
            tvZhi.setTextSize(14);
            tvTang.setTextSize(14);
            tvYa.setTextSize(14);
            tvMore.setTextSize(18);
        }
    }

    @Override
    public void onClick(View v) {
        // A tab tap styles the header at once and then moves the pager. When the page actually
        // changes, onPageSelected calls switchTab again with the same index, which changes nothing
        // further.
        switch (v.getId()) {
            case R.id.xuezhi_layer:
                switchTab(0);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tang_layer:
                switchTab(1);
                mViewPager.setCurrentItem(1);
                break;
            case R.id.ya_layer:
                switchTab(2);
                mViewPager.setCurrentItem(2);
                break;
            case R.id.more_layer:
                switchTab(3);
                mViewPager.setCurrentItem(3);
                break;

            case R.id.btn_share:
                // Opens ShareToMeAct with no extras.
                Intent ishare = new Intent(getContext(), ShareToMeAct.class);
                startActivity(ishare);
                break;
            default:
                break;
        }

    }


    /*************************************************** 主页面数据加载，其他会在各自Fragment中加载 ************************************************************/

    /**
     * 最近血压
     */
    public void doRequestLastXY() {
        // No query parameters are added; only the HttpConstants.GET_LAST_XY endpoint selects what
        // is returned.
        HashMap<String, Object> paramsMap = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_XY, paramsMap,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String json) {

                        try {
                            LogUtil.d(TAG, "doRequestLastXY:" + json);
                            JSONObject jsonObject = new JSONObject(json);

                            // optInt gives 0 when "ret" is absent, so a response without a code
                            // counts as success only if serverRequestOK is 0.
                            int ret = jsonObject.optInt("ret");
                            if (ret == HttpConstants.serverRequestOK) {
                                // The reading sits one level down, under errDesc.bloodPressure. A
                                // missing errDesc object makes the next line throw, which the
                                // catch below logs, leaving todayEntity unchanged.
                                JSONObject errDescObj = jsonObject.optJSONObject("errDesc");
                                String bloodPressureStr = errDescObj.optString("bloodPressure");
                                Gson gson = new Gson();
                                // optString returns an empty string for a missing key, so an
                                // absent reading leaves the previous pressure values and time in
                                // place.
                                if(!TextUtils.isEmpty(bloodPressureStr)) {
                                    RecordYaEntity yaEntity = gson.fromJson(bloodPressureStr, new TypeToken<RecordYaEntity>() {
                                    }.getType());
                                    if (yaEntity != null) {
                                        // Systolic value, diastolic value and time are copied as
                                        // one set from the same parsed record.
                                        MainAct.todayEntity.systolicPressure = yaEntity.systolicPressure;
                                        MainAct.todayEntity.diastolicPressure = yaEntity.diastolicPressure;
                                        MainAct.todayEntity.lastXYTime = yaEntity.time;
                                    }
                                }
                            }


                        } catch (Exception e) {
                            // Any parse or data error is logged and swallowed; nothing is shown to
                            // the user.
                            LogUtil.e(TAG, "doRequestLastXY fail:" + e.toString());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(IOException e) {
                        // A network failure is only logged; the request is not retried.
                        LogUtil.e(TAG, "doRequestLastXY onFailure:" + e.toString());
                    }
                });

    }

    /**
     * 最近血糖
     */
    public void doRequestLastXT() {
        // Follows the same pattern as doRequestLastXY, with the reading nested under errDesc.glu.
        HashMap<String, Object> paramsMap = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_XT, paramsMap,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String json) {

                        try {
                            LogUtil.d(TAG, "doRequestLastXT:" + json);
                            JSONObject jsonObject = new JSONObject(json);
                            int ret = jsonObject.optInt("ret");
                            if (ret == HttpConstants.serverRequestOK) {
                                JSONObject errDescObj = jsonObject.optJSONObject("errDesc");
                                String gluStr = errDescObj.optString("glu");

                                Gson gson = new Gson();
                                if(!TextUtils.isEmpty(gluStr)) {
                                    ETBRecordEntity etbRecordEntity = gson.fromJson(gluStr, new TypeToken<ETBRecordEntity>() {
                                    }.getType());
                                    if (etbRecordEntity != null) {

                                        // The time is taken from the record even when every value
                                        // below is zero or less.
                                        MainAct.todayEntity.lastXTTime = etbRecordEntity.time;

                                        // These checks run in a fixed order, and each later
                                        // positive value overwrites an earlier one. beforeTang
                                        // ends as the last positive of beforeDownGlyx,
                                        // breakfastGlyxBf, lunchGlyxBf, dinnerGlyxBf and
                                        // beforeSleepGlyx. afterTang ends as the last positive of
                                        // breakfastGlyxAf, lunchGlyxAf and dinnerGlyxAf. Example:
                                        // breakfastGlyxBf 5.2, lunchGlyxBf 6.1 and dinnerGlyxAf
                                        // 7.4, with the rest 0, give beforeTang 6.1 and afterTang
                                        // 7.4. If all values are zero or less, the old todayEntity
                                        // values stay.
                                        if (etbRecordEntity.beforeDownGlyx > 0f) {
                                            MainAct.todayEntity.beforeTang = etbRecordEntity.beforeDownGlyx;
                                        }
                                        if (etbRecordEntity.breakfastGlyxBf > 0f) {
                                            MainAct.todayEntity.beforeTang = etbRecordEntity.breakfastGlyxBf;
                                        }

                                        if (etbRecordEntity.breakfastGlyxAf > 0f) {
                                            MainAct.todayEntity.afterTang = etbRecordEntity.breakfastGlyxAf;
                                        }

                                        if (etbRecordEntity.lunchGlyxBf > 0f) {
                                            MainAct.todayEntity.beforeTang = etbRecordEntity.lunchGlyxBf;
                                        }

                                        if (etbRecordEntity.lunchGlyxAf > 0f) {
                                            MainAct.todayEntity.afterTang = etbRecordEntity.lunchGlyxAf;
                                        }

                                        if (etbRecordEntity.dinnerGlyxBf > 0f) {
                                            MainAct.todayEntity.beforeTang = etbRecordEntity.dinnerGlyxBf;
                                        }

                                        if (etbRecordEntity.dinnerGlyxAf > 0f) {
                                            MainAct.todayEntity.afterTang = etbRecordEntity.dinnerGlyxAf;
                                        }

                                        // Checked last, so a positive beforeSleepGlyx wins over
                                        // every earlier before-meal value.
                                        if (etbRecordEntity.beforeSleepGlyx > 0f) {
                                            MainAct.todayEntity.beforeTang = etbRecordEntity.beforeSleepGlyx;
                                        }
                                    }
                                }


                            }

                        } catch (Exception e) {
                            LogUtil.e(TAG, "doRequestLastXT fail:" + e.toString());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.e(TAG, "doRequestLastXZ onFailure:" + e.toString());
                    }
                });
    }

    /**
     * 最近尿酸
     */
    public void doRequestLastNS() {
        // Unlike the blood-pressure and glucose requests, this payload is parsed straight from
        // errDesc rather than from a nested key.
        HashMap<String, Object> paramsMap = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_NS, paramsMap,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String json) {

                        try {
                            LogUtil.d(TAG, "doRequestLastNS:" + json);
                            JSONObject jsonObject = new JSONObject(json);
                            int ret = jsonObject.optInt("ret");
                            if (ret == HttpConstants.serverRequestOK) {
                                // optString gives an empty string when errDesc is absent, and Gson
                                // returns null for empty input, so the null check below then skips
                                // the update.
                                String errDesc = jsonObject.optString("errDesc");
                                Gson gson = new Gson();
                                ETBRecordEntity etbRecordEntity = gson.fromJson(errDesc, new TypeToken<ETBRecordEntity>() {
                                }.getType());
                                if (etbRecordEntity != null) {
                                    // Value and time are copied without range checks, so whatever
                                    // the record holds replaces the previous values.
                                    MainAct.todayEntity.uricAcidValue = etbRecordEntity.uricAcidValue;
                                    MainAct.todayEntity.lastNSTime = etbRecordEntity.time;
                                }
                            }

                        } catch (Exception e) {
                            LogUtil.e(TAG, "doRequestLastNS fail:" + e.toString());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.e(TAG, "doRequestLastNS onFailure:" + e.toString());
                    }
                });
    }

    /**
     * 查询最近的一次体重
     */
    public void doRequestLastWeight() {
        // Uses the same errDesc-as-object pattern as doRequestLastNS, parsed into RecordBmiEntity.
        HashMap<String, Object> paramsMap = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_WEIGHT, paramsMap,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String json) {

                        try {
                            LogUtil.d(TAG, "doRequestLastWeight:" + json);
                            JSONObject jsonObject = new JSONObject(json);

                            int ret = jsonObject.optInt("ret");
                            if (ret == HttpConstants.serverRequestOK) {

                                String errDesc = jsonObject.optString("errDesc");
                                Gson gson = new Gson();
                                RecordBmiEntity bmiEntity = gson.fromJson(errDesc, new TypeToken<RecordBmiEntity>() {
                                }.getType());
                                if (bmiEntity != null) {
                                    // Only fatMass is kept from the record. It is passed through
                                    // CommonDataUtil.getFloatValue with argument 1 before being
                                    // stored as lastBfr.
                                    float fBfr = CommonDataUtil.getFloatValue(bmiEntity.fatMass, 1);
                                    MainAct.todayEntity.lastBfr = fBfr;
                                    MainAct.todayEntity.lastTZTime = bmiEntity.time;
                                }
                            }

                        } catch (Exception e) {
                            LogUtil.e(TAG, "doRequestLastWeight fail:" + e.toString());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.e(TAG, "doRequestLastWeight onFailure:" + e.toString());
                    }
                });
    }

    /**
     * 查询最近ECG分析结果
     */
    public void doRequestLastECG() {
        // Uses the same errDesc-as-object pattern; only the record's time is used.
        HashMap<String, Object> paramsMap = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_LAST_ECG, paramsMap,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String json) {

                        try {
                            LogUtil.d(TAG, "doRequestLastECG:" + json);
                            JSONObject jsonObject = new JSONObject(json);

                            int ret = jsonObject.optInt("ret");
                            if (ret == HttpConstants.serverRequestOK) {

                                String errDesc = jsonObject.optString("errDesc");
                                Gson gson = new Gson();
                                EcgEntity ecgEntity = gson.fromJson(errDesc, new TypeToken<EcgEntity>() {
                                }.getType());
                                if (ecgEntity != null) {
                                    // No measurement value is stored here, only lastEcgTime.
                                    MainAct.todayEntity.lastEcgTime = ecgEntity.time;
                                }
                            }

                        } catch (Exception e) {
                            LogUtil.e(TAG, "doRequestLastECG fail:" + e.toString());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.e(TAG, "doRequestLastECG onFailure:" + e.toString());
                    }
                });
    }

}
