/*
 * Fills the view from the bottom up to a level given by progress, topped by two sine waves, each
 * one period across the width and of different opacity. Every onDraw advances the shared phase and
 * asks for another draw 40 ms later, so the waves keep flowing while the view is drawn.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * @描述 波浪头部：水位按进度从底部升起，两道波浪不停地流动
 */
public class WaveView extends View {
    private float progress;//水位，0 到 1
    private float phase;//波浪的相位，每次绘制前移
    private Paint backPaint;
    private Paint frontPaint;
    private Path path = new Path();

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setColor(Color.parseColor("#662BB59B"));
        frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frontPaint.setColor(Color.parseColor("#CC2BB59B"));
    }

    /**
     * The callers pass a value over its scale maximum, e.g. bfr / 50; 1 fills the view.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float amplitude = getHeight() / 20f;
        // Progress 0 puts the water line at the bottom edge, 0.5 at mid-height and 1 at the top;
        // the waves rise and fall by a twentieth of the height around it.
        float level = getHeight() * (1 - progress);
        // The back wave is shifted by π, so its crests sit under the front wave's troughs.
        drawWave(canvas, level, amplitude, phase + (float) Math.PI, backPaint);
        drawWave(canvas, level, amplitude, phase, frontPaint);
        // The waves keep moving while the view is drawn.
        phase += 0.15f;
        postInvalidateDelayed(40);
    }

    private void drawWave(Canvas canvas, float level, float amplitude, float phase, Paint paint) {
        int w = getWidth();
        path.reset();
        path.moveTo(0, getHeight());
        // Points every 4 px; the path starts and ends at the bottom corners and is closed, so the
        // whole area under the wave is filled.
        for (int x = 0; x <= w; x += 4) {
            path.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / w + phase));
        }
        path.lineTo(w, getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
}
