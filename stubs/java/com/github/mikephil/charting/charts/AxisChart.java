// Stand-in for MPAndroidChart 3.0.x (not served): the members this app calls, written from its callers; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * What LineChart and ScatterChart share: axes, grid and labels drawn on a Canvas, the plot area,
 * and the mapping of data values to it. The charts are display-only, as every caller sets them:
 * the touch, zoom and highlight settings are accepted and have no effect.
 */
public abstract class AxisChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    /**
     * Empty by default, so a chart without data shows nothing, while the library has a default
     * no-data message.
     */
    private String noDataText = "";
    private int noDataTextColor = Color.BLACK;
    private boolean drawGridBackground;
    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The plot area inside the axis labels. */
    protected final RectF content = new RectF();

    public AxisChart(Context context) {
        this(context, null);
    }

    public AxisChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    /** All points of all sets, or null while there is no data. */
    protected abstract List<Entry> allEntries();

    /** Draws the sets inside {@link #content}. */
    protected abstract void drawData(Canvas canvas);

    /** Room kept around the plot area for the drawn points, in px. */
    protected float pointRoom() {
        return 0;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * Never drawn or used for scaling here, while the library enables and draws the right axis by
     * default.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Kept for settings only: this stub never draws a legend, which the library draws by default.
     */
    public Legend getLegend() {
        return legend;
    }

    /**
     * Never drawn here, while the library draws the description text by default.
     */
    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public void setNoDataTextColor(int noDataTextColor) {
        this.noDataTextColor = noDataTextColor;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setMaxHighlightDistance(float distance) {
    }

    /**
     * Ignored: a set's values are drawn whenever the set asks, while the library skips value
     * labels once more entries than this are visible.
     */
    public void setMaxVisibleValueCount(int count) {
    }

    protected float toX(float x) {
        float span = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        return content.left + (x - xAxis.getAxisMinimum()) / (span == 0 ? 1 : span) * content.width();
    }

    protected float toY(float y) {
        float span = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        float share = (y - axisLeft.getAxisMinimum()) / (span == 0 ? 1 : span);
        return axisLeft.isInverted() ? content.top + share * content.height() : content.bottom - share * content.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<Entry> entries = allEntries();
        if (entries == null) {
            paint.setColor(noDataTextColor);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Entry e : entries) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            minY = Math.min(minY, e.getY());
            maxY = Math.max(maxY, e.getY());
        }
        if (entries.isEmpty()) {
            minX = minY = 0;
            maxX = maxY = 1;
        }
        xAxis.calculate(minX, maxX, 0);
        // Every set is scaled on the left axis, while the library scales a set on the right axis
        // when its axis dependency says so.
        axisLeft.calculate(minY, maxY, 0.1f);

        float pad = 8 * density + pointRoom();
        boolean yLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        float left = pad, right = getWidth() - pad, bottom = getHeight() - pad;
        if (yLabels) {
            paint.setTextSize(axisLeft.getTextSize() * density);
            float widest = 0;
            for (int i = 0; i < axisLeft.getLabelCount(); i++) {
                widest = Math.max(widest, paint.measureText(axisLeft.getFormattedLabel(axisLeft.getLabelValue(i))));
            }
            left += widest;
        }
        if (xLabels) {
            paint.setTextSize(xAxis.getTextSize() * density);
            bottom -= paint.getTextSize() * 1.3f;
            // The last label is centred on the right edge of the plot.
            right -= paint.measureText(xAxis.getFormattedLabel(xAxis.getLabelValue(xAxis.getLabelCount() - 1))) / 2;
        }
        content.set(left, pad, right, bottom);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, yLabels);
        drawXAxis(canvas, xLabels);

        canvas.save();
        canvas.clipRect(content.left - pointRoom(), content.top - pointRoom(), content.right + pointRoom(), content.bottom);
        drawData(canvas);
        canvas.restore();
    }

    private void drawYAxis(Canvas canvas, boolean labels) {
        if (!axisLeft.isEnabled()) return;
        paint.setStrokeWidth(density);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(axisLeft.getTextSize() * density);
        for (int i = 0; i < axisLeft.getLabelCount(); i++) {
            float value = axisLeft.getLabelValue(i);
            float y = toY(value);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.GRAY);
                paint.setPathEffect(axisLeft.getGridDashPathEffect());
                canvas.drawLine(content.left, y, content.right, y, paint);
                paint.setPathEffect(null);
            }
            if (labels) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(axisLeft.getFormattedLabel(value), content.left - 4 * density, y + paint.getTextSize() / 3, paint);
            }
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
    }

    /**
     * Labels always go below the plot here, while the library places them by the x-axis position,
     * which is on top by default.
     */
    private void drawXAxis(Canvas canvas, boolean labels) {
        if (!xAxis.isEnabled()) return;
        paint.setStrokeWidth(density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(xAxis.getTextSize() * density);
        for (int i = 0; i < xAxis.getLabelCount(); i++) {
            float value = xAxis.getLabelValue(i);
            float x = toX(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (labels) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(xAxis.getFormattedLabel(value), x, content.bottom + paint.getTextSize() * 1.2f, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
    }
}
