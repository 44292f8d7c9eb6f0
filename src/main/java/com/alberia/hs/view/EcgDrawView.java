/*
 * Paints a two-level grid on a SurfaceView and runs a Handler-driven tick loop over a buffer of
 * integer samples. drawEcg replaces the buffer and starts the loop. Each tick schedules the next
 * one after drawOneTime ms, locks a strip starting at mStartX, repaints the grid there, reads the
 * next chunk of drawOneEcgCount samples and advances recordDrawIndex by one chunk. pauseDraw drops
 * the pending tick, startDraw resumes from the current chunk, and setEcgType sets the horizontal
 * step per sample and the tick period.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alberia.hs.R;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class EcgDrawView extends SurfaceView implements SurfaceHolder.Callback{
    private final String TAG = "EcgDrawView";
    private SurfaceHolder surfaceHolder;
    private Canvas mCanvas;
    private float mSGridWidth;
    private float mGridWidth;
    private int viewWidth;
    private int viewHeight;
    private Paint mLinePaint;
    private float gridLineWidth;
    private float blankLineWidth;
    private float ecgXOffset;
    private Rect rect;
    private List<Integer> ecgDatas;
    private int recordDrawIndex;
    private float mStartX;
    private float startY0;
    private Paint mWavePaint;
    private int gaink;
    private int totalEcgSize;


    private final int HANDLER_MSG = 101;
    /**
     * Default pacing is 10 samples per tick every 40 ms, which is 250 samples per second.
     */
    private int drawOneTime = 40;
    private int drawOneEcgCount = 10;



    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(getContext() == null) return;
            if(msg.what == HANDLER_MSG) {
                // The next tick is queued before any drawing, so the loop keeps running even when
                // the surface cannot be locked or the buffer is used up.
                handler.sendEmptyMessageDelayed(HANDLER_MSG, drawOneTime);
                float lastStartX = mStartX;
                // Chunk index to sample index: chunk 3 starts at sample 30. Past the end of the
                // buffer nothing is drawn, but the index still grows each tick.
                int startX = recordDrawIndex * drawOneEcgCount;
                if(startX < totalEcgSize) {
                    // Strip width is one chunk plus a blank margin; for example, an offset of 1.5
                    // px, 10 samples and a 4 px margin give 19 px.
                    rect.set((int)mStartX,0,(int)(mStartX + drawOneEcgCount * ecgXOffset + blankLineWidth),viewHeight);
                    // lockCanvas returns null when the surface is not available; the tick then
                    // ends, but the next one is already queued.
                    mCanvas = surfaceHolder.lockCanvas(rect);
                    if(mCanvas== null) return;
                    //清空画布重新画背景
                    initBackground(mCanvas);
                    Integer ecgData = null;

                    for (int i = startX, length = drawOneEcgCount + startX; i < length; i++) {
                        // Guards the last chunk, which may hold fewer than drawOneEcgCount
                        // samples.
                        if(i < ecgDatas.size()) {
                            ecgData = ecgDatas.get(i);
                        }
                    }
                    surfaceHolder.unlockCanvasAndPost(mCanvas);
                }
                mStartX = lastStartX;
                recordDrawIndex++;
                if(mStartX >= viewWidth){
                    mStartX = 0;
                }
            }
        }
    };

    public EcgDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.i(TAG, "EcgDrawView");
         mSGridWidth = getResources().getDimension(R.dimen.ecg_grid_size);
        // Each large cell spans five small cells.
        mGridWidth = 5 * mSGridWidth;
        mLinePaint = new Paint();
        blankLineWidth = getResources().getDimension(R.dimen.ecg_empty_size);
        ecgDatas = new ArrayList<>();
        recordDrawIndex = 0;
        totalEcgSize = 0;
        surfaceHolder = getHolder();
        //注册一个回调函数
        surfaceHolder.addCallback(this);
        rect = new Rect();
        mWavePaint = new Paint();
        mWavePaint.setColor(Color.parseColor("#ee3b3b"));
        mWavePaint.setAntiAlias(true);
        mWavePaint.setStrokeWidth(getResources().getDimension(R.dimen.ecg_line_size));
        gridLineWidth = getResources().getDimension(R.dimen.default_underline_height);
        //最小两个像素
        if(gridLineWidth < 2) gridLineWidth = 2;
    }

    /**
     * 设置心电的类型
     * @param inter
     * @param gain
     */
    public void setEcgType(int inter,int gain){
        // For example, a 50 px large grid and inter 250 give 1 px per sample; gain is stored in
        // gaink.
        float dW = mGridWidth * 5 / inter;
        this.ecgXOffset = dW;
        this.gaink = gain;
    }

    public void setEcgType(boolean isHighSpeed) {
        if(isHighSpeed) {
            float dW = (mSGridWidth / 10) * 1.7f;
            this.ecgXOffset = dW;
            // The division is integer, so a rate of 300 gives 1000 / 300 = 3 and then 3 * 10 = 30
            // ms per tick.
            this.drawOneTime = 1000 / BleConstants.oneSecondFrame * 10;
        } else {
            // One chunk of drawOneEcgCount samples spans exactly one small cell.
            this.ecgXOffset = mSGridWidth / drawOneEcgCount;
            this.drawOneTime = 40;
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        LogUtil.i(TAG, "surfaceCreated");
        Canvas canvas = holder.lockCanvas();
        initBackground(canvas);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        LogUtil.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "surfaceDestroyed");
        // Only the x position is reset here; pending ticks keep running until pauseDraw removes
        // them.
        mStartX = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The division is integer: a height of 301 gives 150.
        startY0 = viewHeight / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void initBackground(Canvas canvas){
        canvas.drawColor(Color.WHITE);
        //画背景网格线
        int wGridCount = (int) (viewWidth / mSGridWidth);
        int hGridCount = (int) (viewHeight / mSGridWidth);
        mLinePaint.setColor(Color.parseColor("#E8E8E8"));
        mLinePaint.setStrokeWidth(gridLineWidth /2);
        for(int i = 0; i < wGridCount + 1; i++) {
            canvas.drawLine(i * mSGridWidth, 0, i * mSGridWidth, viewHeight, mLinePaint);
        }

        for(int i = 0; i < hGridCount + 1; i++) {
            canvas.drawLine(0, i * mSGridWidth, viewWidth, i * mSGridWidth, mLinePaint);
        }

        wGridCount = (int) (viewWidth / mGridWidth);
        hGridCount = (int) (viewHeight / mGridWidth);
        mLinePaint.setColor(Color.parseColor("#e0e0e0"));
        mLinePaint.setStrokeWidth(gridLineWidth);
        for(int i = 0; i < wGridCount + 1; i++) {
            canvas.drawLine(i * mGridWidth, 0, i * mGridWidth, viewHeight, mLinePaint);
        }

        for(int i = 0; i < hGridCount + 1; i++) {
            canvas.drawLine(0, i * mGridWidth, viewWidth, i * mGridWidth, mLinePaint);
        }

    }

    public void pauseDraw() {
        if(handler != null && handler.hasMessages(HANDLER_MSG)) {
            handler.removeMessages(HANDLER_MSG);
        }
    }

    public void startDraw() {
        // No pending tick is removed first, so calling this while the loop is running starts a
        // second chain; pausing first keeps just one.
        if(handler != null) handler.sendEmptyMessage(HANDLER_MSG);
    }

    public void setDrawIndex(int drawIndex) {
        // The division is integer: sample 57 maps to chunk 5, so drawing resumes at sample 50.
        this.recordDrawIndex = drawIndex / drawOneEcgCount;
    }

    public void drawEcg(List<Integer> mMultiEcgDatas) {
        // A null or empty list is ignored. Otherwise the buffer is replaced and a tick is sent,
        // which replaces any pending tick so that only one chain runs.
        if(mMultiEcgDatas != null && mMultiEcgDatas.size()>0) {
            ecgDatas.clear();
            ecgDatas.addAll(mMultiEcgDatas);
            // The cached size bounds each tick. recordDrawIndex is not reset, so a new buffer
            // plays on from the current chunk.
            totalEcgSize = ecgDatas.size();
            handler.removeMessages(HANDLER_MSG);
            handler.sendEmptyMessage(HANDLER_MSG);
        }
    }
}
