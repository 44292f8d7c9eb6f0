/*
 * A SurfaceView draws a grid background and a live waveform from arrays of integer samples,
 * sweeping left to right and wrapping at the right edge. onSizeChanged stores the view size, the
 * center line and the horizontal step, and the grid drawing and the waveform both depend on those
 * values. surfaceCreated paints the full grid once. Each drawRealEcg call then locks only the
 * strip it is about to redraw, repaints the grid there and appends line segments. The pen position
 * (mStartX, startY0) persists across calls, and its changes are made under the shared lock.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alberia.hs.R;
import com.jalroto.amsu_lib_ble2.util.EcgAccDataUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

public class EcgRealView extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG                    = "EcgRealView";
    private       float  mSGridWidth            = 0;//小方格边长
    private       float  mGridWidth             = 0;//大方格边长
    private       Paint  mLinePaint             = null;
    private       float  gridLineWidth          = 2;
    private       float  blankLineWidth         = 0;//空白线的宽度

    private double           rateLineR       = EcgAccDataUtil.ECGSCALE_MODE_CURRENT;//当前缩放率
    private float            mStartX         = 0;
    private int              yRangeValue     = 34;//数据值范围，使数据在数据格区域内显示

    private int      startY0 = 0;
    private int      viewHeight;
    private int      viewWidth;
    private float    ecgXOffset;
    private Rect     rect;
    private Paint mWavePaint;
    private SurfaceHolder surfaceHolder;
    private Canvas mCanvas;
    /**
     * Worked example: with a 10 px small square and a range of 34, one data unit is 10*10/34 ≈
     * 2.94 px, so ±17 units span ±5 small squares.
     */
    private float mOneValuePX = 0;//一个数值所占px = 小方格边长 * 10 / 数据值范围yRangeValue

    private final Object object ;

    public EcgRealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        object = new Object() ;
        mSGridWidth = getResources().getDimension(R.dimen.ecg_grid_size);
        mGridWidth = 5 * mSGridWidth;
        mLinePaint = new Paint();
        blankLineWidth = getResources().getDimension(R.dimen.ecg_empty_size);
        mOneValuePX = mSGridWidth * 10f / yRangeValue;
        LogUtil.i(TAG, "EcgDrawView");
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        rect = new Rect();
        mWavePaint = new Paint();
        mWavePaint.setColor(Color.parseColor("#ee3b3b"));
        mWavePaint.setAntiAlias(true);
        mWavePaint.setStrokeWidth(getResources().getDimension(R.dimen.ecg_line_size));
        gridLineWidth =   getResources().getDimension(R.dimen.default_underline_height);
        // The floor of 2 keeps the minor grid lines, drawn at half this width, at least 1 px wide.
        if (this.gridLineWidth < 2) {
            this.gridLineWidth = 2;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceCreated");
        Canvas canvas = holder.lockCanvas(); //获取画布 
        //绘制背景方格
        initBackground(canvas);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceDestroyed");
        // Resetting under the lock stops a drawRealEcg already in progress from mixing old and new
        // x positions.
        synchronized (object) {
            mStartX = 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w ;
        viewHeight = h ;
        // Each sample advances one tenth of a small square, so a 10 px square gives 1 px per
        // sample.
        ecgXOffset = mSGridWidth / 10f;
        // A resize moves the pen's y back to the vertical center.
        startY0 = viewHeight / 2 ;    //y0 = Y的中点值
        super.onSizeChanged(w, h, oldw, oldh);
    }


    private void initBackground(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // The counts truncate, and the loops run to count inclusive, so the line at the last whole
        // square is also drawn.
        int wSmalCount = (int) (viewWidth / mSGridWidth);
        int hSmalCount = (int) (viewHeight / mSGridWidth);
        int wBigCount = (int) (viewWidth / mGridWidth);
        int hBigCount = (int) (viewHeight / mGridWidth);
        mLinePaint.setColor(Color.parseColor("#E8E8E8"));
        mLinePaint.setStrokeWidth(gridLineWidth / 2f);
        for (int i = 0; i < wSmalCount + 1; i++) {
            canvas.drawLine(i * mSGridWidth, 0, i * mSGridWidth, viewHeight, mLinePaint);
        }
        for (int i = 0; i < hSmalCount + 1; i++) {
            canvas.drawLine(0, i * mSGridWidth, viewWidth, i * mSGridWidth, mLinePaint);
        }
        mLinePaint.setColor(Color.parseColor("#e0e0e0"));
        mLinePaint.setStrokeWidth(gridLineWidth);
        for (int i = 0; i < wBigCount + 1; i++) {
            canvas.drawLine(i * mGridWidth, 0, i * mGridWidth, viewHeight, mLinePaint);
        }
        for (int i = 0; i < hBigCount + 1; i++) {
            canvas.drawLine(0, i * mGridWidth, viewWidth, i * mGridWidth, mLinePaint);
        }
    }


    /**
     * 画心电,   是热刷新,   没有动画
     */
    public void drawRealEcg(int[] ecgDataLinR2) {
        if (ecgDataLinR2 == null || ecgDataLinR2.length <= 0) {
            return;
        }
        synchronized (object) {
            int length = ecgDataLinR2.length;
            float lastStartX = mStartX;
            float stopX = 0;
            // The dirty strip runs from the pen to just past the new samples, plus a blank gap.
            // For example, x=100, 50 samples, 1 px step and a 20 px gap give 100..170. The gap
            // erases the old trace ahead of the new one.
            rect.set((int) lastStartX, 0, (int) (mStartX + length * ecgXOffset + blankLineWidth), viewHeight);
            // This can return null when the surface is not available; the method then returns with
            // mStartX unchanged.
            mCanvas = surfaceHolder.lockCanvas(rect); //获取画布，只刷新本次绘制的区域
            if (mCanvas == null) {
                return;
            }
            // Every pixel inside the locked rectangle must be rewritten, and repainting the grid
            // does this before the trace is drawn.
            initBackground(mCanvas);
            int ecgValue = 0;
            for (int i = 0; i < length; i++) {
                ecgValue = ecgDataLinR2[i];
                stopX = mStartX + ecgXOffset;
                //绘制ECG波形
                int stopYT = (int) (viewHeight / 2 - rateLineR * mOneValuePX * (ecgValue));//viewHeight / 2为默认中心点的位置
                // Each segment starts at the previous sample's point, so the trace stays
                // continuous even across separate calls.
                mCanvas.drawLine(mStartX, startY0, stopX, stopYT, mWavePaint);
                mStartX = stopX;
                startY0 = stopYT;
            }
            surfaceHolder.unlockCanvasAndPost(mCanvas);
            mStartX = stopX;
            // On reaching the right edge the sweep restarts at x=0, while startY0 keeps the last
            // height so the next segment joins smoothly.
            if (mStartX >= viewWidth) {
                mStartX = 0;
            }
        }
    }
}
