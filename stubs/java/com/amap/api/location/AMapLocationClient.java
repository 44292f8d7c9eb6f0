// Stand-in for the AMap location SDK's AMapLocationClient (com.amap.api:location), whose location
// service cannot run on a JVM. startLocation asks the platform's LocationManager for GPS_PROVIDER
// fixes at the option's interval (no minimum distance) and passes each one on, on the main thread,
// as an AMapLocation to the listener; stopLocation ends that. Without location permission the
// listener gets one AMapLocation with error code 12 and no position.
// Under Robolectric a test gives a fix with ShadowLocationManager.simulateLocation(location), the
// location's provider being LocationManager.GPS_PROVIDER.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class AMapLocationClient {
    private static final int ERROR_NO_PERMISSION = 12;

    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onLocationChanged(new AMapLocation(location));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0,
                    platformListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            if (listener != null) {
                listener.onLocationChanged(new AMapLocation(ERROR_NO_PERMISSION, e.getMessage()));
            }
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(platformListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
