/*
 * Draws a chart that places a body mass index reading against a body fat percentage. Rows are
 * split at BMI 18.5, 23, 25 and 28, and columns at fat-percentage thresholds that depend on sex,
 * with shaded, labelled zones. init converts fixed dp offsets to pixels once and shifts every
 * column boundary right past the row-label strip. onDraw paints the grid, then the zone fills,
 * then the labels, and, once setData has supplied positive values, dashed crosshairs at the
 * current reading. Each y field is a height above the bottom edge y5, so a row line sits at y5
 * minus that value.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.UserUtil;

/**
 * BMI图
 */

public class BMIView extends View {
    private int mWidth;
    private int mHeight;
    private Paint mPaint;
    private Paint mTextPaint;
    private Paint mTextWPaint;
    private Paint mLinePaint;

    private float bmi;
    private float bfr;

    /**
     * Measured once in init with mPaint from two- and four-character samples, and used to center
     * labels and ticks.
     */
    int textWidth2;
    int textWidth4;
    int textHeight;

    /**
     * Width of the left strip that holds the BMI row labels; the grid's left border is drawn at
     * this x.
     */
    private int xLeftTextWidth = 0;

    /**
     * Heights in dp above the chart bottom, turned into pixels in init. y1 to y4 mark BMI 18.5,
     * 23, 25 and 28, and y5 is the full height, so it is also the bottom edge's y coordinate.
     */
    private int y1 = 45;
    private int y2 = 90;
    private int y3 = 120;
    private int y4 = 153;
    private int y5 = 175;

    /**
     * Column boundaries in dp, turned into pixels in init and offset by xLeftTextWidth; x1 and x3
     * are the lower and upper fat thresholds and x4 is the right border.
     */
    private int x1 = 55;
    private int x2 = 91;
    private int x3 = 140;
    private int x4 = 240;
    private Context context;
    /**
     * Read once in init, so a change of sex is only seen by a newly built view.
     */
    int userSex = Constants.USER_SEX_MALE;

    public BMIView(Context context) {
        this(context, null);
    }

    public BMIView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BMIView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        // Clears the skip-drawing flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(getResources().getColor(R.color.default_text_color_gray));
        mPaint.setTextSize(getResources().getDimension(R.dimen.default_f4_size));
        mPaint.setStrokeWidth(1);
        mPaint.setTextAlign(Paint.Align.LEFT);


        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.default_text_color_gray));
        mTextPaint.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.STROKE);

        mTextWPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextWPaint.setColor(getResources().getColor(R.color.white));
        mTextWPaint.setTextSize(getResources().getDimension(R.dimen.default_f3_size));
        mTextWPaint.setTextAlign(Paint.Align.LEFT);
        mTextWPaint.setAntiAlias(true);
        mTextWPaint.setStyle(Paint.Style.STROKE);

        PathEffect effects = null;
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(getResources().getColor(R.color.main_theme_color));
        // Dashes 10dp long with 5dp gaps, used only for the crosshair lines.
        effects = new DashPathEffect(new float[]{CommonUtil.dip2px(context, 10), CommonUtil.dip2px(context, 5)}, 0);
        mLinePaint.setPathEffect(effects);
        textHeight = getTextHeight("消瘦",mPaint);
        textWidth2 = getTextWidth("消瘦",mPaint);
        textWidth4 = getTextWidth("隐形肥胖",mPaint);

        y1 = (int)CommonUtil.dip2px(context,y1);
        // Must be measured before the x conversions below, which add it.
        xLeftTextWidth = getTextWidth("隐形肥",mPaint);

        y2 = (int)CommonUtil.dip2px(context,y2);
        y3 = (int)CommonUtil.dip2px(context,y3);
        y4 = (int)CommonUtil.dip2px(context,y4);
        y5 = (int)CommonUtil.dip2px(context,y5);

        // At density 2, for example, x1 becomes 110px plus the label strip width.
        x1 = (int)CommonUtil.dip2px(context,x1) + xLeftTextWidth;
        x2 = (int)CommonUtil.dip2px(context,x2) + xLeftTextWidth;
        x3 = (int)CommonUtil.dip2px(context,x3) + xLeftTextWidth;
        x4 = (int)CommonUtil.dip2px(context,x4) + xLeftTextWidth;

        userSex = UserUtil.getSex();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: the fills are inset one pixel so the grid lines drawn first stay visible,
        // labels come after the fills so they sit on top, and the crosshairs are drawn last.
        drawLine(canvas);
        drawZoneBg(canvas);
        drawText(canvas);
        drawBMIAndBFR(canvas);
    }

    private void drawLine(Canvas canvas) {
        canvas.drawLine(xLeftTextWidth, 0, xLeftTextWidth, y5, mPaint);
        canvas.drawLine(xLeftTextWidth, y5, x4, y5, mPaint);
        canvas.drawLine(xLeftTextWidth, 0, x4, 0, mPaint);
        canvas.drawLine(x4, 0, x4, y5, mPaint);


        // The 18.5 line stops at x3 because the right column is one zone from the bottom up to the
        // 23 line.
        canvas.drawLine(xLeftTextWidth, y5 - y1, x3, y5 - y1, mPaint);
        // Row labels start at x 0; adding half the text height centers the text vertically on its
        // line.
        canvas.drawText("18.5", 0, y5 - y1 + textHeight / 2, mPaint);


        canvas.drawLine(xLeftTextWidth, y5 - y2, x4, y5 - y2, mPaint);
        canvas.drawText("23.0", 0, y5 - y2 + textHeight / 2, mPaint);

        // The 25 and 28 lines only cross the columns where they separate zones: left of x2 for 25,
        // and between x2 and x3 for 28.
        canvas.drawLine(xLeftTextWidth, y5 - y3, x2, y5 - y3, mPaint);
        canvas.drawText("25.0", 0, y5 - y3 + textHeight / 2, mPaint);

        canvas.drawLine(x2, y5 - y4, x3, y5 - y4, mPaint);
        canvas.drawText("28.0", 0, y5 - y4 + textHeight / 2, mPaint);


        canvas.drawText(context.getString(R.string.bmi_label_3), 0, 0 + textHeight, mPaint);


        // Vertical splits: x1 runs from the bottom to the 23 line, x2 from the 23 line to the top,
        // and x3 from the bottom to the 28 line.
        canvas.drawLine(x1, y5, x1, y5 - y2, mPaint);
        canvas.drawLine(x2, y5 - y2, x2, 0, mPaint);
        canvas.drawLine(x3, y5, x3, y5 - y4, mPaint);

        canvas.drawLine(x3, y5, x3, y5 - y4, mPaint);
        canvas.save();
    }

    private void drawZoneBg(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.parseColor("#eef9ff"));
        // Every zone rectangle is inset by one pixel on each side so the grid strokes stay
        // uncovered.
        canvas.drawRect(xLeftTextWidth+1, y5-y1+1, x1-1, y5-1, paint);
        canvas.save();

        paint.setColor(Color.parseColor("#def0f9"));
        canvas.drawRect(x1 +1, y5-y1+1, x3-1, y5-1, paint);
        canvas.save();


        //模特
        paint.setColor(Color.parseColor("#cff7f2"));
        canvas.drawRect(xLeftTextWidth+1, y5-y2+1, x1-1, y5-y1-1, paint);
        canvas.save();

        paint.setColor(Color.parseColor("#17eacf"));
        canvas.drawRect(x1+1, y5-y2+1, x3-1, y5-y1-1, paint);
        canvas.save();


        //健美
        paint.setColor(Color.parseColor("#defcf9"));
        canvas.drawRect(xLeftTextWidth+1, y5-y3+1, x2-1, y5-y2-1, paint);
        canvas.save();

        paint.setColor(Color.parseColor("#eafffc"));
        canvas.drawRect(xLeftTextWidth+1, 0+1, x2-1, y5-y3-1, paint);
        canvas.save();

        //偏肥
        paint.setColor(Color.parseColor("#fff9ee"));
        canvas.drawRect(x2+1, y5-y4+1, x3-1, y5-y2-1, paint);
        canvas.save();



        //隐形肥胖
        paint.setColor(Color.parseColor("#fbe4df"));
        canvas.drawRect(x3+1, y5-y2+1, x4-1, y5-1, paint);
        canvas.save();

        //肥胖
        paint.setColor(Color.parseColor("#f3dde6"));
        canvas.drawRect(x2+1, 0+1, x3+1, y5-y4-1, paint);
        canvas.save();

        // The same paint fills the right column above the 23 line, so both obese rectangles share
        // one color.
        canvas.drawRect(x3+1, 0+1, x4-1, y5-y2-1, paint);
        canvas.save();
    }





    private void drawBMIAndBFR(Canvas canvas){
        // With the fields at their default 0, nothing is drawn until setData passes positive
        // values.
        if(canvas != null && bmi > 0 && bfr > 0){
            setLayerType(LAYER_TYPE_SOFTWARE,null);
            int percent1;
            int percent2;
            int percent3;
            // Fat thresholds are 12, 16 and 25 percent for male users and 22, 26 and 35 otherwise.
            if(userSex == Constants.USER_SEX_MALE){
                percent1 = 12;
                percent2 = 16;
                percent3 = 25;
            }else {
                percent1 = 22;
                percent2 = 26;
                percent3 = 35;
            }

            canvas.drawText(String.valueOf(percent1) + "%",x1 - textWidth2 / 2,y5 + textHeight+5,mPaint);
            // The middle tick sits in proportion between x1 and x3; for a male user it is
            // (16-12)/(25-12), which is 4/13 of that span, computed in integer arithmetic.
            canvas.drawText(String.valueOf(percent2) + "%", x1 + (x3 - x1) * (percent2 - percent1) / (percent3 - percent1) - textWidth2 / 2, y5 + textHeight+5, mPaint);
            canvas.drawText(String.valueOf(percent3) + "%", x3 - textWidth2 / 2, y5 + textHeight+5, mPaint);

            float bfrAxisX = 0;
            // Piecewise linear mapping: values up to percent1 scale from x 0 to x1, values up to
            // percent3 scale from x1 to x3, and the rest scale from x3 to x4 at 100. For a male
            // user with x1=150, x3=320 and bfr 20, this gives 150 + 170*8/13 ≈ 254.6.
            if(bfr <= percent1){
                bfrAxisX = (float) x1 / percent1 * bfr;
            }else if(bfr > percent1 && bfr <= percent3){
                bfrAxisX = x1 + (x3 - x1)*(bfr - percent1)/(percent3 - percent1);
            }else {
                bfrAxisX = x3 + (x4 - x3)*(bfr - percent3)/(100 - percent3);
            }


            int bmiAxisY = 0;
            // BMI maps piecewise onto heights: 0 to 18.5 up to y1, then spans of 4.5, 2 and 3 up
            // to y2, y3 and y4, and a span of 10 from 28 up to y5. A BMI of 24 lands halfway
            // between the 23 and 25 lines, and a BMI above 38 gives a y above the top edge.
            if(bmi <= 18.5){
                bmiAxisY = (int) (y5 - (y1 / 18.5) * bmi);
            }else if(bmi > 18.5 && bmi <= 23){
                bmiAxisY = (int) (y5 - y1 - (y2 - y1) / 4.5 * (bmi - 18.5));
            }else if(bmi > 23 && bmi <= 25){
                bmiAxisY = (int) (y5 - y2 - (y3 - y2) / 2f * (bmi - 23));
            }else if(bmi > 25 && bmi <= 28){
                bmiAxisY = (int) (y5 - y3 - (y4 - y3) / 3f * (bmi - 25));
            }else {
                bmiAxisY = (int) (y5 - y4 - (y5 - y4) / 10f * (bmi - 28));
            }

            // A horizontal dash at the BMI height runs across the grid, and a vertical dash at the
            // fat x runs its full height.
            canvas.drawLine(xLeftTextWidth,bmiAxisY,x4,bmiAxisY,mLinePaint);
            canvas.drawLine(bfrAxisX,0,bfrAxisX,y5,mLinePaint);

            canvas.save();
        }
    }

    /**
     * 绘制各区域文字
     */

    private void drawText(Canvas canvas) {
       // Every label is drawn with isChecked false, so each one uses the gray text paint; true
       // would select the white paint.
       drawXiaoShou(canvas,false);
       drawPianShou(canvas,false);
       drawMote(canvas,false);
       drawJianKang(canvas,false);
       drawYinXing(canvas,false);
       drawDongGan(canvas,false);
       drawJianMei(canvas,false);
       drawPianPang(canvas,false);
       drawFeiPang(canvas,false);
       canvas.save();
    }

    private void drawXiaoShou(Canvas canvas,boolean isChecked){
        // Centering pattern used by all labels: the column midpoint minus half the text width,
        // with the baseline at the row midpoint plus half the text height.
        canvas.drawText("消瘦", xLeftTextWidth + (x1-xLeftTextWidth)/2 - textWidth2 / 2, y5 - y1 / 2 + textHeight / 2, isChecked?mTextWPaint:mTextPaint);

    }

    private void drawPianShou(Canvas canvas,boolean isChecked){
        canvas.drawText("偏瘦", x1 + (x3-x1)/2 - textWidth2 / 2, y5 - y1 / 2 + textHeight / 2, isChecked?mTextWPaint:mTextPaint);
    }

    private void drawMote(Canvas canvas,boolean isChecked){
        canvas.drawText("模特", xLeftTextWidth + (x1-xLeftTextWidth)/2 - textWidth2 / 2, y5 - y1 - (y2-y1)/2 + textHeight / 2, isChecked?mTextWPaint:mTextPaint);
    }

    private void drawJianKang(Canvas canvas,boolean isChecked){
        canvas.drawText("健康", x1 + (x3-x1)/2 - textWidth2 / 2, y5 - y1 - (y2-y1)/2 + textHeight / 2, isChecked?mTextWPaint:mTextPaint);
    }

    private void drawYinXing(Canvas canvas,boolean isChecked){
        // This label is centered with the four-character width rather than the two-character one.
        int w = x3 + (x4-x3)/2 - textWidth4 / 2;
        int h = y5 - (y5-y2)/2 + textHeight / 2;
        canvas.drawText(getContext().getString(R.string.more_label1), w , h, isChecked?mTextWPaint:mTextPaint);
        // Also writes a caption under the chart, ending at x4, on the same baseline as the
        // percentage ticks.
        canvas.drawText(getContext().getString(R.string.bmi_label), x3 + (x4-x3) - textWidth4 , y5 + textHeight+5,mPaint);
    }

    private void drawDongGan(Canvas canvas,boolean isChecked){
        int w = xLeftTextWidth + (x2-xLeftTextWidth)/2 - textWidth2 / 2;
        int h = y5 - y2 - (y3-y2)/2 + textHeight / 2;
        canvas.drawText(getContext().getString(R.string.more_label2), w , h, isChecked?mTextWPaint:mTextPaint);
    }

    private void drawJianMei(Canvas canvas,boolean isChecked){
        // This simplifies to (y5-y3)/2, midway between the top edge and the 25 line.
        canvas.drawText("健美", xLeftTextWidth + (x2-xLeftTextWidth)/2 - textWidth2 / 2, y5 - y3 - (y5-y3)/2 + textHeight / 2, isChecked?mTextWPaint:mTextPaint);
    }

    private void drawPianPang(Canvas canvas,boolean isChecked){
        // Centered between the 23 line and the 28 line.
        canvas.drawText("偏胖", x2 + (x3-x2)/2 - textWidth2 / 2, y5 - y2 - (y4-y2)/2 + textHeight / 2, isChecked?mTextWPaint:mTextPaint);
    }

    private void drawFeiPang(Canvas canvas,boolean isChecked){
        // Centered between the top edge and the 23 line, in the right column.
        canvas.drawText("肥胖", x3 + (x4-x3)/2 - textWidth2 / 2, y5 - y2 - (y5-y2)/2 + textHeight / 2, isChecked?mTextWPaint:mTextPaint);
    }


    /**
     * 计算text宽度
     */
    private int getTextWidth(String text, Paint paint) {
        Rect rect = new Rect();
        // getTextBounds gives the tight box around the drawn glyphs, so these sizes can differ
        // from measureText's advance width.
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    /**
     * 计算text高度
     */
    private int getTextHeight(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    public void setData(float bmi,float bfr){
        this.bmi = bmi;
        this.bfr = bfr;
        // postInvalidate schedules a redraw and may be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

}
