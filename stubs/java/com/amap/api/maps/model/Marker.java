// Stand-in for the AMap SDK's Marker (com.amap.api:3dmap): an icon drawn on the map until removed.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.function.Consumer;
import java.util.function.Function;

public final class Marker {
    private final MarkerOptions options;
    private final Consumer<Object> onRemove;

    /** Made by the map, which passes what takes this marker off it again. */
    public Marker(MarkerOptions options, Consumer<Object> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public void setPosition(LatLng position) {
        options.position = position;
    }

    public void remove() {
        onRemove.accept(this);
    }

    /** Called by the map view; toScreen turns a position into view pixels. */
    public void draw(Canvas canvas, Function<LatLng, PointF> toScreen) {
        Bitmap icon = options.icon.bitmap;
        PointF p = toScreen.apply(options.position);
        canvas.drawBitmap(icon, p.x - options.anchorU * icon.getWidth(), p.y - options.anchorV * icon.getHeight(), null);
    }
}
