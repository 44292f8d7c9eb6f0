// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each point as its set's shape. Points outside the axis range are left out, so the app's
 * -1 for "no reading" stays hidden below a minimum of 0.
 */
public class ScatterChart extends AxisChart {
    private ScatterData data;

    public ScatterChart(Context context) {
        super(context);
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ScatterData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected List<Entry> allEntries() {
        if (data == null) return null;
        List<Entry> all = new ArrayList<>();
        for (IScatterDataSet set : data.getDataSets()) all.addAll(set.getEntries());
        return all;
    }

    /** Half the largest shape, so points at the edges show whole. */
    @Override
    protected float pointRoom() {
        float size = 0;
        if (data != null) {
            for (IScatterDataSet set : data.getDataSets()) size = Math.max(size, set.getScatterShapeSize());
        }
        return size / 2;
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (IScatterDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            for (Entry e : set.getEntries()) {
                if (e.getY() < getAxisLeft().getAxisMinimum() || e.getY() > getAxisLeft().getAxisMaximum()
                        || e.getX() < getXAxis().getAxisMinimum() || e.getX() > getXAxis().getAxisMaximum()) {
                    continue;
                }
                // CIRCLE is the only shape the app uses.
                canvas.drawCircle(toX(e.getX()), toY(e.getY()), set.getScatterShapeSize() / 2, paint);
            }
        }
    }

    public enum ScatterShape {
        CIRCLE
    }
}
