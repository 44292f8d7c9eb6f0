// Stand-in for the AMap location SDK's AMapLocation (com.amap.api:location): a platform GPS fix with
// the getters the app reads. There is no address lookup, so the address parts are empty strings.
// Satellites: the fix's extras "satellites" (the platform GPS provider's count) when present, else
// DEFAULT_SATELLITES, so a fix that names no count passes as a good one (MapFrag records fixes with
// more than 12).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    static final int DEFAULT_SATELLITES = 20;
    private final int errorCode;
    private final String errorInfo;

    AMapLocation(Location fix) {
        super(fix);
        errorCode = 0;
        errorInfo = "success";
    }

    /** A failed location: no position, the code and what went wrong. */
    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public int getSatellites() {
        return getExtras() != null && getExtras().containsKey("satellites")
                ? getExtras().getInt("satellites") : DEFAULT_SATELLITES;
    }

    /** 1 (good) with more than 12 satellites, else 0 (weak). */
    public int getGpsAccuracyStatus() {
        return getSatellites() > 12 ? 1 : 0;
    }

    public String getCountry() {
        return "";
    }

    public String getProvince() {
        return "";
    }

    public String getCity() {
        return "";
    }

    public String getDistrict() {
        return "";
    }

    public String getAddress() {
        return "";
    }

    public String getRoad() {
        return "";
    }

    public String getStreet() {
        return "";
    }

    public String getPoiName() {
        return "";
    }

    @Override
    public String toString() {
        return super.toString() + " satellites=" + getSatellites() + " errorCode=" + errorCode + " " + errorInfo;
    }
}
