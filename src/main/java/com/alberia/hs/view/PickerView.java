package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * @描述 竖直滚动的字符串选择轮：中间一行是选中项，上下拖动切换
 */
public class PickerView extends View {
    /**
     * Rows shown at once: the selected row in the middle and two on each side.
     */
    private static final int SHOW_COUNT = 5;

    private List<String> mDataList = new ArrayList<>();
    private int mCurrentSelected;//选中项的下标
    private float mMoveLen;//拖动中的偏移，0 时选中项正好居中
    private float mLastDownY;
    private int mDownSelected;//按下时的选中项，抬起时比较决定是否回调
    private Paint mPaint;
    private int mSelectedColor = Color.parseColor("#2BB59B");
    private int mNormalColor = Color.parseColor("#888888");
    private onSelectListener mSelectListener;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Replaces the rows; the first row is selected until setSelected is called.
     */
    public void setData(List<String> datas) {
        mDataList = new ArrayList<>(datas);
        mCurrentSelected = 0;
        mMoveLen = 0;
        invalidate();
    }

    /**
     * Selects a row by index without calling the listener, as the callers do before showing.
     */
    public void setSelected(int selected) {
        mCurrentSelected = selected;
        mMoveLen = 0;
        invalidate();
    }

    public String getCurrentSelected() {
        return mDataList.get(mCurrentSelected);
    }

    /**
     * Colour of the selected row's text.
     */
    public void setTextColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    private float itemHeight() {
        return getHeight() / (float) SHOW_COUNT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        for (int i = -SHOW_COUNT / 2 - 1; i <= SHOW_COUNT / 2 + 1; i++) {
            int index = mCurrentSelected + i;
            if (index < 0 || index >= mDataList.size()) continue;
            float y = centerY + i * itemHeight + mMoveLen;
            // Rows shrink and fade with their distance from the middle.
            float scale = Math.max(0f, 1f - Math.abs(y - centerY) / (getHeight() / 2f));
            mPaint.setTextSize(itemHeight * (0.35f + 0.25f * scale));
            mPaint.setColor(i == 0 ? mSelectedColor : mNormalColor);
            mPaint.setAlpha((int) (80 + 175 * scale));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            canvas.drawText(mDataList.get(index), x, y - (fm.ascent + fm.descent) / 2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastDownY = event.getY();
                mDownSelected = mCurrentSelected;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveLen += event.getY() - mLastDownY;
                mLastDownY = event.getY();
                float itemHeight = itemHeight();
                // Dragging down by half a row brings the previous row into the middle, dragging up
                // the next; the ends do not wrap.
                while (mMoveLen > itemHeight / 2 && mCurrentSelected > 0) {
                    mCurrentSelected--;
                    mMoveLen -= itemHeight;
                }
                while (mMoveLen < -itemHeight / 2 && mCurrentSelected < mDataList.size() - 1) {
                    mCurrentSelected++;
                    mMoveLen += itemHeight;
                }
                // At either end the wheel gives at most half a row.
                mMoveLen = Math.max(-itemHeight / 2, Math.min(itemHeight / 2, mMoveLen));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMoveLen = 0;
                invalidate();
                if (mSelectListener != null && mCurrentSelected != mDownSelected) {
                    mSelectListener.onSelect(mCurrentSelected);
                }
                break;
        }
        return true;
    }

    /**
     * Told the index of the row that is selected when a drag ends on a new row.
     */
    public interface onSelectListener {
        void onSelect(int pos);
    }
}
