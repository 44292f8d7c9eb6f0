// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

/** Draws each set as a line through its points in order. */
public class LineChart extends AxisChart {
    private LineData data;
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected List<Entry> allEntries() {
        if (data == null) return null;
        List<Entry> all = new ArrayList<>();
        for (LineDataSet set : data.getDataSets()) all.addAll(set.getEntries());
        return all;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            path.reset();
            for (int i = 0; i < entries.size(); i++) {
                float x = toX(entries.get(i).getX());
                float y = toY(entries.get(i).getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // Control points level with each end, halfway across: a smooth curve through
                    // every point.
                    float px = toX(entries.get(i - 1).getX());
                    float py = toY(entries.get(i - 1).getY());
                    // The library bends the curve by its cubic intensity, 0.2 by default, which it
                    // works out from neighbouring points.
                    float mid = (px + x) / 2;
                    path.cubicTo(mid, py, mid, y, x, y);
                } else {
                    // Every mode but cubic Bézier, stepped included, gets straight segments here,
                    // unlike the library.
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(set.getValueTextSize());
            for (Entry e : entries) {
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(toX(e.getX()), toY(e.getY()), 3 * density, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    // Prints the raw float, such as 12.0, while the library formats values through
                    // its value formatter.
                    canvas.drawText(String.valueOf(e.getY()), toX(e.getX()), toY(e.getY()) - 5 * density, paint);
                }
            }
        }
    }
}
