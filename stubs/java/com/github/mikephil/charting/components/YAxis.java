// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.components;

/** A vertical axis; the left one carries labels and grid lines, the right one is switched off. */
public class YAxis extends AxisBase {
    private boolean inverted;

    public YAxis() {
        setLabelCount(6);
    }

    /** true puts the minimum at the top. */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public boolean isInverted() {
        return inverted;
    }
}
