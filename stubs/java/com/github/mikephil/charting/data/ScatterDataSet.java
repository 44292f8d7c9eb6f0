// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

/** Each point drawn as a shape of the given size in px. */
public class ScatterDataSet extends DataSet implements IScatterDataSet {
    private ScatterChart.ScatterShape shape = ScatterChart.ScatterShape.CIRCLE;
    private float shapeSize = 15f;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        this.shape = shape;
    }

    @Override
    public ScatterChart.ScatterShape getScatterShape() {
        return shape;
    }

    public void setScatterShapeSize(float shapeSize) {
        this.shapeSize = shapeSize;
    }

    @Override
    public float getScatterShapeSize() {
        return shapeSize;
    }
}
