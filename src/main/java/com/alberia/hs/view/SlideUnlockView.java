/*
 * Draws a rounded track with a round white thumb at its left end that the user drags to the right.
 * Letting go at the far end tells the listener the view is unlocked; any other release or cancel
 * sends the thumb back to the start. The touch handling moves thumbOffset and onDraw paints the
 * thumb and its arrow there, so the offset is the one piece of state they share.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * @描述 滑动解锁：把左边的圆块拖到最右边才解锁，中途松手就弹回
 */
public class SlideUnlockView extends View {
    /**
     * Kept between 0 and maxOffset() while dragging, and set back to 0 on every up or cancel.
     */
    private float thumbOffset;//圆块离开起点的距离
    /**
     * Finger x minus thumbOffset at the touch, so the thumb keeps the same point under the finger:
     * a touch at x 30 with the thumb at 0 gives 30, and a finger at x 130 then puts the thumb at
     * 100.
     */
    private float downX;
    private boolean isDragging;
    private Paint trackPaint;
    private Paint thumbPaint;
    private Paint arrowPaint;
    private RectF trackRect = new RectF();
    private Path arrowPath = new Path();
    private OnUnLockListener onUnLockListener;

    public SlideUnlockView(Context context) {
        this(context, null);
    }

    public SlideUnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.parseColor("#66FFFFFF"));
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.WHITE);
        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(Color.parseColor("#2BB59B"));
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnUnLockListener(OnUnLockListener onUnLockListener) {
        this.onUnLockListener = onUnLockListener;
    }

    /**
     * The thumb is a circle as tall as the view.
     */
    private float maxOffset() {
        // For a 300×60 view the thumb can travel 240 px.
        return getWidth() - getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float r = h / 2f;
        trackRect.set(0, 0, getWidth(), h);
        canvas.drawRoundRect(trackRect, r, r, trackPaint);
        // The thumb's centre is r past its offset, so the circle covers thumbOffset to thumbOffset
        // + height, the same span the touch test uses.
        float cx = thumbOffset + r;
        canvas.drawCircle(cx, r, r, thumbPaint);
        // An arrow on the thumb points the way to slide.
        arrowPath.reset();
        // A chevron in the middle half of the thumb's height: from (cx − r/4, r/2) to the tip at
        // (cx + r/4, r) and back to (cx − r/4, 1.5r).
        arrowPath.moveTo(cx - r / 4, r / 2);
        arrowPath.lineTo(cx + r / 4, r);
        arrowPath.lineTo(cx - r / 4, r * 1.5f);
        canvas.drawPath(arrowPath, arrowPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a slide.
                isDragging = event.getX() >= thumbOffset && event.getX() <= thumbOffset + getHeight();
                downX = event.getX() - thumbOffset;
                if (isDragging) getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false for a touch off the thumb means the view gets no further events
                // of that gesture.
                return isDragging;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    thumbOffset = Math.max(0, Math.min(maxOffset(), event.getX() - downX));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An unlock needs an up, not a cancel, that ends a drag with the thumb at the far
                // end; because the move clamps the offset to maxOffset(), this means the finger
                // reached or passed that end.
                boolean unLocked = event.getActionMasked() == MotionEvent.ACTION_UP && isDragging && thumbOffset >= maxOffset();
                isDragging = false;
                // The thumb is put back before the listener is told, so the view is ready for the
                // next slide whatever the listener does.
                thumbOffset = 0;
                invalidate();
                if (unLocked && onUnLockListener != null) {
                    onUnLockListener.setUnLocked(true);
                }
                break;
        }
        return true;
    }

    /**
     * Told once the thumb is released at the far end.
     */
    public interface OnUnLockListener {
        void setUnLocked(boolean unLocked);
    }
}
