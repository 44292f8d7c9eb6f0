// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** What the scatter renderer reads from a set. */
public interface IScatterDataSet {
    List<Entry> getEntries();

    int getColor();

    ScatterChart.ScatterShape getScatterShape();

    float getScatterShapeSize();
}
