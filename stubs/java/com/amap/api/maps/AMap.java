// Stand-in for the AMap SDK's AMap (com.amap.api:3dmap): the map behind a TextureMapView, with the
// members the app uses. It keeps the map type, the camera and the lines and markers added, and has
// its view draw them (see TextureMapView); there are no tiles, controls, logo or my-location dot.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    final List<Polyline> polylines = new ArrayList<>();
    final List<Marker> markers = new ArrayList<>();
    int mapType = MAP_TYPE_NORMAL;
    CameraUpdate camera;
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private OnMapLoadedListener onMapLoadedListener;

    AMap(View view) {
        this.view = view;
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        onMapLoadedListener = listener;
    }

    void loaded() {
        if (onMapLoadedListener != null) {
            onMapLoadedListener.onMapLoaded();
        }
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The stand-in draws no my-location dot, so there is nothing to switch or style. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    /** Bounds of no point leave the camera where it is. */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null && update.bounds.southwest == null) {
            return;
        }
        camera = update;
        view.invalidate();
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, this::remove);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::remove);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** Takes every line and marker off the map. */
    public void clear() {
        polylines.clear();
        markers.clear();
        view.invalidate();
    }

    private void remove(Object overlay) {
        polylines.remove(overlay);
        markers.remove(overlay);
        view.invalidate();
    }
}
