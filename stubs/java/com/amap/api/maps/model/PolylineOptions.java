// Stand-in for the AMap SDK's PolylineOptions (com.amap.api:3dmap): points, colour, gradient, width.
package com.amap.api.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = Color.BLACK;
    float width = 10;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) {
            this.points.add(p);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** A gradient needs a colour per point, which the app never gives: the line stays one colour. */
    public PolylineOptions useGradient(boolean useGradient) {
        return this;
    }

    /** Line width in pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
