/*
 * Draws a blood-pressure bar of colored segments with two arrow markers above it, one for the
 * current value and one for a history value, and each segment's title below it. Sizes, paints,
 * bitmaps, `curProgress`, `historyProgress` and the current `entities` come from
 * `IndicateProgressView`; this class adds only the history ranges. `setHistoryEntities` must
 * supply a list at least as long as `entities` before a draw. `onDraw` locates both values in
 * their segment ranges and then paints, from top to bottom: value text, arrows, the bar, and
 * titles.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.Log;

import com.alberia.hs.entity.IndicatorEntity;

import java.math.BigDecimal;
import java.util.List;

/**
 * @描述 血压的进度条
 */
public class BPIndicateProgressView extends IndicateProgressView {
    private List<IndicatorEntity> historyEntities;//历史值的范围
    public BPIndicateProgressView(Context context) {
        super(context);
    }

    public BPIndicateProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BPIndicateProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.w(TAG, "onDraw:mWidth:" + mWidth + ";progressHeight:" + progressHeight+";onePassageWidth:"+onePassageWidth);
        // With no segments nothing is drawn, not even the round caps.
        if (entities == null || entities.size() == 0) return;
        // Line height of the value text. The layout stacks this text row, then the arrow bitmaps,
        // then the bar, so the bar's top is text height plus arrow height.
        int valueHeight = (int) (mValuePaint.getFontMetrics().bottom - mValuePaint.getFontMetrics().top);
        int progressTop = valueHeight + arrowHistory.getHeight();
        int progressBottom = progressTop + progressHeight;
        int entityCount = entities.size();

        int preProgress = -1;
        int historyPosition = -1;
        // Round caps are drawn first, in the first and last segment colors. The rectangles below
        // are inset by half the bar height at both ends so the circles show as the bar's rounded
        // ends.
        mPaint.setColor(entities.get(0).getColor());
        canvas.drawCircle((extraPadding + progressHeight) / 2f, progressTop + progressHeight / 2f, progressHeight / 2f, mPaint);

        mPaint.setColor(entities.get(entityCount - 1).getColor());
        canvas.drawCircle(mWidth - progressHeight / 2 - extraPadding / 2, progressTop + progressHeight / 2f, progressHeight / 2f, mPaint);
        for (int i = 0; i < entityCount; i++) {
            IndicatorEntity entity = entities.get(i);
            // History ranges are looked up by the same index as the current ranges, so the two
            // lists must line up segment for segment.
            IndicatorEntity historyEntity = historyEntities.get(i);

            if (preProgress == -1 && entity.holds(curProgress, i == entityCount - 1)) {
                // Pixel position is the segment's left edge plus the value's fraction of that
                // segment. With a width of 100 at `i`=1, range 120–140 and value 130, this gives
                // 100 + 10·100/20 = 150.
                preProgress = (int) (i * onePassageWidth + ((curProgress - entity.getStartIndex()) * onePassageWidth) / (entity.getEndIndex() - entity.getStartIndex()));
                // Remembers which segment holds the current value so its title is drawn in the
                // selected color below.
                valueType = i;
            }

            // Ranges are half-open: a value equal to a segment's end falls into the next one, and
            // the last segment also holds its end. A value outside every range leaves the position
            // at -1.
            if (historyPosition == -1 && historyEntity.holds(historyProgress, i == entityCount - 1)) {
                historyPosition = (int) (i * onePassageWidth + ((historyProgress - historyEntity.getStartIndex()) * onePassageWidth) / (historyEntity.getEndIndex() - historyEntity.getStartIndex()));
            }
            // Stops scanning once both markers are placed. Later segments cannot change either
            // position because each is set only while still -1.
            if (preProgress != -1 && historyPosition != -1) break;
        }

        // Centers each arrow bitmap on its position. The half-padding shift matches the bar, which
        // also starts at `extraPadding` / 2.
        int mArrowX = (int) (preProgress - arrowCurrent.getWidth() / 2f) + extraPadding / 2;
        int mArrowHistoryX=(int) (historyPosition - arrowHistory.getWidth() / 2f) + extraPadding / 2;

        //绘制历史值箭头和数值
        canvas.drawBitmap(arrowHistory, mArrowHistoryX, valueHeight, mPaint);
        //绘制当前值箭头和数值
        canvas.drawBitmap(arrowCurrent, mArrowX, valueHeight, mPaint);
        // Strips trailing zeros through `BigDecimal`, so a value of 120.0 prints as "120" before
        // any custom formatting.
        String historyValue = new BigDecimal("" + historyProgress).stripTrailingZeros().toPlainString();
        if (valueFormat != null) {
            historyValue = valueFormat.formatValue(historyValue);
        }
        // History text is centered over the history arrow, with its baseline at the top of the
        // arrow row.
        canvas.drawText(historyValue, mArrowHistoryX + arrowHistory.getWidth() / 2f - mValuePaint.measureText(historyValue) / 2f, valueHeight, mValuePaint);
        for (int i = 0; i < entityCount; i++) {
            mPaint.setColor(entities.get(i).getColor());
            float startX = i == 0 ? progressHeight / 2f : 0;
            startX += i * onePassageWidth + extraPadding / 2;
            float endX = i == entityCount - 1 ? -progressHeight / 2f : 0;
            endX += (i + 1) * onePassageWidth + extraPadding / 2;
            canvas.drawRect(startX, progressTop,
                    endX,
                    progressBottom, mPaint);
            mTextPaint.setColor(i == valueType ? textSelectedColor : textNorColor);
            // Wraps each title to the segment width, centered, so long titles break onto several
            // lines instead of overflowing into the next segment.
            StaticLayout staticLayout = new StaticLayout(entities.get(i).getTitle(), mTextPaint, (int) onePassageWidth, Layout.Alignment.ALIGN_CENTER, 1.f, 0f, true);
            Log.w("文字长宽", onePassageWidth + ";" + staticLayout.getWidth() + "::" + staticLayout.getHeight());
            // Save and restore keep each title's translate from accumulating into the next
            // iteration.
            canvas.save();
            // The first title starts at half the padding rather than startX, because startX is
            // offset by the round cap in that segment.
            canvas.translate((i == 0 ? extraPadding / 2f : startX), mHeight - staticLayout.getHeight());
            staticLayout.draw(canvas);
            canvas.restore();
        }
    }
    /**
     * Replaces the history ranges and requests a redraw.
     */
    public void setHistoryEntities(List<IndicatorEntity> entities) {
        this.historyEntities=entities;
        invalidate();
    }

}
