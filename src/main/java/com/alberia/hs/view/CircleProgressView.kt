/*
 * Draws a filled disc with a progress arc that starts at the top and grows clockwise; the sweep
 * angle is progressCurrent*360/maxProgress. Touch drives the view: a press while idle animates the
 * arc to 100 through MyAnimation, and a release before completion resets it through recover. When
 * the animation completes and a listener is set, onFinish fires and the view resets. The flags
 * isDrawFinish and isOnDraw decide which touches start or cancel a fill.
 */
package com.alberia.hs.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

import com.alberia.hs.R

/**
 * Description 自定义进度同心圆
 * 1、进度绘制图
 * 2、事件触发动画
 * 3、动态控制进度
 */
class CircleProgressView  : View,View.OnTouchListener{

    interface OnFinishListener{
        fun onFinish()
    }
    private val rectF:RectF =  RectF()
    // 圆弧扫过的角度
    private var mSweepAnglePer = 0f
    //圆弧的宽度
    private var ProgressStrokeWidth:Float = 30F
    //最大进度
    private var maxProgress = 100
    //当前进度
    private var progressCurrent = 0f
    //圆弧画笔
    private lateinit var mProgressPaint:Paint
    //中心圆背景画笔
    private  lateinit var mBackgroundPaint: Paint
    //圆弧进度条颜色
    private  var circleProgressColor:Int = 0
    //中心圆背景颜色
    private  var circleBackgroundColor:Int = 0
    //动画执行时间
    private var animationDuration = 1000
    /**
     * Set in init, which every constructor calls before the view can be drawn or touched.
     */
    private lateinit var myAnimation:MyAnimation //动画执行类
    private  var isDrawFinish = true//是否绘制结束
    private  var isOnDraw = false//是否正在绘制
    private var onFinish:OnFinishListener ?= null//绘制结束回调监听


    /**
     * The raw indices 0–5 are positions within R.styleable.CircleProgressView, so reordering that
     * declaration changes which value each read gets.
     */
    private fun initTypedArray(context:Context,attrs:AttributeSet?){
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView)
            animationDuration = typedArray.getInteger(0,1000)
            circleBackgroundColor  = typedArray.getColor(1,0)
            maxProgress = typedArray.getInteger(2,100)
            progressCurrent = typedArray.getInteger(4,0).toFloat()
            circleProgressColor  = typedArray.getColor(3,0)
            ProgressStrokeWidth  = typedArray.getDimension(5,30F)
            typedArray.recycle()
        }
    }
    private fun init(){
        myAnimation = MyAnimation()
        myAnimation.duration = animationDuration.toLong()
        mBackgroundPaint = Paint()
        mBackgroundPaint.color = Color.GRAY
        // 0 means unset here, so an attribute color of exactly 0 (fully transparent) falls back to
        // gray; the same rule gives the arc red.
        if (circleBackgroundColor != 0){
            mBackgroundPaint.color = circleBackgroundColor
        }
        mBackgroundPaint.style = Paint.Style.FILL

        mBackgroundPaint.strokeCap = Paint.Cap.ROUND
        mBackgroundPaint.isAntiAlias = true


        mProgressPaint = Paint()
        mProgressPaint.color = Color.RED
        if (circleProgressColor != 0){
            mProgressPaint.color = circleProgressColor
        }
        mProgressPaint.style = Paint.Style.STROKE

        mProgressPaint.strokeCap = Paint.Cap.ROUND
        mProgressPaint.isAntiAlias = true
        mProgressPaint.strokeWidth = ProgressStrokeWidth

        // Example: progress 25 of max 100 gives 90°. The division is in floats, so a maxProgress
        // of 0 gives a non-finite angle rather than an exception.
        mSweepAnglePer = progressCurrent * 360 / maxProgress
        // The view listens to its own touches, so onTouch below drives the animation.
        setOnTouchListener(this)

    }
    constructor(context:Context):super(context){
        init()
    }
    constructor(context:Context,attrs:AttributeSet?):super(context,attrs){
        initTypedArray(context,attrs)
        init()
    }
    constructor(context: Context,attrs: AttributeSet?,defStyleAttr:Int):super(context,attrs,defStyleAttr){
        initTypedArray(context,attrs)
        init()
    }
    /**
     * 设置进度条,带动画效果
     */
    fun updateProgressAnimation(progress:Float){
        // Only the target is stored here; MyAnimation recomputes the sweep each frame from 0 up to
        // it.
        progressCurrent = progress
        //开启动画
        startAnimation(myAnimation)
        // Marking the view busy stops onTouch from restarting the fill on another press until
        // recover runs.
        isDrawFinish = false
        isOnDraw = true
    }

    /**
     * 回复原始状态
     */
    fun recover(){
        // updateProgress marks the view busy, so the flags must be reset after that call; swapping
        // the order would leave the view stuck as busy.
        updateProgress(0f)
        cancelAnimation()
        isOnDraw = false
        isDrawFinish = true
    }

    private fun cancelAnimation(){
        myAnimation.cancel()
    }

    /**
     * 无动画，手动设置进度
     */
    fun updateProgress(progress:Float){
        progressCurrent = progress
        mSweepAnglePer = progressCurrent * 360 / maxProgress
        // postInvalidate schedules a redraw and may be called off the UI thread.
        postInvalidate()
        isDrawFinish = false
        isOnDraw = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // cy also uses width, which is valid because onMeasure forces a square.
        val cx =  (width /2)
        val cy =  (width /2)
        // Example: width 200 and stroke 30 give a disc radius of 70, equal to the arc's radius
        // inside rectF (30..170), so the disc edge lies under the centre of the stroke.
        val radius = width / 2 - ProgressStrokeWidth
        canvas.drawCircle(cx.toFloat(),cy.toFloat(),radius,mBackgroundPaint)
        // 270° is the top of the circle, and a positive sweep runs clockwise.
        canvas.drawArc(rectF,270f, mSweepAnglePer,false,mProgressPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val height = getDefaultSize(suggestedMinimumHeight,heightMeasureSpec)
        val width = getDefaultSize(suggestedMinimumWidth,widthMeasureSpec)
        val minVal = Math.min(width,height)
        setMeasuredDimension(minVal,minVal)
        // rectF is set only here, so the arc depends on a measure pass having run before onDraw.
        rectF.set(ProgressStrokeWidth,ProgressStrokeWidth + 0,(minVal - ProgressStrokeWidth),(minVal-ProgressStrokeWidth))

    }
    private inner class MyAnimation :Animation(){
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            //系数0~1,随着时间的推移值越来越大
            if (interpolatedTime < 1) {
                // Example: at interpolatedTime 0.5 with a target of 100 out of 100, the sweep is
                // 180°.
                mSweepAnglePer = interpolatedTime * progressCurrent * 360 / maxProgress
            } else{
                mSweepAnglePer = progressCurrent * 360 / maxProgress
                // Without a listener the full arc stays and the view remains busy until ACTION_UP
                // calls recover.
                if (onFinish != null){
                    onFinish!!.onFinish()
                 recover()
                }
            }

            postInvalidate()
        }

    }


    fun isDrawFinish()  = isDrawFinish

    /**
     * These setters let callers change the flags that onTouch reads to decide whether to start or
     * reset a fill.
     */
    fun setDrawFinish(isDrawFinish: Boolean) {
        this.isDrawFinish = isDrawFinish
    }

    fun isOnDraw() = isOnDraw

    fun setOnDraw(isOnDraw: Boolean) {
        this.isOnDraw = isOnDraw
    }

    fun getOnFinish() = onFinish

    /**
     * Accepts null to clear the listener; setOnFinishListener sets the same field but requires a
     * value.
     */
    fun setOnFinish(onFinish: OnFinishListener?) {
        this.onFinish = onFinish
    }
    fun setOnFinishListener(onFinish:OnFinishListener){
        this.onFinish = onFinish
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when(event?.action){
            MotionEvent.ACTION_DOWN->{
                // A fill starts only when the view is idle: not drawing, and the last fill
                // finished or was reset.
                if (!isOnDraw && isDrawFinish){
                    updateProgressAnimation(100f)
                }
            }
            MotionEvent.ACTION_UP->{
                // After a completed fill with a listener, recover has already set isDrawFinish, so
                // releasing the touch does nothing.
                if (!isDrawFinish){
                    recover()
                }
            }
        }
        // Consuming every event keeps the gesture, so ACTION_UP still arrives after ACTION_DOWN.
        return true
    }


}
