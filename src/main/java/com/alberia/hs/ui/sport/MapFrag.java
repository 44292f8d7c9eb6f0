/*
 * Hosts an AMap map view, can start continuous location updates, and either moves a single
 * position marker or redraws a red trace as fixes arrive. The fragment arguments are read in
 * onActivityCreated before initGaodeMap runs, because that method creates the location client and
 * starts it only when IS_START_LOCATION is set. Each fix passes satellite, distance and speed
 * checks, is appended to mLatLngList, and is passed as a MyLocation to the registered
 * OnLocationEventListener. Once the map has loaded, a path passed in the arguments is drawn and
 * the camera is fitted to it. Lifecycle calls are forwarded to the map view, and onDestroy
 * releases the location client.
 */
package com.alberia.hs.ui.sport;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.MyLocation;
import com.alberia.hs.ui.base.BaseFrag;
import com.alberia.hs.utils.RunSetUtil;
import com.alberia.hs.utils.RunUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MapFrag extends BaseFrag implements AMap.OnMapLoadedListener {
    private final String TAG="MapFrag";
    /**
     * Argument key for a parcelable ArrayList of LatLng; onMapLoaded draws this list, and live
     * fixes are appended to the same list.
     */
    public final static String MOVE_PATH_KEY = "path_key";//轨迹key
    /**
     * When arguments exist but this key is absent, getBoolean yields false, which overrides the
     * field's default of true.
     */
    public final static String SHOW_CURRENT_KEY = "show_current_key";//是否显示当前位置
    public final static String IS_START_LOCATION = "is_start_location";//是否开始定位
    public final static String GET_BITMAP_KEY = "get_bitmap_key";//是否获取地图的Bitmap

    private TextureMapView gaodeMap;
    private AMap mAMap;
    private AMapLocationClient locationClient;
    private Marker curLocationMarker;//显示当前位置的图标
    private ImageView ivGps;
    private View gpsLayer;

    //原始轨迹
    private Polyline mOriginPolyline;
    /**
     * One list holds both the preloaded path and every accepted live fix, so both appear as a
     * single trace; initGaodeMap makes it non-null before the listener can append to it.
     */
    private List<LatLng> mLatLngList;
    private Marker mOriginStartMarker, mOriginEndMarker;
    /**
     * Chooses, for each accepted fix, between moving one marker (true) and redrawing the whole
     * trace (false).
     */
    private boolean isShowCurLocation = true;
    private boolean isStartLocation = false;
    private boolean isGetBitmap = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.f_gaode_map, null);
        gaodeMap = inflate.findViewById(R.id.gaodeMap);
        ivGps = inflate.findViewById(R.id.gpsAccuracyStatusIv);
        gpsLayer = inflate.findViewById(R.id.gps_layer);
        return inflate;
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mLatLngList = arguments.getParcelableArrayList(MOVE_PATH_KEY);
            isStartLocation = arguments.getBoolean(IS_START_LOCATION);
            isShowCurLocation = arguments.getBoolean(SHOW_CURRENT_KEY);
            isGetBitmap = arguments.getBoolean(GET_BITMAP_KEY);
            // The GPS signal layer is shown only when updates start, since only incoming fixes
            // refresh its icon.
            if (isStartLocation) {
                gpsLayer.setVisibility(View.VISIBLE);
            }
        }
        // Runs after the arguments are read, so isStartLocation and mLatLngList already hold their
        // final values.
        initGaodeMap(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map view store its own state, which initGaodeMap passes back to
        // gaodeMap.onCreate.
        gaodeMap.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        RunSetUtil runSetUtil = new RunSetUtil();
        gaodeMap.onResume();
        if (mAMap != null) {
            // The map type setting is read on every resume, so a change made elsewhere applies on
            // return; MAP_TYPE_PING gives the normal map and any other value gives satellite.
            if (TextUtils.equals(runSetUtil.getMapType(), Constants.MAP_TYPE_PING)) {
                mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
            } else {
                mAMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        gaodeMap.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        gaodeMap.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        gaodeMap.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gaodeMap != null) {
            gaodeMap.onDestroy();
        }
        // Updates are stopped before the client is destroyed and dropped, so no callback reaches a
        // destroyed fragment.
        stopLocation();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    @Override
    public void onMapLoaded() {
        // Draws only a non-empty preloaded path; the camera fit in addOriginTrace relies on the
        // map being laid out, which this callback guarantees.
        if (mLatLngList != null && mLatLngList.size() > 0) {
            addOriginTrace(mLatLngList, true);
        }
    }

    private void initGaodeMap(Bundle savedInstanceState) {
        LogUtil.i("MapFrag","initGaodeMap");
        // Clears child views before gaodeMap.onCreate; if a map already exists on this fragment,
        // its overlays are cleared before the map is fetched again.
        gaodeMap.removeAllViews();
        gaodeMap.onCreate(savedInstanceState);
        if (mAMap != null) {
            mAMap.clear();
        }
        mAMap = gaodeMap.getMap();
        mAMap.setOnMapLoadedListener(this);

        mAMap.getUiSettings().setZoomControlsEnabled(false);
        // A negative bottom margin moves the map logo down toward the edge of the view.
        mAMap.getUiSettings().setLogoBottomMargin(-50);
        mAMap.setMyLocationEnabled(false);// 设置为false表示不显示定位小蓝点
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置是否显示默认定位按钮
        //定位精度圈设为透明
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // Alpha 0 in both colours hides the accuracy circle of the my-location style.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        mAMap.setMyLocationStyle(myLocationStyle);
        locationClient = new AMapLocationClient(getContext());
        AMapLocationClientOption defaultOption = getDefaultOption();
        locationClient.setLocationOption(defaultOption);
        // The listener appends without a null check, so the list must exist before updates can
        // begin.
        if (mLatLngList == null) {
            mLatLngList = new ArrayList<>();
        }
        locationClient.setLocationListener(locationListener);
        // The client is always created and given the listener, but it only runs when the flag is
        // set; otherwise stopLocation has nothing to stop.
        if (isStartLocation) {
            locationClient.startLocation();
        }
    }

    /**
     * Being static, this timestamp is shared by every MapFrag instance and is kept after a
     * fragment is destroyed.
     */
    private static long lastLocatioinTime;

    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            Log.w(TAG, "onLocationChanged:" + aMapLocation.toString()+"；信号值："+aMapLocation.getSatellites());
            // A latitude or longitude of exactly 0 is treated as a failed fix and ignored, and the
            // signal icon is not updated.
            if (aMapLocation.getLatitude() == 0 || aMapLocation.getLongitude() == 0) {
                return;
            }
            double lat = aMapLocation.getLatitude();
            double lng = aMapLocation.getLongitude();
            LatLng point = new LatLng(lat, lng);
            String province = aMapLocation.getProvince();
            String city = aMapLocation.getCity();
            String district = aMapLocation.getDistrict();
            String address = aMapLocation.getAddress();
            String country = aMapLocation.getCountry();
            String road = aMapLocation.getRoad();
            String poiName = aMapLocation.getPoiName();
            String street = aMapLocation.getStreet();
            int errCode = aMapLocation.getErrorCode();
            String errInfo = aMapLocation.getErrorInfo();
            float accuracy = aMapLocation.getAccuracy();
            double altitude = aMapLocation.getAltitude();
            float speed = aMapLocation.getSpeed();
            int gpsAccuracyStatus = aMapLocation.getGpsAccuracyStatus();
            int satellites = aMapLocation.getSatellites();
            Log.w(TAG, "onLocationChanged isShowCurLocation:" + isShowCurLocation);
            // Only fixes reporting more than 12 satellites are recorded; weaker fixes can at most
            // place the first marker.
            if (satellites > 12) {
                // The first strong fix in the process only sets the timestamp and is then accepted
                // without any distance or speed check.
                if (lastLocatioinTime == 0) {
                    lastLocatioinTime = System.currentTimeMillis();
                } else {
                    // With no previous point there is nothing to compare against, so the fix is
                    // accepted.
                    if (mLatLngList != null && mLatLngList.size() > 0) {
                        long curTime = System.currentTimeMillis();
                        // The timestamp moves forward before the checks, so a rejected fix still
                        // resets the interval; after two rejected fixes 1000 ms apart, the next tc
                        // is measured from the second one.
                        long tc = (curTime - lastLocatioinTime);
                        lastLocatioinTime = curTime;

                        //上一个记录点的经纬度
                        LatLng latLngStar = mLatLngList.get(mLatLngList.size() - 1);
                        //与当前经纬度的距离
                        float lastDis = AMapUtils.calculateLineDistance(latLngStar, new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
                        Log.w(TAG, "onLocationChanged,lastDis:" + lastDis);
                        // Distance is measured from the last accepted point, not the last fix, so
                        // jitter under 2 m is dropped; for example, 1.5 m gives an immediate
                        // return.
                        if (lastDis >= 2) {
                            // v is the speed in m/s: lastDis over the tc milliseconds since the
                            // last compared fix, times 1000; for example, 20 m over 1000 ms gives 20.
                            // Points with v of 10 or more are dropped, and a tc of 0 gives
                            // infinity, so that point is dropped too.
                            float v = lastDis / tc;
                            v*=1000;
                            if (v >= 10) {
                                Log.w(TAG, "onLocationChanged:return");
                                return;
                            }
                        } else {
                            Log.w(TAG, "onLocationChanged:return");
                            return;
                        }
                    }
                }
                // Reached only by accepted strong fixes; mLatLngList is non-null here because
                // initGaodeMap created it.
                mLatLngList.add(point);
                if (isShowCurLocation) {
                    // The first accepted fix creates the marker and centres the map at zoom 15;
                    // later fixes only move it, so the camera does not follow.
                    if (curLocationMarker == null) {
                        curLocationMarker = addMarker(point, R.drawable.position);
                        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
                        Log.w(TAG, "onLocationChanged:moveCamera " + point.toString());
                    } else {
                        curLocationMarker.setPosition(point);
                    }
                } else {
                    // Redraws the full trace; addOriginTrace clears the map, including any
                    // current-position marker.
                    addOriginTrace(mLatLngList, false);
                }
                // The timestamp is the wall-clock time at which the callback runs.
                MyLocation myLocation = new MyLocation(lat, lng, province, city, district, address, country, road, poiName, street, errCode, errInfo, accuracy, altitude, speed, gpsAccuracyStatus, satellites, System.currentTimeMillis());
                if (onLocationEventListener != null) {
                    onLocationEventListener.onLocationChange(myLocation);
                }
            } else {
                // A weak fix places a marker once, only while nothing has been recorded and no
                // marker exists, and it is not added to the trace.
                if (mLatLngList == null || (mLatLngList.size() == 0 && curLocationMarker == null)) {
                    curLocationMarker = addMarker(point, R.drawable.position);
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
                    Log.w(TAG, "onLocationChanged:moveCamera " + point.toString());
                }
            }
            // Runs for every fix with non-zero coordinates, whether or not the fix was accepted,
            // except those dropped by the distance or speed checks.
            showGpsAccuracyStatus(satellites);
        }
    };

    /**
     * High-accuracy, GPS-first, continuous updates every 1000 ms with address data (needed for the
     * province, city and street in MyLocation) and the cache disabled; setLocationProtocol is
     * static, so it applies to every client option.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        AMapLocationClientOption.AMapLocationMode mode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
        mOption.setLocationMode(mode);
        mOption.setGpsFirst(true);
        mOption.setHttpTimeOut(30000);
        mOption.setInterval(1000);
        mOption.setNeedAddress(true);
        mOption.setOnceLocation(false);
        mOption.setOnceLocationLatest(false);
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        mOption.setSensorEnable(false);
        mOption.setWifiScan(true);
        mOption.setLocationCacheEnable(false);
        return mOption;
    }

    private void resetOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setNeedAddress(true);
        mOption.setGpsFirst(true);
        mOption.setLocationCacheEnable(false);
        mOption.setOnceLocation(false);
        mOption.setOnceLocationLatest(false);
        mOption.setSensorEnable(true);
        mOption.setInterval(2000);
        mOption.setHttpTimeOut(30000);
    }

    /**
     * 停止定位
     */
    public void stopLocation() {
        // The client exists only between initGaodeMap and onDestroy, so it may be null here.
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    /**
     * 添加原始轨迹
     */
    private void addOriginTrace(List<LatLng> originLatLngList, boolean showMap) {
        // clear() removes every overlay, so curLocationMarker is reset and the next shown fix
        // creates a new marker.
        mAMap.clear();
        curLocationMarker = null;
        if (mOriginPolyline != null) {
            mOriginPolyline.remove();
        }
        if (mOriginStartMarker != null) {
            mOriginStartMarker.remove();
        }
        if (mOriginEndMarker != null) {
            mOriginEndMarker.remove();
        }

        // The line is drawn from the filtered list, but the camera bounds below use the unfiltered
        // list.
        List<LatLng> filtration = RunUtil.INSTANCE.filtration(originLatLngList);
        // 绘制轨迹线
        PolylineOptions polylineOptions = new PolylineOptions()
                .addAll(filtration)
                .color(Color.RED)
                .useGradient(true)
                .width(10);
        mOriginPolyline = mAMap.addPolyline(polylineOptions);
        // Start and end markers are added only when more than two filtered points remain.
        if (filtration.size() > 2) {
            //添加开始与结束标点Marker
            LatLng latStartLng = filtration.get(0);
            LatLng latLngEnd = filtration.get(filtration.size() - 1);
            mOriginStartMarker = addMarker(latStartLng, R.drawable.qidian);
            mOriginEndMarker = addMarker(latLngEnd, R.drawable.end);
        }
        try {
            // Fits every point with 15 px padding; for a single point the bounds cover no area, so
            // the camera is then centred on it at zoom 15. Any exception, such as get(0) on an
            // empty list, is caught and printed, and the camera stays where it was.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getBounds(originLatLngList), 15));
            if (originLatLngList.size() <= 1) {
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(originLatLngList.get(0), 15));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加Marker点
     */
    private Marker addMarker(LatLng point, int resId) {
        // Zero coordinates give no marker and a null return, so callers storing the result may
        // hold null.
        boolean b = checkLatLng(point);
        if (!b) {
            return null;
        }
        //构建Marker图标
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), resId));
        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(bitmapDescriptor);
        // Centres the icon on the point instead of anchoring it at its bottom edge.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.position(point);
        //在地图上添加Marker，并显示
        return mAMap.addMarker(markerOptions);
    }

    /**
     * 验证经纬度合法性
     */
    private boolean checkLatLng(LatLng latLng) {
        // A latitude or longitude of exactly 0 counts as invalid, so the same rule as in
        // onLocationChanged applies.
        return latLng.latitude != 0 && latLng.longitude != 0;
    }

    /**
     * A null list returns a builder that includes no points.
     */
    private LatLngBounds getBounds(List<LatLng> list) {
        LatLngBounds.Builder b = LatLngBounds.builder();
        if (list == null) {
            return b.build();
        }
        for (int i = 0; i < list.size(); i++) {
            b.include(list.get(i));
        }
        return b.build();
    }

    /**
     * 0–4 satellites show signal1, 5–11 show signal2 and 12 or more show signal3; at exactly 12
     * the strongest icon is shown, but the fix is still not recorded, since recording needs more
     * than 12.
     */
    private void showGpsAccuracyStatus(int accuracyStatus) {
        if (accuracyStatus < 5) {
            ivGps.setImageResource(R.drawable.signal1);
        } else if (accuracyStatus < 12) {
            ivGps.setImageResource(R.drawable.signal2);
        } else {
            ivGps.setImageResource(R.drawable.signal3);
        }
    }

    /**
     * Holds one listener; a new one replaces the old, and null is allowed because callers check it
     * before use.
     */
    private OnLocationEventListener onLocationEventListener;

    public interface OnLocationEventListener {
        void onLocationChange(MyLocation myLocation);
    }

    public void setOnLocationEventListener(OnLocationEventListener onLocationEventListener) {
        this.onLocationEventListener = onLocationEventListener;
    }

}
