/*
 * Persists run-related settings (two on/off flags, two string values and two heart-interval flags)
 * through SharedPreferencesUtil, so each value survives an app restart. Every setter writes, and
 * its paired getter reads, the same Constants key. The class holds no state of its own, so any
 * instance sees the same stored values.
 */
package com.alberia.hs.utils;

import com.alberia.hs.constants.Constants;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

public class RunSetUtil {

    public void setRunOpen(boolean isOpen){
        SharedPreferencesUtil.putBooleanValueToSP(Constants.RUNSET_IS_OPEN, isOpen);
    }
    public boolean getRunOepn(){
        return SharedPreferencesUtil.getBooleanValueFromSP(Constants.RUNSET_IS_OPEN);
    }

    public void setRunAutoStop(boolean isAutoStop){
        SharedPreferencesUtil.putBooleanValueToSP(Constants.RUNSET_AUTO_STOP, isAutoStop);
    }
    public boolean getRunAutoStop(){
       return SharedPreferencesUtil.getBooleanValueFromSP(Constants.RUNSET_AUTO_STOP);
    }

    /**
     * Stored as a free-form string with no parsing or validation here, so callers must agree on
     * its format.
     */
    public void setDataWarm(String value){
        SharedPreferencesUtil.putStringValueFromSP(Constants.RUNSET_DATA_TIPS, value);
    }
    public String getDataWarm(){
        return SharedPreferencesUtil.getStringValueFromSP(Constants.RUNSET_DATA_TIPS);
    }

    public void setMapType(String value){
        SharedPreferencesUtil.putStringValueFromSP(Constants.RUNSET_MAP_TYPE, value);
    }
    public String getMapType(){
        return SharedPreferencesUtil.getStringValueFromSP(Constants.RUNSET_MAP_TYPE);
    }

    /**
     * Kept under a separate key from the five-based flag below, so setting one does not clear the
     * other.
     */
    public void setHeartTime10(boolean isOpen){
        SharedPreferencesUtil.putBooleanValueToSP(Constants.RUNSET_HEART_TIME_10, isOpen);
    }
    public boolean getHeartTime10(){
        return SharedPreferencesUtil.getBooleanValueFromSP(Constants.RUNSET_HEART_TIME_10);
    }

    public void setHeartTime5(boolean isOpen){
        SharedPreferencesUtil.putBooleanValueToSP(Constants.RUNSET_HEART_TIME_5, isOpen);
    }
    public boolean getHeartTime5(){
        return SharedPreferencesUtil.getBooleanValueFromSP(Constants.RUNSET_HEART_TIME_5);
    }
}
