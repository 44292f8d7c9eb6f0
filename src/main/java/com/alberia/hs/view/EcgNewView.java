/*
 * Plays back a stored list of ECG samples as a scrolling trace on a millimetre grid drawn into
 * this SurfaceView. drawOfflineEcg loads the samples and starts a self-repeating Handler message;
 * each tick locks a narrow strip at mStartX, repaints the grid there and draws the next block of
 * samples. mStartX, startY0 and recordDrawIndex carry the pen position between ticks and wrap to
 * the left edge at the right border. setEcgType must be called before drawing, since it sets the
 * horizontal step, the vertical scale and the tick delay.
 */
package com.alberia.hs.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alberia.hs.R;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * SurfaceView that draws offline ECG samples over a grid background, a few samples per tick.
 */
public class EcgNewView extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = "EcgNewView";
    /**
     * Y of the last point drawn, so each tick's first segment starts where the previous tick
     * ended.
     */
    private float startY0;

    public EcgNewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LogUtil.i(TAG, "EcgDrawView");
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        rect = new Rect();
        mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWavePaint.setColor(Color.parseColor("#ee3b3b"));
        mWavePaint.setAntiAlias(true);
        mWavePaint.setDither(true);
        mWavePaint.setStrokeWidth(getResources().getDimension(R.dimen.ecg_line_size));
        mWavePaint.setStyle(Paint.Style.STROKE);
        gridLineWidth = getResources().getDimension(R.dimen.default_underline_height);
        if (gridLineWidth < 2) {
            gridLineWidth = 2f;
        }
        // One millimetre in pixels: the small grid cell. The large cell is five of them and the
        // calibration height is ten.
        mSGridWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, getResources().getDisplayMetrics());
        mGridWidth = 5 * mSGridWidth;
        twoGridHeight = 2 * mGridWidth;
    }

    private SurfaceHolder surfaceHolder;
    private Rect rect;

    private float mStartX;

    /**
     * Extra strip width locked past the new samples, so repainting the grid there wipes the old
     * trace just ahead of the pen.
     */
    private float blankLineWidth = getResources().getDimension(R.dimen.ecg_empty_size);
    private int totalEcgSize = 0;
    private Paint mWavePaint;
    private float gridLineWidth;
    private Paint mLinePaint = new Paint();
    private float mSGridWidth;
    private float mGridWidth;
    private float twoGridHeight;
    private final int HANDLER_MSG = 101;
    private List<Integer> ecgDatas = new ArrayList<>();
    /**
     * Counts blocks, not samples: the first sample of a tick is recordDrawIndex * drawOneEcgCount.
     */
    private int recordDrawIndex = 0;
    private int drawOneTime;
    private int drawOneEcgCount = 10;
    private float ecgXOffset;
    private int gaink;
    private Canvas mCanvas;
    private final int HANDLER_REAL_MSG = 102;
    private float rateLineR = 1.0f;
    private int viewWidth;
    private int viewHeight;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getContext() != null) {
                if (msg.what == HANDLER_MSG) {
                    // Reschedules before drawing, so the loop keeps running even when lockCanvas
                    // returns null or the samples are used up.
                    handler.sendEmptyMessageDelayed(HANDLER_MSG, drawOneTime);
                    float x_1 = mStartX;
                    float x_2;
                    int index = recordDrawIndex * drawOneEcgCount;
                    if (index < totalEcgSize) {
                        // The strip spans the block's samples plus the blank gap and the full view
                        // height.
                        rect.set((int) (mStartX), 0, (int) (mStartX + drawOneEcgCount * ecgXOffset + blankLineWidth), viewHeight);
                        mCanvas = surfaceHolder.lockCanvas(rect);
                        if (mCanvas == null) {
                            return;
                        }

                        // Repaints the grid inside the locked strip, erasing the earlier pass of
                        // the trace there.
                        initBackground(mCanvas);

                        // The bound check skips the missing samples of a short last block.
                        for (int k = index; k < index + drawOneEcgCount; k++) {
                            if (k < ecgDatas.size()) {
                                Integer ecgData = ecgDatas.get(k);
                                x_2 = x_1 + ecgXOffset;
                                float y_2 = ecgConver(ecgData);
                                mCanvas.drawLine(x_1, startY0, x_2, y_2, mWavePaint);
                                x_1 = x_2;
                                startY0 = y_2;
                            }
                        }

                        surfaceHolder.unlockCanvasAndPost(mCanvas);
                    }

                    // The pen advances only by the samples actually drawn. Once it reaches
                    // viewWidth it returns to x 0 and keeps the last y.
                    mStartX = x_1;
                    recordDrawIndex++;
                    // wrap back to the left edge once the right edge is reached
                    if (mStartX >= viewWidth) {
                        mStartX = 0;
                    }
                }
            }
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceCreated");
        Canvas lockCanvas = holder.lockCanvas();
        initBackground(lockCanvas);
        holder.unlockCanvasAndPost(lockCanvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceDestroyed");
        // Restarts drawing from the left edge when the surface comes back.
        mStartX = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        // Starts the pen on the baseline at mid-height.
        startY0 = viewHeight / 2;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setScale(float rate) {
        rateLineR = rate;
    }

    public void setEcgType(int frequency, int gain) {
        // Gives 25 mm of trace per second. At 250 Hz each sample is 0.1 mm wide.
        ecgXOffset = (mGridWidth * 5) / frequency;
        this.gaink = gain;
        // Ten samples per tick: every 40 ms gives 250 samples per second, and every 67 ms gives
        // about 150 per second. Other rates leave the previous delay in place.
        if (frequency == 250) {
            drawOneTime = 40;
        } else if (frequency == 150) {
            drawOneTime = 67;
        }
    }

    private float ecgConver(int y) {
        // A sample equal to gaink rises 10 mm above the centre. With gaink 100, a value of 50
        // plots 5 mm up, times rateLineR.
        float temp = twoGridHeight * y / gaink;
        return (viewHeight / 2) - (rateLineR * temp);
    }

    private void initBackground(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // First pass: light 1 mm lines at half width. Second pass: 5 mm lines at full width, drawn
        // over them.
        int vcount = (int) (viewWidth / mSGridWidth);
        int hcount = (int) (viewHeight / mSGridWidth);

        mLinePaint.setColor(Color.parseColor("#E8E8E8"));
        mLinePaint.setStrokeWidth(gridLineWidth / 2f);
        for (int i = 0; i < vcount + 1; i++) {
            canvas.drawLine(i * mSGridWidth, 0, i
                    * mSGridWidth, viewHeight, mLinePaint);

        }
        for (int i = 0; i < hcount + 1; i++) {
            canvas.drawLine(0, i * mSGridWidth, viewWidth, i
                    * mSGridWidth, mLinePaint);

        }

        vcount = (int) (viewWidth / mGridWidth);

        hcount = (int) (viewHeight / mGridWidth);
        mLinePaint.setColor(Color.parseColor("#e0e0e0"));
        mLinePaint.setStrokeWidth(gridLineWidth);

        for (int i = 0; i < vcount + 1; i++) {
            canvas.drawLine(i * mGridWidth, 0, i
                    * mGridWidth, viewHeight, mLinePaint);

        }

        for (int i = 0; i < hcount + 1; i++) {
            canvas.drawLine(0, i * mGridWidth, viewWidth, i
                    * mGridWidth, mLinePaint);

        }
    }

    public void setDrawIndex(int index) {
        // Converts a sample position to a block number. The 10 matches drawOneEcgCount, so index
        // 35 resumes at block 3, sample 30.
        recordDrawIndex = index / 10;
    }

    public void drawOfflineEcg(List<Integer> ecgData) {
        if (ecgData != null && ecgData.size() > 0) {
            ecgDatas.clear();
            ecgDatas.addAll(ecgData);
            totalEcgSize = ecgDatas.size();
            // Clears any pending tick first, so loading new data never starts a second drawing
            // chain.
            handler.removeMessages(HANDLER_MSG);
            handler.sendEmptyMessage(HANDLER_MSG);
        }
    }

    public void pauseDraw() {
        if (handler != null && handler.hasMessages(HANDLER_MSG)) {
            handler.removeMessages(HANDLER_MSG);
        }
    }

    public void startDraw() {
        if (handler != null) {
            handler.sendEmptyMessage(HANDLER_MSG);
        }
    }
}
