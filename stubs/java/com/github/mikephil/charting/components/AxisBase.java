// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Axis settings and the range in effect. A minimum or maximum left unset follows the data: the
 * x axis takes the data's own extremes, a y axis adds a tenth of the span as room.
 */
public class AxisBase {
    private boolean enabled = true;
    private int textColor = 0xFF000000;
    private float textSize = 10f;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private float granularity;
    private int labelCount = 5;
    private IAxisValueFormatter valueFormatter;
    private DashPathEffect gridDashPathEffect;
    private boolean customMinimum, customMaximum;
    private float axisMinimum, axisMaximum;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /** In dp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** Labels fall on multiples of this step (0: anywhere). */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /** Number of labels and grid lines, spread evenly from minimum to maximum. */
    public void setLabelCount(int labelCount) {
        this.labelCount = labelCount;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** Grid lines drawn dashed: dash and gap lengths in px. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Sets the range in effect from the data's extremes; room is the share of the span added. */
    public void calculate(float dataMin, float dataMax, float room) {
        float space = (dataMax - dataMin) * room;
        if (space == 0) space = room > 0 ? 1 : 0;
        if (!customMinimum) axisMinimum = dataMin - space;
        if (!customMaximum) axisMaximum = dataMax + space;
    }

    /** The value of label i of getLabelCount(), on the granularity step. */
    public float getLabelValue(int i) {
        float value = labelCount > 1
                ? axisMinimum + (axisMaximum - axisMinimum) * i / (labelCount - 1) : axisMinimum;
        return granularity > 0 ? Math.round(value / granularity) * granularity : value;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) return valueFormatter.getFormattedValue(value, this);
        return value == (int) value ? String.valueOf((int) value) : String.format(java.util.Locale.US, "%.1f", value);
    }
}
