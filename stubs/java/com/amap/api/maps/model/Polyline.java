// Stand-in for the AMap SDK's Polyline (com.amap.api:3dmap): a line drawn on the map until removed.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.function.Consumer;
import java.util.function.Function;

public final class Polyline {
    private final PolylineOptions options;
    private final Consumer<Object> onRemove;

    /** Made by the map, which passes what takes this line off it again. */
    public Polyline(PolylineOptions options, Consumer<Object> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.accept(this);
    }

    /** Called by the map view; toScreen turns a position into view pixels. */
    public void draw(Canvas canvas, Function<LatLng, PointF> toScreen) {
        Path path = new Path();
        for (int i = 0; i < options.points.size(); i++) {
            PointF p = toScreen.apply(options.points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(options.color);
        paint.setStrokeWidth(options.width);
        canvas.drawPath(path, paint);
    }
}
