// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.data;

import java.util.List;

/** What line and scatter sets share: the points, a label and one colour. */
public abstract class DataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = 0xFF8CEAFF;

    protected DataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
