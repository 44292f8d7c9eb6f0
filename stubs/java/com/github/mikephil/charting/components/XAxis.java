// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels are drawn below the plot. */
public class XAxis extends AxisBase {
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** Only the bottom position is used, and it is where the stand-in draws the labels. */
    public enum XAxisPosition {
        BOTTOM
    }
}
