/*
 * Builds spoken run announcements as ordered lists of voice-segment indices and hands them to
 * SoundPlayManager. getNumber and addNumber spell out numbers, addSpeedAudio splits pace strings,
 * and fixed indices separate each part of the message. playHeartSound and both playSportData
 * overloads speak only while playAudio60s is true, and they reset it to false after queuing. As a
 * result, each announcement plays once for every time the flag is raised.
 */
package com.alberia.hs.utils;

import android.content.Context;
import android.text.TextUtils;

import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;

public class SoundPlayUtil {
    
    // 传给 SoundPlayManager 的整数为语音片段序号
    private SoundPlayManager soundPlayManager;

    /**
     * Millisecond units used to split the elapsed time into spoken parts.
     */
    private final long ONE_MINUTE = 60*1000;
    private final long ONE_HOUR = 60*60*1000;
    private final long ONE_DAY = 24*60*60*1000;
    private final long ONE_WEEK = 7*24*60*60*1000;

    /**
     * Gate for periodic announcements; each gated play method clears it after one use.
     */
    public boolean playAudio60s = false;

    public SoundPlayUtil(Context mContext) {
        soundPlayManager = new SoundPlayManager(mContext);
    }

    public void playSignAudio(int resId){
        soundPlayManager.playAudio(resId);
    }

    /**
     * 暂停跑步
     */
    public void stopSport(){
        soundPlayManager.playAudio(79);
    }

    /**
     * 继续跑步
     */
    public void continueSport(){
        soundPlayManager.playAudio(80);
    }

    /**
     * 蓝牙断开
     */
    public void bleDisconnect(){
        ArrayList<Integer> resIdList = new ArrayList<>();
        resIdList.add(82);
        resIdList.add(73);
        soundPlayManager.playAudio(resIdList);
    }

    /**
     * 连接设置失败
     */
    public void bleConnectError(){
        ArrayList<Integer> resIdList = new ArrayList<>();
        resIdList.add(82);
        resIdList.add(72);
        soundPlayManager.playAudio(resIdList);
    }

    public void playHeartSound(int mHeartRate, int mHeartSound) {

        if (!playAudio60s){
            return;
        }
        ArrayList<Integer> resIdList = new ArrayList<>();
        resIdList.add(82);
        resIdList.add(68);

        // mHeartSound is spelled out through getNumber, while mHeartRate is appended as a single
        // index.
        resIdList.addAll(getNumber(mHeartSound));
        resIdList.add(mHeartRate);
        soundPlayManager.playAudio(resIdList);
        playAudio60s = false;
    }

    /**
     * 播放语音信息,距离是以为公里
     */
    public void playSportData(float distance, int timeLong, ArrayList<Integer> speedList, int heartRate, float mSpeed) {
        if (!playAudio60s){
            return;
        }

        ArrayList<Integer> resIdList = new ArrayList<>();
        resIdList.clear();
        resIdList.add(82);
        resIdList.add(74);

        // Distance is in kilometres here. The integer part goes in as one index, and a first
        // decimal digit of 5 or more adds 62, e.g. 3.56 gives 3 then 62, while 3.4 gives only 3.
        resIdList.add((int) distance);
        String decimal = String.valueOf(distance);
        int index = decimal.indexOf(".");
        if (decimal.length() >= index + 2) {
            if (Integer.parseInt(decimal.substring(index + 1, index + 2)) >= 5) {
                resIdList.add(62);
            }
        }

        resIdList.add(67);


        resIdList.add(75);

        // timeLong is in milliseconds. For 3,725,000 (1 h 2 min 5 s) this adds 1, 63, then 2, 65,
        // 5, 66. When the remainder is whole minutes, 64 replaces the seconds part. At one hour or
        // less, only minutes and seconds are added, each count as a single index.
        if (timeLong > ONE_HOUR){
            resIdList.add((int) (timeLong / ONE_HOUR));
            resIdList.add(63);
            int yu1 = (int) (timeLong % ONE_HOUR);

            if (yu1 > ONE_MINUTE){
                int min = (int) (yu1 / ONE_MINUTE);
                int yu2 = (int) (yu1 % ONE_MINUTE);
                resIdList.add(min);
                if (yu2 == 0){
                    resIdList.add(64);
                }else {
                    resIdList.add(65);
                    resIdList.add(yu2 / 1000);
                    resIdList.add(66);
                }
            }else {
                resIdList.add(yu1 / 1000);
                resIdList.add(66);
            }
        }else {
            if (timeLong > ONE_MINUTE){
                resIdList.add((int) (timeLong / ONE_MINUTE));
                resIdList.add(65);
                int yu = (int) (timeLong % ONE_MINUTE);
                resIdList.add(yu / 1000);
                resIdList.add(66);
            }else {
                resIdList.add(timeLong / 1000);
                resIdList.add(66);
            }
        }

        resIdList.add(76);

        // Average pace is derived from speedList by RunUtil, formatted, then split into minute and
        // second indices.
        resIdList.addAll(addSpeedAudio(RunUtil.INSTANCE.getSplitTime(RunUtil.INSTANCE.calculateSpeed2(speedList))));

        resIdList.add(77);

        resIdList.addAll(addSpeedAudio(RunUtil.INSTANCE.getSpeed(mSpeed)));

        // A heart rate of 0 is treated as no reading, and the heart part is left out.
        if (heartRate != 0){
            resIdList.add(68);
            resIdList.addAll(getNumber(heartRate));
        }

        soundPlayManager.playAudio(resIdList);
        playAudio60s = false;
    }

    /**
     * 根据速度播放跑步的 配速
     *
     * @param speed 跑步的配速
     */
    private ArrayList<Integer> addSpeedAudio(String speed) {
        // Expects the form minutes'seconds'', e.g. 5'30'' gives 5, 65, 30, 66. A parse error is
        // logged, and the list built so far is returned, which may be empty or stop after the
        // minutes.
        ArrayList<Integer> resIdList = new ArrayList<>();
        try {
            resIdList.add(Integer.parseInt(speed.substring(0, speed.indexOf("'"))));
            resIdList.add(65);
            resIdList.add(Integer.parseInt(speed.substring(speed.indexOf("'") + 1, speed.indexOf("''"))));
            resIdList.add(66);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("SoundPlayUtil", "addSpeedAudio error:" + e.toString());
        }
        return resIdList;
    }

    private ArrayList<Integer> getNumber(int num){
        ArrayList<Integer> resIdList = new ArrayList<>();
        try {
            // Under 10, the digit is its own index; 10 to 99 go through addNumber, e.g. 72 gives
            // 7, 10, 2. For 100 to 299, a leading 60 or 61 is followed by the remainder, e.g. 135
            // gives 60, 3, 10, 5 and 105 gives 60, 0, 5. Values of 300 and above produce an empty
            // list.
            if (num < 100){
                if (num < 10){
                    resIdList.add(num);
                }else {
                    resIdList.addAll(addNumber(num));
                }
            }else if (num >= 100 && num < 200){
                resIdList.add(60);
                num = num % 100;
                if (num > 0){
                    resIdList.addAll(addNumber(num));
                }
            }else if (num >= 200 && num < 300){
                resIdList.add(61);
                num = num % 200;
                if (num > 0){
                    resIdList.addAll(addNumber(num));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("SoundPlayUtil", "getNumber error:" + e.toString());
        }
        return resIdList;
    }

    /**
     * 两位数拆成 十位, 10, 个位（个位为0时省略），一位数前补0
     * @param num
     * @return  15 -> 1,10,5  20 -> 2,10
     */
    private ArrayList<Integer> addNumber(int num){
        ArrayList<Integer> resIdList = new ArrayList<>();
        try {
            String s = String.valueOf(num);
            if (s.length() == 1){
                resIdList.add(0);
            }
            if (!TextUtils.isEmpty(s)){
                resIdList.add(Integer.parseInt(s.substring(0, 1)));
            }
            // Only the first two characters are read, so callers must pass values below 100.
            if (s.length() > 1){
                resIdList.add(10);

                int yu = Integer.parseInt(s.substring(1,2));
                if (yu > 0){
                    resIdList.add(yu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("SoundPlayUtil", "addNumber error:" + e.toString());
        }
        return resIdList;
    }

    /**
     * Same announcement as the kilometre overload, but distance arrives in metres and is divided
     * by 1000, e.g. 3560 gives 3 then 62. The split time comes in as an int formatted by
     * RunUtil.getSplitTime2 instead of being computed from a speed list.
     */
    public void playSportData(float distance, int timeLong, int splitTime, int heartRate, float mSpeed) {
        if (!playAudio60s){
            return;
        }

        ArrayList<Integer> resIdList = new ArrayList<>();
        resIdList.clear();
        resIdList.add(82);
        resIdList.add(74);

        resIdList.add((int) (distance / 1000));
        String decimal = String.valueOf((distance / 1000));
        int index = decimal.indexOf(".");
        if (decimal.length() >= index + 2) {
            if (Integer.parseInt(decimal.substring(index + 1, index + 2)) >= 5) {
                resIdList.add(62);
            }
        }

        resIdList.add(67);


        resIdList.add(75);

        if (timeLong > ONE_HOUR){
            resIdList.add((int) (timeLong / ONE_HOUR));
            resIdList.add(63);
            int yu1 = (int) (timeLong % ONE_HOUR);

            if (yu1 > ONE_MINUTE){
                int min = (int) (yu1 / ONE_MINUTE);
                int yu2 = (int) (yu1 % ONE_MINUTE);
                resIdList.add(min);
                if (yu2 == 0){
                    resIdList.add(64);
                }else {
                    resIdList.add(65);
                    resIdList.add(yu2 / 1000);
                    resIdList.add(66);
                }
            }else {
                resIdList.add(yu1 / 1000);
                resIdList.add(66);
            }
        }else {
            if (timeLong > ONE_MINUTE){
                resIdList.add((int) (timeLong / ONE_MINUTE));
                resIdList.add(65);
                int yu = (int) (timeLong % ONE_MINUTE);
                resIdList.add(yu / 1000);
                resIdList.add(66);
            }else {
                resIdList.add(timeLong / 1000);
                resIdList.add(66);
            }
        }


        resIdList.add(76);
        
        resIdList.addAll(addSpeedAudio(RunUtil.INSTANCE.getSplitTime2(splitTime)));

        resIdList.add(77);
        resIdList.addAll(addSpeedAudio(RunUtil.INSTANCE.getSpeed2(mSpeed)));

        if (heartRate != 0){
            resIdList.add(68);
            resIdList.addAll(getNumber(heartRate));
        }

        soundPlayManager.playAudio(resIdList);
        playAudio60s = false;
    }



}
