package com.alberia.hs;

import android.app.Application;
import android.content.Context;

import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.entity.SportData;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.xutils.x;

/**
 * The application: sets up the preferences store and xUtils (its local database), and holds the state
 * screens share.
 */
public class MPApp extends Application {

    private static Context appContext;

    /** the user's historical averages, cached by HealthUtils.saveAvgCache */
    public static HealthAvgEntity avgEntity;

    /** the run being recorded or shown */
    public static SportData curSportData;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        SharedPreferencesUtil.init(this);
        x.Ext.init(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
