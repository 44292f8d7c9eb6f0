/*
 * Draws a live ECG trace on a millimetre grid, scrolling right to left. setEcgType fixes the
 * sample spacing and gain; both it and onSizeChanged rebuild the ring buffer through resize, which
 * empties it. addEcgOnGroupData fills the buffer from another thread, and onDraw reads it from
 * oldest to newest. Every access to samples, sampleCount and writeIndex holds lock, so a drawing
 * never sees the buffer while it is being replaced or half written.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * @描述 实时心电图：在心电方格纸上从右向左滚动，最新的点在最右边
 * <p>
 * Samples come in groups from the BLE thread, so they are stored under a lock and the view is
 * redrawn with postInvalidate.
 */
public class EcgView extends View {
    private float mSGridWidth;//小方格 1mm
    private float mGridWidth;//大方格 5mm
    private float ecgXOffset;//相邻两个点的横向距离
    private int gaink;//增益：等于增益的值画两个大方格高
    private int[] samples = new int[0];//环形缓冲，能铺满整个宽度
    /**
     * Slots holding real samples, capped at samples.length; writeIndex is the slot the next sample
     * overwrites.
     */
    private int sampleCount;
    private int writeIndex;
    private final Object lock = new Object();
    private Paint mLinePaint;
    private Paint mWavePaint;

    public EcgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSGridWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, getResources().getDisplayMetrics());
        mGridWidth = 5 * mSGridWidth;
        mLinePaint = new Paint();
        mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWavePaint.setColor(Color.parseColor("#ee3b3b"));
        mWavePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mWavePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Paper speed 25 mm/s: one second of samples at the given frequency spans five large grids.
     */
    public void setEcgType(int frequency, int gain) {
        synchronized (lock) {
            // At 25 mm/s each sample advances 25 mm divided by the frequency: at 250 Hz that is
            // 0.1 mm.
            ecgXOffset = mGridWidth * 5 / frequency;
            gaink = gain;
            // The buffer length depends on the spacing, so it is rebuilt here and the old trace is
            // lost.
            resize(getWidth());
        }
        postInvalidate();
    }

    /**
     * Appends one group of samples; the oldest ones scroll off the left edge.
     */
    public void addEcgOnGroupData(int[] datas) {
        synchronized (lock) {
            for (int value : datas) {
                // Capacity 0 means there is no spacing or width yet, before setEcgType or layout;
                // samples are then dropped, not stored.
                if (samples.length == 0) break;
                samples[writeIndex] = value;
                writeIndex = (writeIndex + 1) % samples.length;
                if (sampleCount < samples.length) sampleCount++;
            }
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (lock) {
            resize(w);
        }
    }

    /**
     * A new width or spacing starts an empty trace.
     */
    private void resize(int width) {
        // One slot per spacing, plus one so both edges are covered: a 1000 px width with 2 px
        // spacing gives 501 slots.
        int capacity = ecgXOffset > 0 ? (int) (width / ecgXOffset) + 1 : 0;
        samples = new int[capacity];
        sampleCount = 0;
        writeIndex = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawGrid(canvas);
        synchronized (lock) {
            float midY = getHeight() / 2f;
            // Start far enough left that the newest sample lands exactly on the right edge.
            float x = getWidth() - (sampleCount - 1) * ecgXOffset;
            // Slot of the oldest sample: with 5 slots, writeIndex 2 and 5 samples it is (2-5+5)%5
            // = 2. Math.max keeps the modulo away from zero when there is no buffer.
            int start = (writeIndex - sampleCount + samples.length) % Math.max(1, samples.length);
            float lastY = 0;
            for (int i = 0; i < sampleCount; i++) {
                // Positive values draw upward; a value equal to gaink sits two large grids above
                // the middle.
                float y = midY - 2 * mGridWidth * samples[(start + i) % samples.length] / gaink;
                if (i > 0) canvas.drawLine(x - ecgXOffset, lastY, x, y, mWavePaint);
                lastY = y;
                x += ecgXOffset;
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        int w = getWidth();
        int h = getHeight();
        mLinePaint.setColor(Color.parseColor("#E8E8E8"));
        mLinePaint.setStrokeWidth(1);
        // Fine 1 mm lines first, then the heavier 5 mm lines drawn over them.
        for (float x = 0; x <= w; x += mSGridWidth) canvas.drawLine(x, 0, x, h, mLinePaint);
        for (float y = 0; y <= h; y += mSGridWidth) canvas.drawLine(0, y, w, y, mLinePaint);
        mLinePaint.setColor(Color.parseColor("#e0e0e0"));
        mLinePaint.setStrokeWidth(2);
        for (float x = 0; x <= w; x += mGridWidth) canvas.drawLine(x, 0, x, h, mLinePaint);
        for (float y = 0; y <= h; y += mGridWidth) canvas.drawLine(0, y, w, y, mLinePaint);
    }
}
