// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.data;

import java.util.List;

/** A line through its points in order; CUBIC_BEZIER draws it as a smooth curve. */
public class LineDataSet extends DataSet {
    private boolean drawValues = true;
    private int valueTextColor = 0xFF000000;
    private float valueTextSize = 17f;
    private boolean drawCircles = true;
    private int circleColor = 0xFF8CEAFF;
    private Mode mode;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** In px. */
    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

    /** Without a mode the points are joined by straight lines. */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public enum Mode {
        CUBIC_BEZIER
    }
}
