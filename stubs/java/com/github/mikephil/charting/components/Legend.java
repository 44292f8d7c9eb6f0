// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.components;

/**
 * Legend settings. Every set the app builds has an empty label, so the stand-in draws no legend.
 */
public class Legend {
    private boolean enabled = true;
    private LegendForm form;
    private int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public enum LegendForm {
        NONE
    }
}
