package com.alberia.hs.entity;

/**
 * One location fix as the map hands it to the run. The map passes the whole fix (address parts, error,
 * accuracy, altitude, speed, GPS quality, satellites, time); the run reads only the position.
 */
public class MyLocation {

    private final double latitude;
    private final double longitude;

    public MyLocation(double latitude, double longitude, String province, String city, String district, String address,
                      String country, String road, String poiName, String street, int errCode, String errInfo,
                      float accuracy, double altitude, float speed, int gpsAccuracyStatus, int satellites, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
