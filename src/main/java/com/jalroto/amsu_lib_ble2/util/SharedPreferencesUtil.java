/*
 * Every read and write goes through the static sp, which only init assigns. Calling any accessor
 * before init throws a NullPointerException. Writes use apply, so a value can be read back at once
 * while it is saved to disk in the background.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * All the app's SharedPreferences, in one file. The application hands its context over once, at start.
 * Objects are kept as their Gson JSON.
 */
public class SharedPreferencesUtil {
    private static SharedPreferences sp;

    public static void init(Context context) {
        // The application context keeps this static reference from holding on to the Activity or
        // Service that calls init.
        sp = context.getApplicationContext().getSharedPreferences("amsu_sp", Context.MODE_PRIVATE);
    }

    public static boolean getBooleanValueFromSP(String key) {
        return sp.getBoolean(key, false);
    }

    public static void putBooleanValueToSP(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public static int getIntValueFromSP(String key) {
        return sp.getInt(key, 0);
    }

    public static void putIntValueFromSP(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public static String getStringValueFromSP(String key) {
        // A missing key gives an empty string, not null. The int and boolean readers likewise give
        // 0 and false.
        return sp.getString(key, "");
    }

    public static void putStringValueFromSP(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public static Object getObjectFromSP(String key, Class<?> clazz) {
        // Returns null only when the key was never stored. Otherwise Gson parses the JSON into
        // clazz, and the caller casts the result.
        String json = sp.getString(key, null);
        return json == null ? null : new Gson().fromJson(json, clazz);
    }

    public static void putObjectToSP(String key, Object value) {
        sp.edit().putString(key, new Gson().toJson(value)).apply();
    }
}
