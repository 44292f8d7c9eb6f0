/*
 * Static helpers with no shared state; each reads what it needs from the given Context or the
 * system resources. The dp conversions round to the nearest pixel by adding 0.5 before truncating,
 * and compareVersion compares version strings number by number.
 */
package com.alberia.hs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

/**
 * Screen, unit, locale, network and version helpers.
 */
public class CommonUtil {

    /**
     * Uses the context's density: at 3.0, 10 dp gives (int)(30 + 0.5) = 30, and at 1.5, 5 dp gives
     * (int)(7.5 + 0.5) = 8.
     */
    public static int dip2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** dp to px with the system's display metrics (for views without a context at hand) */
    public static int dp2px(float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()) + 0.5f);
    }

    public static float sp2px(int sp) {
        // Returns the unrounded float, unlike the dp helpers.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's status_bar_height dimension by name and returns 0 when the
        // platform has none.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static String getStringById(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getVersionName(Context context) {
        try {
            // Returns an empty string when the package info cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Falls back to the decor view when nothing has focus, so a window token is still
        // available.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** whether the app runs in traditional Chinese (Taiwan, Hong Kong, Macau or the Hant script) */
    public static boolean isFanTi(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        // Plain zh-CN, and zh with neither a matching country nor the Hant script, counts as
        // simplified.
        return "zh".equals(locale.getLanguage()) && ("Hant".equals(locale.getScript())
                || "TW".equals(country) || "HK".equals(country) || "MO".equals(country));
    }

    public static boolean isNetworkAvailable(Context context) {
        return RunUtil.INSTANCE.isNetworkConnected(context);
    }

    /** whether location (GPS or network) is switched on */
    public static boolean isOPen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** whether version latest is newer than current, comparing the numbers in them: "V1.0.9" < "1.0.10" */
    public static boolean compareVersion(String current, String latest) {
        // Strips a leading non-digit prefix such as "V", then splits on every run of non-digits,
        // so "V1.0.9" gives 1, 0 and 9.
        String[] cur = current.replaceAll("^\\D+", "").split("\\D+");
        String[] lat = latest.replaceAll("^\\D+", "").split("\\D+");
        // If latest has no digits at all, it leaves one empty field, and it counts as not newer.
        if (lat[0].isEmpty()) {
            return false;
        }
        for (int i = 0; i < lat.length; i++) {
            // Missing or empty fields of current count as 0, so "1.0" against "1.0.1" reaches 1 >
            // 0 and is newer.
            int c = i < cur.length && !cur[i].isEmpty() ? Integer.parseInt(cur[i]) : 0;
            int l = Integer.parseInt(lat[i]);
            // The first differing field decides: "1.2.0" against "1.10" compares 2 with 10 and
            // returns true.
            if (l != c) {
                return l > c;
            }
        }
        // Equal versions, and a current with extra trailing fields such as "1.0.1" against "1.0",
        // are not newer.
        return false;
    }
}
