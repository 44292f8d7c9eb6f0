/*
 * Gathers one run's data and turns it into a SportData record. Distance and pace come from GPS
 * fixes or indoor updates, and ECG samples arrive through the BLE proxy's filtered-data listener.
 * The caller fills sportTime, hrList and kmHRDatas directly. The order is construct, startSport,
 * then location or indoor updates with calCalorie as needed, then stopSport. kmHRDatas and
 * kmEcgDatas hold only the current kilometre and are emptied each time a split is written to
 * oneKmDatas. stopSport adds the partial last split, then builds the summary and caches it as JSON
 * in shared preferences.
 */
package com.alberia.hs.ui.sport;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.MyLocation;
import com.alberia.hs.entity.SportData;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.ecgndk.EcgNewEntity;
import com.jalroto.ecgndk.EcgNewNDK;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SportDataManager {
    private float userWeight;//用户体重
    /**
     * Per-split values: seconds per full kilometre, or the pace of the final partial split; if it
     * stays empty, the summary adds one average pace.
     */
    private ArrayList<Integer> mSpeedStringList = new ArrayList<>();
    public ArrayList<Integer> mStridefreData = new ArrayList<>();//步频数据
    private long maxhrTime;
    private long minhrTime;
    private long lastLocatioinTime = 0;

    private ArrayList<Integer> kmEcgDatas = new ArrayList<>();//保存一公里的ecg波形数据，用于心电分析
    public ArrayList<Integer> kmHRDatas = new ArrayList<>();//保存一公里的心率数据，用于计算出平均、最大、最小心率
    public ArrayList<ArrayList<String>> oneKmDatas = new ArrayList<>(); //所有的分段数据
    public long mStartTime;
    public int sportTime;//运动时间
    public float sportTotalDis;  //总路程
    public float lastDis;
    public float curSepeed;
    //卡路里
    public float sportTotalCalorie;
    private List<LatLng> mLatLngList;
    public ArrayList<Integer> hrList = new ArrayList<>(); // 保存心率数据
    private String ecgFileName = "";
    private LatLng lastLocation;

    private int gaink = BleConstants.EXCEPTION_XDT_GAINK; // 标准增益
    private int maxhr = 0;
    private int minhr = 0;
    private ArrayList<Integer> tempSpeeds = new ArrayList<>(); //某一段的速度
    public ArrayList<Integer> speedDatas = new ArrayList<>(); //所有记录的配速
    /**
     * Number of whole kilometres already written as splits; a new split is made only when this
     * changes.
     */
    private int oldSpedIndex = 0; //最后一次计算的公里数
    private int timeIndex = 0;  // 上一公里结束时的运动时间
    /**
     * Running total of ECG samples over all splits; each split stores twice this value.
     */
    private int size = 0;  //累计的ecg数据点数

    /**
     * Falls back to 60 kg when there is no user or the weight is 0. The gain stays at the XDT
     * value unless a connected device's name starts with "AMSU_E".
     */
    public SportDataManager() {

        //获得用户体重，并根据设备获得gaink
        UserInfoEntity user = UserUtil.getUser();
        if (user != null && user.weight != 0) {
            userWeight = user.weight;
        } else {
            userWeight = 60;
        }
        if (BleMainProxy.BLE_CUR_CONNECT != null) {
            String deviceName = BleMainProxy.BLE_CUR_CONNECT.getLEName();
            if (deviceName.startsWith("AMSU_P")) {
                this.gaink = BleConstants.EXCEPTION_XDT_GAINK;
            } else if (deviceName.startsWith("AMSU_E")) {
                this.gaink = BleConstants.EXCEPTION_V6_GAINK;
            }
        }

    }

    /**
     * Must run before any location update, because it creates mLatLngList. Restoring from a saved
     * SportData keeps its start timestamp instead of the current time.
     */
    public void startSport(SportData sportData) {
        if(sportData != null){
            mStartTime = sportData.timestamp;
        }else {
            mStartTime = System.currentTimeMillis();
        }
        ecgFileName = BleServiceProxy.getInstance().startRecording();

        if (mLatLngList == null) {
            mLatLngList = new ArrayList<>();
        }
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(kmEcgListener);
    }

    // The proxy holds one filtered-ECG listener; RunAct sets this one again when RunEcgAct has had it.
    public final BleServiceProxy.BleDataChangeListener kmEcgListener = new BleServiceProxy.BleDataChangeListener() {
            @Override
            public void onBleDataChange(int[] data) {
                for (int value : data) {
                    kmEcgDatas.add(value);
                }
            }
        };



    //结束跑步时的数据整理
    public SportData stopSport() {
        // Unhooked first, so no more samples reach kmEcgDatas while the last split is analysed.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(null);//暂停接收过滤之后的数据
        boolean isComplate = true;//需要进行心率的计算
        SportData sportData = buildByCurrentData(isComplate);
        String[] ecgPaths = BleServiceProxy.getInstance().stopRecording();
        // Only when exactly two paths come back is the first used. Otherwise the recording file
        // could not be written, and the run keeps no ECG file.
        if (ecgPaths.length == 2) {
            String path = ecgPaths[0];
            sportData.ecFilePath = path;
        } else {
            sportData.ecFilePath = null;
        }
        return sportData;
    }

    /**
     * The whole body is in one try block, so an exception returns a partly filled record and skips
     * the cache write. State is 2 outdoors and 1 indoors.
     */
    private SportData buildByCurrentData(boolean isComplate) {
        Gson gson = new Gson();
        SportData myRun = new SportData();
        try {
            int type = 1;
            if (Constants.SPORT_IS_OURDOOR) //是否在室外
                type = 2;
            myRun.state = type;
            myRun.time =  sportTime;
            myRun.timestamp = mStartTime; // 开始时间
            myRun.distance = sportTotalDis; //距离
            myRun.calorie = sportTotalCalorie; //卡路里
            myRun.ecFilePath = ecgFileName; //心电的文件名
            if (mSpeedStringList.size() == 0) {
                // Average pace when no split exists yet, for example 500 m in 250 s gives 2 m/s
                // and 500 s/km; a pace above 1800 is capped at 1800.
                float speed = sportTotalDis / sportTime;
                if (speed > 0) {
                    float speedData = (1000 / speed);
                    if (speedData > 1800) {
                        speedData = 1800;
                    }
                    mSpeedStringList.add(Math.round(speedData));
                }
            }

            //配速数据
            if (speedDatas != null && speedDatas.size() > 0) {
                String json = gson.toJson(speedDatas);
                myRun.ae = json; // 秒配速的json
                myRun.aae = CommonDataUtil.getAVG(speedDatas);
                myRun.maxae = Collections.max(speedDatas);
                myRun.minae = Collections.min(speedDatas);
            }

            //这是心率
            if (hrList != null && hrList.size() > 0) {
                myRun.hr = gson.toJson(hrList);
                myRun.ahr = CommonDataUtil.getAVG(hrList);
            }

            if (isComplate) {
                // Fills minhr, maxhr and their timestamps from the whole hrList.
                calHRData(mStartTime);
                myRun.minhr = minhr;
                myRun.maxhr = maxhr;
                myRun.minhrTime = minhrTime;
                myRun.maxhrTime = maxhrTime;
            }

            //轨迹数据
            if (mLatLngList != null && mLatLngList.size() > 0) {
                myRun.latitudeLongitude = gson.toJson(mLatLngList);
            }

            if (mStridefreData != null && mStridefreData.size() > 0) {
                myRun.cadence = gson.toJson(mStridefreData);
            }

            // Appends the partial last kilometre before oneKmDatas is serialised.
            calLastKMPData(sportTotalDis);
            myRun.ecabnormalkm = gson.toJson(oneKmDatas); //存储每公里的距离、用时、最大、最小、平均心率等，最后一段的距离小于1公里
            String sportJson = gson.toJson(myRun); // json数据
            //保存到本地
            SharedPreferencesUtil.putStringValueFromSP(Constants.SPORT_CACHE_KEY, sportJson);//对汇总的数据进行保存
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myRun;
    }

    //计算心率中的最大和最小值
    private void calHRData(long startTime) {
        if (hrList != null) {
            int length = hrList.size();
            int maxIndex = 0;
            int minIndex = 0;
            for (int i = 0; i < length; i++) {
                int hrvalue = hrList.get(i);
                if (hrvalue > 0) {
                    if (minhr == 0) {
                        minhr = hrvalue;
                        minIndex = i;
                    }
                    if (maxhr == 0) {
                        maxhr = hrvalue;
                        maxIndex = i;
                    }
                    if (hrvalue < minhr) {
                        minhr = hrvalue;
                        minIndex = i;
                    }
                    if (hrvalue > maxhr) {
                        maxhr = hrvalue;
                        maxIndex = i;
                    }
                }
            }
            maxhrTime = startTime + maxIndex * 4 * 1000;
            minhrTime = startTime + minIndex * 4 * 1000;
        }
    }

    //计算卡路里
    public String calCalorie() {
        //卡路里（大卡) =  体重（kg） * 1.05 *  里程（公里)
        sportTotalCalorie = (float) (userWeight * 1.05 * sportTotalDis / 1000.0);
        sportTotalCalorie = CommonDataUtil.getFloatValue(sportTotalCalorie, 2);
        return String.valueOf((int) sportTotalCalorie);
    }


    /**
     * GPS 的监听回调
     */
    public void onMapLocationChange(MyLocation location) {
        LatLng lastLatlng = new LatLng(location.getLatitude(), location.getLongitude());
        // Needs startSport to have run first, because mLatLngList is created there.
        mLatLngList.add(lastLatlng);
        //计时 距离 配速 热量
        if (lastLocatioinTime == 0 && lastLocation == null) {
            lastLocatioinTime = System.currentTimeMillis();
            lastLocation = lastLatlng;
        } else {
            long currentTime = System.currentTimeMillis();
            float distance = AMapUtils.calculateLineDistance(lastLocation, lastLatlng);
            lastDis = distance;
            if (distance > 0) {
                sportTotalDis += distance;
                // Elapsed time in seconds. Pace is 1000 divided by metres per second, capped
                // at 1800 s/km: 10 m in 4 s is 2.5 m/s, giving 400.
                float time = (currentTime - lastLocatioinTime) / 1000f;
                curSepeed = distance/time;
                lastLocatioinTime = currentTime;
                lastLocation = lastLatlng;
                int speedData = Math.round(1000 / curSepeed);
                if (speedData > 1800) {
                    speedData = 1800;
                }
                tempSpeeds.add(speedData);
                speedDatas.add(speedData);
                calOneKMPData(sportTotalDis);
            }
        }
    }

    //室内专用（更新数据）
    public void updateIndoorData(float distance, float speed) {
        // Expects speed in metres per second; 2.5 m/s gives a pace of 400 s/km.
        if (distance > 0) {
            //计算分段
            sportTotalDis += distance;
            curSepeed = speed;
            int speedData = Math.round(1000 / curSepeed);
            if (speedData > 1800) {
                speedData = 1800;
            }
            tempSpeeds.add(speedData);
            speedDatas.add(speedData);
            calOneKMPData(sportTotalDis);
        }
    }



    //计算每公里的分段数据（用时、心率的最大、最小和平均值等）
    private void calOneKMPData(float totalDis) {

        // For example, 2350 m gives 2. If a single update jumps from 900 m to 2100 m, one split
        // labelled 2000 covers both kilometres.
        int index = (int) (totalDis / 1000);
        if (index < 1 || oldSpedIndex == index) {//不到1km
            return;
        }
        // Seconds since the previous split ended, taken from sportTime, which the caller keeps
        // current.
        int time = sportTime - timeIndex;
        ArrayList<String> data = new ArrayList<>();
        //距离/本公里用时/最大心率/最小心率/平均心率/心电分析结果/累计数据量
        data.add(String.valueOf(index * 1000));
        data.add(String.valueOf(time));
        mSpeedStringList.add(time);
        int maxHR = 0;
        int minHR = 0;
        int avgHR = 0;
        if (kmHRDatas != null && kmHRDatas.size() > 0) {
            avgHR = CommonDataUtil.getAVG(kmHRDatas);
            int length = kmHRDatas.size();
            // Same min/max rule as calHRData, but over this kilometre's readings only.
            for (int i = 0; i < length; i++) {
                int hrvalue = kmHRDatas.get(i);
                if (hrvalue > 0) {
                    if (minHR == 0) {
                        minHR = hrvalue;
                    }
                    if (maxHR == 0) {
                        maxHR = hrvalue;
                    }
                    if (hrvalue < minHR) {
                        minHR = hrvalue;
                    }
                    if (hrvalue > maxHR) {
                        maxHR = hrvalue;
                    }
                }
            }
        }
        data.add(String.valueOf(maxHR));
        data.add(String.valueOf(minHR));
        data.add(String.valueOf(avgHR));
        //心电分析结果
        size = size + kmEcgDatas.size();
        double[] ecgMainIntes = CommonDataUtil.getEcgIntArray(new ArrayList<>(kmEcgDatas));
        // Analyses only this kilometre's ECG samples; the result's run total goes into the split,
        // or an empty string if there is no result.
        EcgNewEntity resultData = EcgNewNDK.getEcgResult(ecgMainIntes, ecgMainIntes.length, BleConstants.oneSecondFrame, gaink);
        String percent = "";
        if (resultData != null) {
            percent = resultData.getRunTotal() + "";
        }

        data.add(percent);
        data.add(String.valueOf(size * 2));
        oneKmDatas.add(data);
        // Listeners receive the new total distance, total time, this split's seconds and the
        // latest speed.
        if(sportDataImp != null){
            sportDataImp.runOneKm(sportTotalDis,sportTime,time,curSepeed);
            tempSpeeds.clear();
        }
        kmHRDatas.clear();
        kmEcgDatas.clear();
        oldSpedIndex = index;
        timeIndex = sportTime;
    }

    //计算最后一段不足1公里的数据
    private void calLastKMPData(float totalDis) {
        // For example, 2350 m after two splits leaves 350 m; if that took 140 s, the speed is 2.5
        // m/s and the pace is 400 s/km.
        double lastDis = totalDis - oldSpedIndex * 1000;
        if (lastDis <= 0) return;
        int time = sportTime - timeIndex;
        ArrayList<String> data = new ArrayList<>();
        //距离/配速/最大心率/最小心率/平均心率/心电分析结果/累计数据量
        data.add(String.valueOf(totalDis));
        float speed = (float) (lastDis / time);
        // Stays at 1800 unless the computed pace falls between 1 and 1800 s/km.
        int speed1 = 1800;
        if (speed > 0) {
            int sped = (int) (1000 / speed);
            if (sped <= 1800 && sped > 0) {
                speed1 = sped;
            }
        }
        data.add(String.valueOf(speed1));
        mSpeedStringList.add(speed1);
        int maxHR = 0;
        int minHR = 0;
        int avgHR = 0;
        if (kmHRDatas != null && kmHRDatas.size() > 0) {
            avgHR = CommonDataUtil.getAVG(kmHRDatas);
            int length = kmHRDatas.size();
            for (int i = 0; i < length; i++) {
                int hrvalue = kmHRDatas.get(i);
                if (hrvalue > 0) {
                    if (minHR == 0) {
                        minHR = hrvalue;
                    }
                    if (maxHR == 0) {
                        maxHR = hrvalue;
                    }
                    if (hrvalue < minHR) {
                        minHR = hrvalue;
                    }
                    if (hrvalue > maxHR) {
                        maxHR = hrvalue;
                    }
                }
            }
        }
        data.add(String.valueOf(maxHR));
        data.add(String.valueOf(minHR));
        data.add(String.valueOf(avgHR));
        //心电分析结果
        size = size + kmEcgDatas.size();
        double[] ecgMainIntes = CommonDataUtil.getEcgIntArray(new ArrayList<>(kmEcgDatas));
        EcgNewEntity resultData = EcgNewNDK.getEcgResult(ecgMainIntes, ecgMainIntes.length, BleConstants.oneSecondFrame, gaink);
        String percent = "";
        if (resultData != null) {
            percent = resultData.getRunTotal() + "";
        }
        data.add(percent);
        data.add(String.valueOf(size * 2));
        oneKmDatas.add(data);
        kmHRDatas.clear();
        kmEcgDatas.clear();
    }

    //计算间距
    public float calculateDistance(int strideFreq, int oldstrideFreq) {
        UserInfoEntity user = UserUtil.getUser();
        int height = 0;
        if (user != null) {
            height = (int) user.height;
        }
        if (height == 0) {
            height = 165;
        }
        float strideLengh = 0.5f * height;
        // 步数 * 步长(米)
        int minutesC = (strideFreq + oldstrideFreq) * 1;
        float C = minutesC * (strideLengh / 100);
        return C;
    }

    public void setSportDataImp(SportDataImp sportDataImp) {
        this.sportDataImp = sportDataImp;
    }

    private SportDataImp sportDataImp;
    public interface SportDataImp {
        void runOneKm(float totalDis, int time, int kmTime,float curSpeed);
    }
}
