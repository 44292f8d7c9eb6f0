/*
 * Draws a horizontal bar split into equal-width coloured bands, one per IndicatorEntity, with
 * round ends. An arrow over the bar marks the current progress and another marks the history
 * progress, with the history value written above its arrow and each band's title centred below it.
 * onMeasure derives the band width and side padding from the view width and arrow sizes, and
 * shrinks the title text to fit; onDraw reuses those fields, so it relies on a measure having run.
 * A progress value becomes a pixel position by finding the band whose start and end indices
 * contain it. The band holding the current progress is kept in valueType, and its title is drawn
 * in the selected colour.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.entity.IndicatorEntity;
import com.alberia.hs.utils.CommonUtil;

import java.util.List;

/**
 * 指示器
 */

public class IndicateProgressView extends View {

    protected TextPaint mTextPaint;
    protected Paint mPaint;
    protected TextPaint mValuePaint;
    protected List<IndicatorEntity> entities;
    protected String TAG = getClass().getSimpleName();

    /**
     * Progress values use the same units as the entities' start and end indices, not pixels.
     */
    protected float curProgress = 0;
    protected float historyProgress = 0;

    protected int valueColor = Color.GRAY;

    protected int textNorColor;
    protected int textSelectedColor;

    protected int textSize = 10;
    protected int valueSize = 10;
    protected int mWidth;
    protected int mHeight;
    /**
     * Thickness of the bar, which is also the diameter of the round caps at each end.
     */
    protected int progressHeight = CommonUtil.dp2px(10f);
    /**
     * Only added to the measured height; titles are drawn bottom-aligned to mHeight, so this space
     * ends up between the bar and the titles.
     */
    protected int textMarginTop = CommonUtil.dp2px(15);

    protected Bitmap arrowCurrent = BitmapFactory.decodeResource(getResources(), R.drawable.zhizhen);
    protected Bitmap arrowHistory = BitmapFactory.decodeResource(getResources(), R.drawable.zhizhen2);

    /**
     * Pixel width of each band, (mWidth - extraPadding) divided by the band count, set in
     * onMeasure and setEntities.
     */
    protected float onePassageWidth = 0;
    /**
     * Width of the wider arrow bitmap; half of it is kept free at each end, so an arrow centred on
     * the bar's first or last pixel stays inside the view.
     */
    protected int extraPadding = 0;

    public IndicateProgressView(Context context) {
        super(context);

        initView(context, null, 0);
    }

    public IndicateProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    public IndicateProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {

        textNorColor = context.getResources().getColor(R.color.default_text_color_gray);
        textSelectedColor = context.getResources().getColor(R.color.default_text_color_black);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(CommonUtil.sp2px(textSize));
        mTextPaint.setColor(textNorColor);

        mValuePaint = new TextPaint();
        mValuePaint.setAntiAlias(true);
        mValuePaint.setTextSize(CommonUtil.sp2px(valueSize));
        mValuePaint.setColor(valueColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.w(TAG, "onDraw:mWidth:" + mWidth + ";progressHeight:" + progressHeight + ";onePassageWidth:" + onePassageWidth);
        // Without bands nothing is drawn, not even the bar.
        if (entities == null || entities.size() == 0) {
            return;
        }

        //Value 的高度
        int valueHeight = (int) (this.mValuePaint.getFontMetrics().bottom - this.mValuePaint.getFontMetrics().top);
        //进度条的上下边界
        int startTop = valueHeight + this.arrowHistory.getHeight();
        // The bar sits below the value text and the history arrow, whose bottom meets the bar's
        // top since arrows are drawn from y = valueHeight.
        int endTop = startTop + progressHeight;
        int total = entities.size();
        //两端的圆角
        mPaint.setColor(entities.get(0).getColor());
        // Cap centres sit half a bar height inside the padded ends and are drawn first, covering
        // the ends the first and last rectangles leave out; for example progressHeight 30 and
        // extraPadding 20 put the left centre at x = 15 + 10 = 25.
        canvas.drawCircle((progressHeight / 2f + extraPadding / 2f), startTop + progressHeight / 2f, progressHeight / 2f, mPaint);
        mPaint.setColor(entities.get(total - 1).getColor());
        canvas.drawCircle(mWidth - progressHeight / 2 - extraPadding / 2, startTop + progressHeight / 2f, progressHeight / 2f, mPaint);

        //获取现在的progress是第几个
        int curProgressIndex = -1;
        // These hold x offsets in pixels from the bar's padded start, not list indices, and -1
        // means not found yet.
        int historyProgressIndex = -1;
        // Maps each progress value to an x offset inside the segment whose half-open range [start,
        // end) contains it; the last segment also holds its end. Example: onePassageWidth 100,
        // segment 1 = [50, 100), progress 75 gives 100 + 25 * 100 / 50 = 150. A value outside
        // every range leaves its index at -1.
        for (int i = 0; i < total; i++) {
            IndicatorEntity e = entities.get(i);
            if (curProgressIndex == -1 && e.holds(curProgress, i == total - 1)) {
                //就是本区间了,计算坐标
                curProgressIndex = (int) (i * onePassageWidth + (curProgress - e.getStartIndex()) * onePassageWidth / (e.getEndIndex() - e.getStartIndex()));
                // Records the band of the current progress so the title loop below draws that
                // band's title in the selected colour.
                this.valueType = i;
            }

            if (historyProgressIndex == -1 && e.holds(historyProgress, i == total - 1)) {
                //就是本区间了,计算坐标
                historyProgressIndex = (int) (i * onePassageWidth + (historyProgress - e.getStartIndex()) * onePassageWidth / (e.getEndIndex() - e.getStartIndex()));
            }

            // Stops early once both positions are known.
            if (curProgressIndex != -1 && historyProgressIndex != -1) {
                break;
            }


        }


        // Subtracting half the arrow width centres the bitmap on the point, and adding half the
        // padding moves into view coordinates; offset 150, arrow 20 px and extraPadding 20 give a
        // left edge of 150 - 10 + 10 = 150 and an arrow centre at 160, where the bar draws offset
        // 150.
        int currentPX = (int) (curProgressIndex - this.arrowCurrent.getWidth() / 2f) + extraPadding / 2;
        int historyPX = (int) (historyProgressIndex - this.arrowHistory.getWidth() / 2f) + extraPadding / 2;

        //先绘制历史的
        canvas.drawBitmap(this.arrowHistory, historyPX, valueHeight, mPaint);
        // Drawn after the history arrow so it stays on top where the two overlap.
        canvas.drawBitmap(this.arrowCurrent, currentPX, valueHeight, mPaint);
        // Only the history value is written as text, truncated toward zero before formatting, so
        // 37.8 becomes "37".
        String historyText = (int) historyProgress + "";
        if (this.valueFormat != null) {
            historyText = this.valueFormat.formatValue(historyText);
        }
        // The baseline is valueHeight, the arrows' top, and the text is centred on the history
        // arrow's centre.
        canvas.drawText(historyText, historyPX + this.arrowHistory.getWidth() / 2f - mValuePaint.measureText(historyText) / 2f, valueHeight, mValuePaint);

        //以 startTop 为y轴 来进行绘制
        for (int i = 0; i < total; i++) {
            mPaint.setColor(entities.get(i).getColor());
            //开始位置在偏移extraPadding/2
            float startX = i * onePassageWidth + (i == 0 ? progressHeight / 2f : 0) + extraPadding / 2;
            float endX = (i + 1) * onePassageWidth + (i == total - 1 ? -progressHeight / 2f : 0) + extraPadding / 2;
            canvas.drawRect(startX, startTop, endX, endTop, mPaint);

            //开始绘制文字
            mTextPaint.setColor(i == valueType ? textSelectedColor : textNorColor);
            // Each title wraps at the band width and is centred; newline characters in a title
            // start new lines.
            StaticLayout myStaticLayout = new StaticLayout(entities.get(i).getTitle(), mTextPaint,
                    (int) onePassageWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, true);

            Log.w("文字长宽", onePassageWidth + ";" + myStaticLayout.getWidth() + "::" + myStaticLayout.getHeight());
            canvas.save();
            // Titles are bottom-aligned to the measured height. The first one starts at half the
            // padding rather than startX, which is offset by the round cap.
            canvas.translate(i == 0 ? extraPadding / 2f : startX, mHeight - myStaticLayout.getHeight());
            myStaticLayout.draw(canvas);
            canvas.restore();

        }
    }


    /**
     * Returns the longest line of any title by character count, with ties keeping the first. As a
     * side effect it lowers textSize one sp at a time until that line's measured width fits within
     * width or textSize reaches 5. textSize is never raised again, so later wider bands or shorter
     * titles keep the smaller size.
     */
    private String getFitSize(float width) {


        String longestStr = "";
        for (int i = 0; i < entities.size(); i++) {

            String title = entities.get(i).getTitle();
            String[] split = title.split("\n");
            for (String str : split
                    ) {
                if (longestStr.length() < str.length()) {
                    longestStr = str;
                }
            }
        }

        //看长宽是否合适
        float measureText = mTextPaint.measureText(longestStr);
        //缩小text
        while (measureText > width && textSize > 5) {
            textSize--;
            mTextPaint.setTextSize(CommonUtil.sp2px(textSize));
            measureText = mTextPaint.measureText(longestStr);
        }

        return longestStr;


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = MeasureSpec.getSize(widthMeasureSpec);

        extraPadding = Math.max(arrowCurrent.getWidth(), arrowHistory.getWidth());

        int titleHeight;
        if (entities != null && entities.size() != 0) {
            Log.w(TAG, "onMeasure 计算onePassageWidth:" + onePassageWidth);
            // Same formula as in setEntities, now with the freshly measured width.
            onePassageWidth = 1f / entities.size() * (mWidth - extraPadding);

            //文字 title 的高度

            String longestStr = getFitSize(onePassageWidth);
            // Only the longest line is laid out, so titleHeight covers that single line, or more
            // if it still wraps at the minimum size.
            StaticLayout myStaticLayout = new StaticLayout(longestStr, mTextPaint,
                    (int) onePassageWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
            titleHeight = myStaticLayout.getHeight();
        } else {
            // Without bands, room for one line of title text is still reserved.
            titleHeight = (int) (this.mTextPaint.getFontMetrics().bottom - this.mTextPaint.getFontMetrics().top);
        }

        //Value 的高度
        int valueHeight = (int) (this.mValuePaint.getFontMetrics().bottom - this.mValuePaint.getFontMetrics().top);


        // Stacked from top: value text, arrow, bar, margin, titles; for example 30 + 40 + 45 + 36
        // + 30 for bar, arrow, margin, title and value gives 181.
        mHeight = progressHeight + arrowHistory.getHeight() + textMarginTop + titleHeight + valueHeight;
        setMeasuredDimension(mWidth, mHeight);
        Log.w(TAG, "onMeasure:mWidth:" + mWidth + ";mHeight:" + mHeight);
    }

    /**
     * Replaces the bands; with null or an empty list onDraw draws nothing and onePassageWidth
     * keeps its old value.
     */
    public void setEntities(List<IndicatorEntity> entities) {
        this.entities = entities;
        if (entities != null && entities.size() > 0) {
            // Uses the width from the last onMeasure until the layout asked for below measures the
            // height and title size again.
            this.onePassageWidth = 1f / entities.size() * (mWidth - extraPadding);
            Log.w(TAG, "计算onePassageWidth:" + this.onePassageWidth);
        }
        // A new layout is needed because the band width and title height feed the measured height.
        requestLayout();
        invalidate();
        Log.w(TAG, "setEntities:mWidth:" + mWidth + ";onePassageWidth:" + onePassageWidth);
    }

    /**
     * Unlike setProgress, this leaves valueType to be updated by the next draw.
     */
    public void setCurProgress(float curProgress) {
        this.curProgress = curProgress;
        invalidate();
    }

    public void setHistoryProgress(float historyProgress) {
        this.historyProgress = historyProgress;
        invalidate();
    }

    /**
     * Sets both markers with a single redraw; if curProgress lies in no band, valueType keeps its
     * previous value.
     */
    public void setProgress(float curProgress, float historyProgress) {

        this.curProgress = curProgress;
        this.historyProgress = historyProgress;
        // The band of the value is known at once, as onDraw finds it, for readers before any draw.
        for (int i = 0; entities != null && i < entities.size(); i++) {
            if (entities.get(i).holds(curProgress, i == entities.size() - 1)) {
                this.valueType = i;
                break;
            }
        }
        invalidate();
    }


    /**
     * Index of the band holding curProgress, band 0 until any progress is placed.
     */
    protected int valueType = 0;

    public int getCurValueType() {
        return valueType;
    }

    /**
     * Optional; when null the history value is drawn as the plain integer text.
     */
    protected ValueFormat valueFormat;

    public void setValueFormat(ValueFormat format) {
        this.valueFormat = format;
    }


    /**
     * Receives the history value already turned into integer text and returns the string to draw.
     */
    public interface ValueFormat {
        String formatValue(String val);
    }
}
