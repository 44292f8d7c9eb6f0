/*
 * Shows one ECG recording: duration, start time, average, highest and lowest heart rate with their
 * times, and one bar per arrhythmia type. It opens with either a parcelled EcgEntity or a record
 * id. The entity route parses the local ECG file for arrhythmia counts, keeps them in fields and
 * in the entity, then uploads the file, whose reply becomes the ec value, and then the record;
 * with no network or a failed upload the entity is saved to the local database. The id route
 * fetches the record from the server, takes the counts from it and uploads nothing.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.ArhythmiaEntity;
import com.alberia.hs.entity.EcgEntity;
import com.alberia.hs.entity.UpdateIndexEvent;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DBUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.EcgParseManager;
import com.alberia.hs.utils.LoadDialogUtils;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class DataEcgResultAct extends BaseAct {
    private String TAG = "DataEcgResultAct";
    /**
     * The record being shown; set from the intent extra or from the detail response, and read by
     * the upload chain and the open-ECG button.
     */
    private EcgEntity ecgEntity;
    /**
     * Used synchronously through parseRealEcgFile; the callbacks given to it in loadData do
     * nothing.
     */
    private EcgParseManager ecgParseManager;
    private TextView tvTime;
    private TextView tvDuration;
    private TextView tvAvgHR;
    private TextView tvLHR;
    private TextView tvHHR;
    private TextView tvHHRTime;
    private TextView tvLHRTime;
    private TextView tvHHRTime2;
    private TextView tvLHRTime2;
    private LinearLayout paceLayer;
    private TextView tvExcTotal;
    private String ec;
    /**
     * Arrhythmia counts filled by loadException and read by doRequestAddSport; in the
     * server-detail route they are never set and stay 0.
     */
    private int total;
    private int tachycardia;
    private int bradycardia;
    private int apb;
    private int pvc;
    private int arrest;
    private int vt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_ecg_result);
        initView();
        loadData();
    }


    private void initView() {
        tvTime = (TextView) findViewById(R.id.tv_date_ecg);
        tvDuration = (TextView) findViewById(R.id.tv_real_time);
        tvAvgHR = (TextView) findViewById(R.id.tv_avg_hr);
        tvHHR = (TextView) findViewById(R.id.tv_h_hr);
        tvLHR = (TextView) findViewById(R.id.tv_l_hr);
        tvHHRTime = (TextView) findViewById(R.id.tv_h_time);
        tvHHRTime2 = (TextView) findViewById(R.id.tv_h_time2);
        tvLHRTime = (TextView) findViewById(R.id.tv_l_time);
        tvLHRTime2 = (TextView) findViewById(R.id.tv_l_time2);
        paceLayer = (LinearLayout) findViewById(R.id.pace_layer);
        tvExcTotal = (TextView) findViewById(R.id.tv_exc_total);

        // Passes whatever ecgEntity holds at tap time; in the id route that is null until the
        // detail request has succeeded.
        findViewById(R.id.tv_into_ecg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DataEcgResultAct.this,EcgNewAct.class);
                intent.putExtra("entity",ecgEntity);
                startActivity(intent);
            }
        });

    }

    private void loadData() {

        // loadDialogUtils must exist before any request below, since doRequestDetail and
        // doRequestUpload start and close it.
        loadDialogUtils = new LoadDialogUtils(this);
        ecgParseManager = new EcgParseManager(this, new EcgParseManager.ParseCallback() {
            @Override
            public void ecgReadFile() {

            }

            @Override
            public void readEcgComplete(List<Integer> ints) {

            }
        });

        // The entity extra wins when both extras are present. isDiy is set to 0 for this local
        // route and to 1 in doRequestDetail for the server route.
        if(getIntent().hasExtra("entity")){
            ecgEntity = getIntent().getParcelableExtra("entity");
            if(ecgEntity != null){
                ecgEntity.isDiy = 0;
                loadEcg(ecgEntity,false);
                Log.w(TAG,"心电数据"+ecgEntity.toString());
            }
        }else if(getIntent().hasExtra("id")){
            // A missing id falls back to 0, which is still appended to the detail URL.
            doRequestDetail(getIntent().getIntExtra("id",0));
        }
    }


    /**
     * Fills the header text views, then the arrhythmia bars from one of two sources: the entity's
     * own count fields for server data, or the parsed local file, which also starts the upload.
     */
    private void loadEcg(EcgEntity entity, boolean isFromServer) {
        if (entity == null)
            return;

        tvDuration.setText(String.format(getString(R.string.more_label5), DateUtil.secToTime(entity.timelong)));
        String date = DateUtil.getTimeFormat(entity.time, getString(R.string.date_yyyyMMdd_HHmm), Locale.CHINA);
        tvTime.setText(date);
        tvAvgHR.setText(String.valueOf(entity.ahr));
        tvHHR.setText(String.valueOf(entity.maxhr));
        tvLHR.setText(String.valueOf(entity.minhr));
        // Each of the highest and lowest heart-rate times is split into a date line and a clock
        // line.
        tvHHRTime.setText(DateUtil.getTimeFormat(entity.maxhrTime, "yyyy-MM-dd", Locale.CHINA));
        tvHHRTime2.setText(DateUtil.getTimeFormat(entity.maxhrTime, "HH:mm:ss", Locale.CHINA));
        tvLHRTime.setText(DateUtil.getTimeFormat(entity.minhrTime, "yyyy-MM-dd", Locale.CHINA));
        tvLHRTime2.setText(DateUtil.getTimeFormat(entity.minhrTime, "HH:mm:ss", Locale.CHINA));
        if (isFromServer) {
            // Same six-slot order that loadException builds: tachycardia, bradycardia, apb, vpb,
            // arrest, ventricular tachycardia.
            List<Integer> list = new ArrayList<>();
            list.add(entity.tachycardia); //心动过速
            list.add(entity.bradycardia);//心动过缓
            list.add(entity.apb);
            list.add(entity.vpb);
            list.add(entity.arrest);//停搏
            list.add(entity.ventricularTachycardia);//室速
            setPaceData(list);
        } else {
            parseLocalEcgFileComplete(entity.ecgFilePath);
        }
        // Runs after parseLocalEcgFileComplete, so in the local route the entity already carries
        // the counts written back by loadException.
        tvExcTotal.setText(String.format(getString(R.string.more_label6), String.valueOf(entity.getTotalEx())));
    }

    /**
     * Parses only when the path names an existing file; otherwise no bars are drawn and the count
     * fields stay 0. The upload is started in both cases.
     */
    private void parseLocalEcgFileComplete(String ecgFilePath) {
        if (!TextUtils.isEmpty(ecgFilePath)) {
            File file = new File(ecgFilePath);
            if (file.exists()) {
                ArhythmiaEntity entity = ecgParseManager.parseRealEcgFile(file);
                loadException(entity);
            }
        }
        // The upload uses the entity's path, not the parameter; for the call from loadEcg both are
        // the same value.
        uploadEcgData(ecgEntity != null ? ecgEntity.ecgFilePath : "");

    }


    /**
     * Three outcomes: no network saves the entity locally; a non-empty path goes through the file
     * upload; an empty path posts the record directly with an empty ec.
     */
    private void uploadEcgData(String ecgFilePath) {
        if (!CommonUtil.isNetworkAvailable(DataEcgResultAct.this)) {
            uploadFailSaveCache(ecgFilePath);

        } else {
            if(!TextUtils.isEmpty(ecgFilePath)){
                File file = new File(ecgFilePath);
                doRequestUpload(file);
            }else{
                doRequestAddSport("");
            }
        }
    }

    /**
     * Stores the entity with the given file path through saveOrUpdate so the recording is kept
     * locally; database errors are only logged.
     */
    private void uploadFailSaveCache(String ecgFilePath) {
        if (ecgEntity != null) {
            try {
                ecgEntity.ecgFilePath = ecgFilePath;
                DBUtil.getDbManager().saveOrUpdate(ecgEntity);
            } catch (DbException e) {
                LogUtil.e(TAG, "uploadFailSaveCache error=" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * A null parse result is replaced by an empty ArhythmiaEntity and each missing sub-entry
     * counts as 0, so the six bars are always built. The counts go into the fields read by
     * doRequestAddSport and are copied into ecgEntity, with pvc stored as vpb.
     */
    private void loadException(ArhythmiaEntity e) {
        if (e == null)
            e = new ArhythmiaEntity();

        total = e.getTotal();
        tachycardia = (e.tachycardia == null ? 0 : e.tachycardia.count); //心动过速
        bradycardia = (e.bradycardia == null ? 0 : e.bradycardia.count);//心动过缓
        apb = (e.apb == null ? 0 : e.apb.count);
        pvc = (e.pvc == null ? 0 : e.pvc.count);
        arrest = (e.arrest == null ? 0 : e.arrest.count);//停搏
        vt = (e.vt == null ? 0 : e.vt.count);//室速

        List<Integer> list = new ArrayList<>();
        list.add(tachycardia);
        list.add(bradycardia);
        list.add(apb);
        list.add(pvc);
        list.add(arrest);
        list.add(vt);
        setPaceData(list);

        // An exception here, such as from a null ecgEntity, is printed and the bars already built
        // stay shown.
        try {
            ecgEntity.tachycardia = tachycardia;
            ecgEntity.bradycardia = bradycardia;
            ecgEntity.apb = apb;
            ecgEntity.vpb = pvc;
            ecgEntity.arrest = arrest;
            ecgEntity.ventricularTachycardia = vt;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws one bar per count, its width scaled linearly between minPaceBarWidth and
     * maxPaceBarWidth across the list's min and max. An empty list makes Collections.max throw,
     * which is caught, and nothing is drawn. Bars are added to paceLayer after any already there.
     */
    private void setPaceData(List<Integer> list) {
        try {
            int max = Collections.max(list);
            int min = Collections.min(list);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Bar height is 20dp with a 10dp gap above each bar; the widest bar is the screen
            // width minus 120dp.
            int w = 20;
            int paceTextColorW10 = CommonUtil.dip2px(this, w);
            int paceItemMarginTop = CommonUtil.dip2px(this, 10);
            int maxPaceBarWidth = CommonUtil.getScreenWidth(this) - CommonUtil.dip2px(this, 90 + 30);
            int minPaceBarWidth = CommonUtil.dip2px(this, 30);
            int len = list.size();
            for (int i = 0; i < len; i++) {
                int val = list.get(i);
                View v = inflater.inflate(R.layout.v_report_ecg_item, null);
                TextView tvPaceNum = (TextView) v.findViewById(R.id.tv_value);
                tvPaceNum.setText(String.valueOf(list.get(i)));
                int barWidth;
                // Testing min before max means a list of all equal values gives every bar the
                // minimum width and never reaches the division by max - min, which would be zero.
                if (val == min) {
                    barWidth = minPaceBarWidth;
                } else if (val == max) {
                    barWidth = maxPaceBarWidth;
                } else {
                    // Example with min 0, max 10, minPaceBarWidth 90px and maxPaceBarWidth 990px:
                    // a value of 5 gives 90 + 5 * 900 / 10 = 540px. Integer division truncates.
                    barWidth = minPaceBarWidth + ((val - min) * (maxPaceBarWidth - minPaceBarWidth)) / (max - min);
                }
                // A zero count hides its bar entirely, even though it is also the minimum.
                if (val == 0)
                    barWidth = 0;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(barWidth, paceTextColorW10);
                layoutParams.topMargin = paceItemMarginTop;
                v.setLayoutParams(layoutParams);
                paceLayer.addView(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 上传心电文件
     *
     * @param file
     */
    public void doRequestUpload(final File file) {
        // A path that no longer points to an existing file skips the upload and posts the record
        // with an empty ec.
        if (file.exists()) {
            HashMap<String, File> fileHashMap = new HashMap<>();
            // The file is sent under the form key ecFile with no other form fields.
            fileHashMap.put("ecFile", file);

            loadDialogUtils.startLoading("");
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_ECG_URL, new HashMap<>(), fileHashMap, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int ret = jsonObject.optInt("ret");
                        // On success errDesc carries the server's reference to the uploaded file,
                        // which becomes the record's ec value; the dialog stays open until
                        // doRequestAddSport's reply closes it.
                        if (ret == 200) {
                            String errDesc = jsonObject.optString("errDesc");
                            doRequestAddSport(errDesc == null ? "" : errDesc);
                        } else {
                            loadDialogUtils.closeDialog();
                            AppToastUtil.showShortToast(DataEcgResultAct.this, getString(R.string.network_error));
                            // A rejected upload keeps the entity locally with this file's path.
                            uploadFailSaveCache(file.getPath());
                        }
                    } catch (Exception e) {
                        // A reply that is not valid JSON closes the dialog and shows a toast but,
                        // unlike the other failure cases, does not save the entity locally.
                        AppToastUtil.showShortToast(DataEcgResultAct.this, getString(R.string.network_error));
                        loadDialogUtils.closeDialog();
                        e.printStackTrace();
                        LogUtil.e(TAG, "doRequestUpload error:" + e.toString());
                    }
                }

                @Override
                public void onFailure(IOException exception) {
                    LogUtil.i(TAG, "onError:" + exception);
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(DataEcgResultAct.this, getString(R.string.network_error));
                    uploadFailSaveCache(file.getPath());
                }
            });
        } else {
            doRequestAddSport("");
        }
    }


    /**
     * 上传心电信息
     *
     * @param ec 上传返回值,即心电文件信息
     */
    private void doRequestAddSport(String ec) {
        // Needs ecgEntity; the count fields must already be set by loadException, otherwise they
        // are sent as 0.
        if (ecgEntity == null)
            return;
        String time = DateUtil.getTimeFormat(ecgEntity.time, "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ecgEntity.time);
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH starts at 0, so a time in March yields 2 + 1 = 3. year, month and day use
        // the device's default time zone, while time is formatted by DateUtil.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Map<String, Object> params = new HashMap<>();
        params.put("time", time);
        params.put("ahr", ecgEntity.ahr);
        params.put("maxhr", ecgEntity.maxhr);
        params.put("ec", ec);
        // isDiy is sent as 1 here whatever the entity's own isDiy value is.
        params.put("isDiy", 1);
        params.put("timelong", ecgEntity.timelong);
        params.put("minhr", ecgEntity.minhr);
        params.put("maxhrTime", ecgEntity.maxhrTime);
        params.put("minhrTime", ecgEntity.minhrTime);
        params.put("arrest", arrest);//停搏
        params.put("tachycardia", tachycardia);//心动过速
        params.put("vpb", pvc);
        params.put("bradycardia", bradycardia); //心动过缓
        params.put("apb", apb);
        params.put("ventricularTachycardia", vt);//室速
        // total comes from ArhythmiaEntity.getTotal, not from summing the six fields here.
        params.put("arhythmiaTimes", total);//异常次数总和
        params.put("year", year);//年
        params.put("month", month);//月
        params.put("day", day);//日
        LogUtil.w("DataEcgResultAct", "doRequestUpload start:" + System.currentTimeMillis());
        OkHttpManager.getInstance().postByAsyn(HttpConstants.RECORD_ECG_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.w("DataEcgResultAct", "doRequestUpload onSuccess :" + System.currentTimeMillis() + ",result::" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    // Only ret 200 posts the UpdateIndexEvent of type 1 to subscribers; the
                    // server's errDesc is shown as a toast for every ret.
                    if (ret == 200) {
                        //通知主页
                        UpdateIndexEvent event = new UpdateIndexEvent();
                        //更新心电
                        event.type = 1;
                        EventBus.getDefault().post(event);
                    }
                    AppToastUtil.showShortToast(DataEcgResultAct.this, errDesc);
                } catch (Exception e) {
                    AppToastUtil.showShortToast(DataEcgResultAct.this, getString(R.string.network_error));
                    LogUtil.w("DataEcgResultAct", "doRequestUpload Exception :" + System.currentTimeMillis());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException exception) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(DataEcgResultAct.this, getString(R.string.network_error));
                LogUtil.w("DataEcgResultAct", "doRequestUpload onFailure :" + System.currentTimeMillis());
                // Reads ecgEntity.ecgFilePath, which uploadFailSaveCache assigns back to the same
                // field, so the stored path is unchanged.
                uploadFailSaveCache(ecgEntity.ecgFilePath);
            }
        });
    }

    /**
     * 获取心电详情
     *
     * @param id
     */
    public void doRequestDetail(int id) {
        // The record id is appended directly to the detail URL; no query parameters are sent.
        String url = HttpConstants.RECORD_ECG_DETAIL+id;
        HashMap<String, Object> fileHashMap = new HashMap<>();
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().getByAsyn(url, fileHashMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.e(TAG, "doRequestDetail:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");

                    // On ret 200 errDesc holds the record as a JSON object string. Other ret
                    // values close the dialog and leave the screen empty without a message.
                    if (ret == 200) {
                        Gson gson = new Gson();
                        ecgEntity = gson.fromJson(errDesc, new TypeToken<EcgEntity>() {
                        }.getType());
                        Log.w(TAG,"心电数据"+ecgEntity);
                        if(ecgEntity != null){
                            // Marked as server data before loadEcg(true), which takes the counts
                            // from the entity and starts no upload.
                            ecgEntity.isDiy = 1;
                            loadEcg(ecgEntity,true);
                        }
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(DataEcgResultAct.this, getString(R.string.network_error));
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                    LogUtil.e(TAG, "doRequestUpload error:" + e.toString());
                }
            }

            @Override
            public void onFailure(IOException exception) {
                // A network failure only closes the dialog; no toast is shown.
                LogUtil.i(TAG, "onError:" + exception);
                loadDialogUtils.closeDialog();
            }
        });
    }

}
