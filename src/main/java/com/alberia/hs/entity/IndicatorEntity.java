package com.alberia.hs.entity;


/**
 * Titled, colored range with fixed values. Nothing checks that startIndex is below endIndex.
 */
public class IndicatorEntity{
    private float startIndex;
    private float endIndex;
    private String title;
    private int color;

    public IndicatorEntity(String title, int color, float startIndex, float endIndex) {
        this.title = title;
        this.color = color;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public float getStartIndex() {
        return startIndex;
    }

    public float getEndIndex() {
        return endIndex;
    }

    /**
     * Whether the value lies in this band: from its start up to its end, which only the last band
     * of a scale holds.
     */
    public boolean holds(float value, boolean last) {
        return value >= startIndex && (value < endIndex || last && value == endIndex);
    }
}
