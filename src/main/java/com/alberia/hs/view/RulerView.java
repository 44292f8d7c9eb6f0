package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * @描述 横向的尺子：中间的指针固定，左右拖动刻度选值
 * <p>
 * Each graduation is one unit and every perCount-th one is long and numbered. The callers pass
 * 10 for both 0..1000 grams and 0..100 servings and then set values such as 1 or a food's own
 * weight, so the value moves by whole units, not by tens.
 */
public class RulerView extends View {
    private int minValue;
    private int maxValue = 100;
    private int perCount = 10;//两个数字刻度之间的格数
    private float value;//当前值，总是整数
    private float position;//拖动中的精确位置，抬起时对齐到 value
    private float lastX;
    private float lineSpace;//一格的宽度 px
    private Paint linePaint;
    private Paint textPaint;
    private Paint indicatorPaint;
    private OnValueChangeListener valueChangeListener;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        lineSpace = 8 * density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.parseColor("#888888"));
        linePaint.setStrokeWidth(density);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(Color.parseColor("#2BB59B"));
        indicatorPaint.setStrokeWidth(3 * density);
    }

    /**
     * Sets the range and the graduations between two numbered marks; the value is kept inside the
     * new range.
     */
    public void initViewParam(int minValue, int maxValue, int perCount) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.perCount = perCount;
        setValue(Math.round(value));
    }

    /**
     * Moves the ruler to a value and tells the listener, as a drag does.
     */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        position = this.value;
        if (valueChangeListener != null) valueChangeListener.onValueChange(this.value);
        invalidate();
    }

    public int getValue() {
        return (int) value;
    }

    public void setValueChangeListener(OnValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        int height = getHeight();
        int half = (int) (centerX / lineSpace) + 1;
        int first = Math.max(minValue, (int) position - half);
        int last = Math.min(maxValue, (int) position + half + 1);
        for (int v = first; v <= last; v++) {
            float x = centerX + (v - position) * lineSpace;
            boolean numbered = (v - minValue) % perCount == 0;
            float lineHeight = numbered ? height * 0.45f : height * 0.25f;
            canvas.drawLine(x, 0, x, lineHeight, linePaint);
            if (numbered) {
                canvas.drawText(String.valueOf(v), x, height * 0.45f + textPaint.getTextSize() * 1.2f, textPaint);
            }
        }
        canvas.drawLine(centerX, 0, centerX, height * 0.55f, indicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // The scale moves with the finger under the fixed pointer: dragging left by one
                // graduation raises the value by one.
                position -= (event.getX() - lastX) / lineSpace;
                position = Math.max(minValue, Math.min(maxValue, position));
                lastX = event.getX();
                float newValue = Math.round(position);
                if (newValue != value) {
                    value = newValue;
                    if (valueChangeListener != null) valueChangeListener.onValueChange(value);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                position = value;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Told each new whole value while the ruler is dragged.
     */
    public interface OnValueChangeListener {
        void onValueChange(float value);
    }
}
