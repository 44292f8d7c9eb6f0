// Stand-in for the AMap SDK's TextureMapView (com.amap.api:3dmap), whose native renderer cannot run
// on a JVM. It draws a plain background (light for MAP_TYPE_NORMAL, dark green for
// MAP_TYPE_SATELLITE) and on it the lines, then the markers, that its AMap holds, in Web Mercator
// projection around the camera's centre and zoom level (256 px world at zoom 0), or fitting the
// camera's bounds into the view less the padding. The map counts as loaded once the view is
// attached after onCreate: OnMapLoadedListener.onMapLoaded is then called on the main thread.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.function.Function;

public class TextureMapView extends FrameLayout {
    private static final int NORMAL_COLOR = Color.rgb(0xF2, 0xEF, 0xE9);
    private static final int SATELLITE_COLOR = Color.rgb(0x2E, 0x3B, 0x2E);
    private static final float MAX_ZOOM = 20;

    private final AMap map = new AMap(this);

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return map;
    }

    public final void onCreate(Bundle savedInstanceState) {
        post(map::loaded);
    }

    /** No renderer, tiles or sensors to start, stop, trim or save: the remaining calls do nothing. */
    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onLowMemory() {
    }

    public final void onDestroy() {
    }

    public final void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == AMap.MAP_TYPE_SATELLITE ? SATELLITE_COLOR : NORMAL_COLOR);
        int w = getWidth(), h = getHeight();
        // centre in world units (0..1 across the whole map) and pixels per world unit
        double cx = 0.5, cy = 0.5, scale = 256 * Math.pow(2, 3);
        CameraUpdate camera = map.camera;
        if (camera != null && camera.bounds == null) {
            cx = x(camera.target);
            cy = y(camera.target);
            scale = 256 * Math.pow(2, Math.min(camera.zoom, MAX_ZOOM));
        } else if (camera != null) {
            double x0 = x(camera.bounds.southwest), x1 = x(camera.bounds.northeast);
            double y0 = y(camera.bounds.northeast), y1 = y(camera.bounds.southwest);
            cx = (x0 + x1) / 2;
            cy = (y0 + y1) / 2;
            scale = Math.min(256 * Math.pow(2, MAX_ZOOM), Math.min(
                    Math.max(1, w - 2 * camera.padding) / (x1 - x0), Math.max(1, h - 2 * camera.padding) / (y1 - y0)));
        }
        final double centreX = cx, centreY = cy, pixels = scale;
        Function<LatLng, PointF> toScreen = p -> new PointF(
                (float) ((x(p) - centreX) * pixels + w / 2f), (float) ((y(p) - centreY) * pixels + h / 2f));
        for (Polyline line : map.polylines) {
            line.draw(canvas, toScreen);
        }
        for (Marker marker : map.markers) {
            marker.draw(canvas, toScreen);
        }
    }

    private static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double y(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
