/*
 * Draws one or two integer series as smoothed line curves over a grid, with value labels in side
 * columns and time labels along the bottom. A caller picks a mode through one of the data setters.
 * Each setter stores the series in chartList, sets chartType and the scale limits, and requests a
 * redraw. onMeasure fixes the size, then initValues derives the plot geometry that every draw step
 * reads. onDraw draws bottom labels, horizontal lines, then each series' labels and curve, and
 * finally vertical lines; drawYTxt must run before drawPath because it returns the scale top that
 * drawPath divides by.
 */
package com.alberia.hs.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Shader
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import com.alberia.hs.R
import com.alberia.hs.utils.RunUtil
import com.alberia.hs.view.LinearChart.ChartType.Companion.ChartTypeCommon
import com.alberia.hs.view.LinearChart.ChartType.Companion.ChartTypeComparison
import com.alberia.hs.view.LinearChart.ChartType.Companion.ChartTypeHeart
import com.alberia.hs.view.LinearChart.ChartType.Companion.ChartTypeMonitor

class LinearChart : View {
    private lateinit var mPathPaint: Paint
    private lateinit var mPathShadowPaint: Paint
    private lateinit var mPathTxtPaint: Paint
    private lateinit var mXPaint: Paint
    private lateinit var mXBottomPaint: Paint
    private lateinit var mInnerXPaint: Paint
    private lateinit var mInnerXBottomPaint: Paint
    private lateinit var mInnerYPaint: Paint

    /**
     * Width of one Y label column, measured from a sample label in initXPaint; it is reserved on
     * the left and, when showRightTxt is set, again on the right.
     */
    private var yTxtWith = 0f
    private var leftTxtHeight = 0f
    private var bottomTxtHeight = 0f
    /**
     * X where the plot starts: left padding plus one label column plus txtMargin, set in
     * initValues.
     */
    private var lineMarginLeft = 0f

    private var mWidth = 0
    private var mHeight = 0
    /**
     * These 20f paddings hold only until initValues replaces all four with the ecg_grid_size
     * dimension.
     */
    private var mPaddingTop = 20.0f
    private var mPaddingBottom = 20.0f
    private var mPaddingLeft = 20.0f
    private var mPaddingRight = 20.0f
    /**
     * Size used for any dimension measured AT_MOST.
     */
    private val DEF_WIDTH = 650f
    private val DEF_HIGHT = 500f
    private var mInnerXStrokeWidth = 1.0f
    private var mInnerYStrokeWidth = 3.0f
    private var mInnerXStrokeBottomWidth = 2.0f
    private var mPathStrokeWidth = 4.0f

    /**
     * Number of rows the value scale is split into; the grid draws one more line than this, and
     * addDataMonitor raises it to 4.
     */
    private var horizontalLineSize = 3
    private var showHorizontalLine = true
    private var isDashXLine = false
    private var isDashYLine = true
    private var txtMargin = 10

    /**
     * Series keyed by axis side: drawYTxt labels key 1 in the left column and key 2 in the right
     * one, matching typeLeftY and typeRightY.
     */
    private var chartList = HashMap<Int, ArrayList<Int>>()
    /**
     * Span of the x axis used for the bottom labels; drawPath draws nothing while it is below 1.
     */
    var time: Long = 0
    /**
     * totalWidth, viewHeight, xItemHeight and yHeight come from initValues: plot width, plot
     * height, one row's height and the y of the bottom grid line.
     */
    private var totalWidth = 0f
    private var viewHeight = 0f
    private var xItemHeight = 0f
    private var yHeight = 0f
    private var progress = 0f
    private var animation = LineAnimation()
    private var showRightTxt = true
    private var chartType = ChartTypeCommon
    /**
     * -2 draws no vertical line, -1 draws all of them, and 0 or more draws only the line at that
     * index.
     */
    private var drawInnerYLineIndex = -2
    /**
     * Fixed top of the value scale; 0 makes the scale follow the series maximum.
     */
    private var maxLeftValue = 0
    private var maxTime = 0L
    private val timeList = ArrayList<String>()
    var changeTime = false
    var gradient = false
    /**
     * Labels above the curve, stored as text, x and y strings; they are rebuilt on each drawPath
     * call and parsed back to floats when drawn.
     */
    private var pathPointList = ArrayList<Array<String>>()

    companion object {
        const val typeLeftY = 1
        const val typeRightY = 2
    }

    interface ChartType {
        companion object {
            const val ChartTypeCommon = 1
            const val ChartTypeHeart = 2
            const val ChartTypeComparison = 3
            const val ChartTypeMonitor = 4
        }
    }

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    /**
     * The text paints are set up before the first onMeasure because initXPaint and
     * initXBottomPaint fill in yTxtWith and the label heights that initValues subtracts.
     */
    private fun initView(context: Context, attrs: AttributeSet?) {
        initInnerXPaint()
        initInnerYPaint()
        initInnerXBottomPaint()
        initXPaint()
        initPathTxtPaint()
        initPathPaint()
        initPathShadowPaint()
        initXBottomPaint()
    }

    /**
     * A dimension measured AT_MOST gets the default, any other mode gets the given size; e.g.
     * AT_MOST width with EXACTLY 300 height yields 650 by 300.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthSpec = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSpec = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        if (widthSpec == View.MeasureSpec.AT_MOST && heightSpec == View.MeasureSpec.AT_MOST) {
            setMeasuredDimension(DEF_WIDTH.toInt(), DEF_HIGHT.toInt())
        } else if (widthSpec == View.MeasureSpec.AT_MOST) {
            setMeasuredDimension(DEF_WIDTH.toInt(), heightSize)
        } else if (heightSpec == View.MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, DEF_HIGHT.toInt())
        } else {
            setMeasuredDimension(widthSize, heightSize)
        }
        mWidth = measuredWidth
        mHeight = measuredHeight

        // The geometry depends on the measured size, so it is rebuilt on every measure.
        initValues()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            // With two series, the right label column is switched on.
            if (chartList.size > 1) {
                showRightTxt = true
            }
            if (chartType != ChartTypeMonitor) {
                drawBottomTxt(it)
            }

            drawInnerXPaint(it)
            for ((type, data) in chartList) {
                // drawYTxt draws this series' labels and returns the scale top; 0 means fewer than
                // two points, so the curve is skipped.
                val resultTime = drawYTxt(it, type, data)
                if (resultTime > 0) {
                    drawPath(it, type, data, resultTime)
                }
            }
            // The vertical lines are drawn last, so they sit over the curves.
            drawInnerYPaint(it)
        }
    }

    fun getColor(context: Context, @ColorRes colorId: Int): Int {
        return ContextCompat.getColor(context, colorId)
    }

    private fun initInnerXPaint() {
        mInnerXPaint = Paint()
        mInnerXPaint.apply {
            color = getColor(context, R.color.default_text_color_gray)
            strokeWidth = mInnerXStrokeWidth
            style = Paint.Style.STROKE
            flags = Paint.ANTI_ALIAS_FLAG
            // Inside apply this call resolves to the View's setLayerType, since Paint has none, so
            // the whole view is moved to a software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // The dash pattern is 5 on, 5 off with phase 1; isDashXLine starts false, so the row lines
        // are solid.
        if (isDashXLine) {
            val dashPathEffect = DashPathEffect(floatArrayOf(5f, 5f, 5f, 5f), 1f)
            mInnerXPaint.pathEffect = dashPathEffect
        }
    }

    /**
     * The heart and monitor setters call this again after clearing isDashYLine; rebuilding the
     * paint also resets its color to gray and its width to mInnerYStrokeWidth.
     */
    private fun initInnerYPaint() {
        mInnerYPaint = Paint()
        mInnerYPaint.apply {
            color = getColor(context, R.color.default_text_color_gray)
            strokeWidth = mInnerYStrokeWidth
            style = Paint.Style.STROKE
            flags = Paint.ANTI_ALIAS_FLAG
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        if (isDashYLine) {
            val dashPathEffect = DashPathEffect(floatArrayOf(5f, 5f, 5f, 5f), 1f)
            mInnerYPaint.pathEffect = dashPathEffect
        }

    }

    private fun initInnerXBottomPaint() {
        mInnerXBottomPaint = Paint()
        mInnerXBottomPaint.apply {
            color = getColor(context, R.color.default_text_color_gray)
            strokeWidth = mInnerXStrokeBottomWidth
            style = Paint.Style.STROKE
            flags = Paint.ANTI_ALIAS_FLAG
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    private fun initXPaint() {
        mXPaint = Paint()
        mXPaint.apply {
            color = getColor(context, R.color.default_text_color_gray)
            textSize = resources.getDimension(R.dimen.default_f4_size)
            isAntiAlias
            flags = Paint.ANTI_ALIAS_FLAG
            // The width of this sample text becomes the label column width that initValues
            // reserves.
            yTxtWith = Math.abs(mXPaint.measureText("30'00''"))
            // Label height as reported by RunUtil.getFontHeight1; half of it is used to centre
            // labels on their grid line.
            leftTxtHeight = Math.abs(RunUtil.getFontHeight1(mXPaint))
        }
    }


    private fun initPathTxtPaint() {
        mPathTxtPaint = Paint()
        mPathTxtPaint.apply {
            color = getColor(context, R.color.default_text_color_gray)
            textSize = resources.getDimension(R.dimen.default_f4_size)
            isAntiAlias
            flags = Paint.ANTI_ALIAS_FLAG
        }

    }

    private fun initPathPaint() {
        mPathPaint = Paint()
        mPathPaint.apply {
            color = getColor(context, R.color.default_text_color_gray)
            textSize = resources.getDimension(R.dimen.default_f4_size)
            style = Paint.Style.STROKE
            strokeWidth = mPathStrokeWidth
            isAntiAlias
            flags = Paint.ANTI_ALIAS_FLAG
        }
    }

    private fun initPathShadowPaint() {
        mPathShadowPaint = Paint()
        mPathShadowPaint.apply {
            color = getColor(context, R.color.default_text_color_gray)
            textSize = resources.getDimension(R.dimen.default_f4_size)
            style = Paint.Style.FILL
            strokeWidth = mPathStrokeWidth
            isAntiAlias
            flags = Paint.ANTI_ALIAS_FLAG
            // 180 of 255 leaves the fill partly see-through.
            alpha = 180
        }
    }

    private fun initXBottomPaint() {
        mXBottomPaint = Paint()
        mXBottomPaint.apply {
            color = getColor(context, R.color.default_text_color_gray)
            textSize = resources.getDimension(R.dimen.default_f4_size)
            isAntiAlias
            // Measured after textSize is set, so the height matches the bottom label font.
            bottomTxtHeight = Math.abs(RunUtil.getFontHeight1(mXBottomPaint))
            flags = Paint.ANTI_ALIAS_FLAG

        }
    }

    /**
     * Worked example with 500 height, 20 padding, bottomTxtHeight 30, leftTxtHeight 30 and
     * txtMargin 10: viewHeight = 500-20-20-30-10-15 = 405, xItemHeight = 135 with three rows,
     * yHeight = 425.
     */
    private fun initValues() {
        mPaddingTop = resources.getDimension(R.dimen.ecg_grid_size)
        mPaddingBottom = resources.getDimension(R.dimen.ecg_grid_size)
        mPaddingLeft = resources.getDimension(R.dimen.ecg_grid_size)
        mPaddingRight = resources.getDimension(R.dimen.ecg_grid_size)
        viewHeight = mHeight - mPaddingBottom - mPaddingTop - bottomTxtHeight - txtMargin - leftTxtHeight / 2
        xItemHeight = viewHeight / horizontalLineSize
        yHeight = viewHeight + mPaddingTop
        // With 650 width and yTxtWith 80: 650-20-20-80-10 = 520, then 430 once the right column is
        // reserved; lineMarginLeft = 20+80+10 = 110.
        totalWidth = mWidth - mPaddingLeft - mPaddingRight - yTxtWith - txtMargin
        if (showRightTxt)
            totalWidth = totalWidth - yTxtWith - txtMargin
        lineMarginLeft = mPaddingLeft + yTxtWith + txtMargin

    }

    private fun drawInnerXPaint(canvas: Canvas) {
        if (!showHorizontalLine) {
            return
        }

        // With the right column reserved, drawWidth equals lineMarginLeft + totalWidth, so the
        // lines end where the curve does.
        var drawWidth = mWidth - mPaddingRight - txtMargin
        if (showRightTxt) {
            drawWidth -= yTxtWith
        }
        // Heart and monitor modes get only the thicker bottom line.
        if (chartType == ChartTypeHeart || chartType == ChartTypeMonitor) {
            canvas.drawLine(lineMarginLeft, yHeight, drawWidth, yHeight, mInnerXBottomPaint)
        } else {
            // The inclusive range draws horizontalLineSize + 1 lines; with 3 rows these sit at the
            // top, one third, two thirds and the bottom.
            for (index in 0..horizontalLineSize) {
                val yItemHeight = xItemHeight * index
                canvas.drawLine(lineMarginLeft, mPaddingTop + yItemHeight, drawWidth, mPaddingTop + yItemHeight, mInnerXPaint)
            }
        }
    }

    /**
     * Calling again with the same index clears the selection back to -2, so repeated calls toggle
     * the line.
     */
    fun drawInnerYLineIndex(index: Int) {
        if (index == drawInnerYLineIndex)
            drawInnerYLineIndex = -2
        else
            drawInnerYLineIndex = index
        // The red color stays on the paint until initInnerYPaint rebuilds it.
        mInnerYPaint.color = getColor(context, R.color.default_text_color_red)
        postInvalidate()
    }

    private fun drawInnerYPaint(canvas: Canvas) {
        val xSize: Int
        // Heart and monitor modes force all four lines on at width 1 on every draw, so a selection
        // from drawInnerYLineIndex has no effect there.
        if (chartType == ChartTypeHeart || chartType == ChartTypeMonitor) {
            xSize = 4
            drawInnerYLineIndex = -1
            mInnerYPaint.strokeWidth = 1f
        } else {
            xSize = 10
        }

        // e.g. totalWidth 900 and ten lines give spacing 100, with the first line at
        // lineMarginLeft and the last at its right end.
        val xItem = totalWidth / (xSize - 1)
        for (index in 0 until xSize) {
            val drawWidth = xItem * index
            if (drawInnerYLineIndex >= 0) {
                if (index == drawInnerYLineIndex)
                    canvas.drawLine(lineMarginLeft + drawWidth, mPaddingTop, lineMarginLeft + drawWidth, yHeight, mInnerYPaint)

            } else if (drawInnerYLineIndex == -1) {
                canvas.drawLine(lineMarginLeft + drawWidth, mPaddingTop, lineMarginLeft + drawWidth, yHeight, mInnerYPaint)
            }

        }
    }

    /**
     * Common mode: clearing maxLeftValue lets the scale follow the data, and time is shared by
     * every series, so the last call sets it.
     */
    fun addData(type: Int, time: Long, list: ArrayList<Int>) {
        chartType = ChartTypeCommon
        maxLeftValue = 0
        this.time = time
        // Only this key is replaced, so a call with type 1 and another with type 2 overlay two
        // series.
        chartList[type] = RunUtil.filtrationMinus(list)
        postInvalidate()
    }

    private fun startAnimation() {
        // The animation only stores its progress and redraws on each frame, for 3000 ms.
        animation.duration = 3000
        startAnimation(animation)
    }

    /**
     * Heart mode replaces every series with this one under key 1; with three rows the 220 cap
     * gives rows of ceil(220/3) = 74 and a scale top of 222.
     */
    fun addData(data: ArrayList<Int>) {
        chartType = ChartTypeHeart
        isDashYLine = false
        initInnerYPaint()
        maxTime = 120
        maxLeftValue = 220
        time = maxTime
        chartList.clear()
        chartList[1] = RunUtil.filtrationMinus(data)
        postInvalidate()
    }

    fun addDataMonitor(data: ArrayList<Int>) {
        chartType = ChartTypeMonitor
        isDashYLine = false
        initInnerYPaint()
        horizontalLineSize = 4
        // initValues runs only on measure, so the row height is recomputed here after the row
        // count changes; with a 200 cap each row covers 50.
        xItemHeight = viewHeight / horizontalLineSize
        maxTime = 180
        maxLeftValue = 200
        time = maxTime
        chartList.clear()
        chartList[1] = RunUtil.filtrationMinus(data)
        postInvalidate()
    }

    private fun drawYTxt(canvas: Canvas, type: Int, list: ArrayList<Int>): Double {
        // Fewer than two points returns 0, which makes onDraw skip the curve.
        if (list.size < 2)
            return 0.0
        var data = list
        if (chartType != ChartTypeHeart && chartType != ChartTypeMonitor) {
            // drawPath applies the same RunUtil.disposeChartData transform, so the scale and the
            // plotted points come from the same values.
            data = RunUtil.disposeChartData(data)
        }

        val fontMargin = leftTxtHeight / 2
        var resultTime: Double = 0.0

        var leftValue = 0
        if (chartList.isNotEmpty()) {
            val maxValue = RunUtil.getMaxValue(data)
            val maxLeft = if (maxLeftValue > 0) maxLeftValue else maxValue
            // e.g. a maximum of 95 with three rows gives leftValue 32 and a scale top of 96, with
            // labels 96, 64 and 32 from the top.
            leftValue = Math.ceil(maxLeft.toDouble() / horizontalLineSize).toInt()
            resultTime = (horizontalLineSize * leftValue).toDouble()
        }
        // Heart mode draws no value labels.
        if (chartType != ChartTypeHeart && leftValue != 0) {
            // Index 0 is the top row; the bottom value 0 is never labelled.
            for (index in 0 until horizontalLineSize) {

                val leftTxt = (horizontalLineSize - index) * leftValue
                val yItem = xItemHeight * index
                if (type == 1) {
                    var txt = leftTxt.toString()
                    // With changeTime the left scale runs downward from 0, matching the flipped y
                    // in drawPath, so the top label is skipped and each row shows leftValue *
                    // index as a time.
                    if (changeTime) {
                        if (index == 0)
                            continue
                        txt = RunUtil.getSplitTime2(leftValue * index)
                    }
                    val txtWidth = Math.abs(mXPaint.measureText(txt))
                    // The label is centred in the left column and its baseline is lowered by half
                    // a font height, so it sits on its grid line.
                    canvas.drawText(txt, mPaddingLeft + (yTxtWith - txtWidth) / 2, yItem + mPaddingTop + fontMargin, mXPaint)
                } else if (type == 2) {
                    val txt = leftTxt.toString()
                    // Right-side labels start at the inner edge of the right column.
                    canvas.drawText(txt, mWidth - mPaddingRight - yTxtWith, yItem + mPaddingTop + fontMargin, mXPaint)
                }
            }
        }

        return resultTime
    }

    private var pathTopTxtIndex = 0;

    // Collects the value labels shown above the heart rate curve
    private fun loadPathTopTxt(px: Float, py: Float, value: Int, isEnd: Boolean) {
        // Heart mode only; labels are collected while drawPath walks the points.
        if (chartType == ChartTypeHeart) {
            // Thresholds fall at the plot start, its midpoint and its right end; pathTopTxtIndex
            // counts how many have been passed.
            val sml = totalWidth / 2
            val pathTopTxt = lineMarginLeft + sml * pathTopTxtIndex

            if (!isEnd) {
                // At most one label is added per point, at the threshold x shifted right by one
                // grid size and raised by the font size.
                if (px >= pathTopTxt) {
                    pathTopTxtIndex += 1
                    val path = arrayOf("$value", "${pathTopTxt + getDimension(R.dimen.ecg_grid_size)}", "${py - getDimension(R.dimen.default_f4_size)}")
                    pathPointList.add(path)
                }
                return
            } else {
                // The last point always gets a label, placed slightly left of it and above it.
                val path = arrayOf("$value", "${px - txtMargin}", "${py - getDimension(R.dimen.ecg_grid_size)}")
                pathPointList.add(path)
            }
        }
    }

    private fun drawPathTopTxt(canvas: Canvas) {
        for (txt in pathPointList) {
            canvas.drawText(txt[0], txt[1].toFloat(), txt[2].toFloat(), mPathTxtPaint)
        }
    }


    private fun getDimension(value: Int): Float {
        return context.resources.getDimension(value)
    }

    /**
     * Each call maps one series to screen points, builds a stroked curve and a closed fill below
     * it, then draws any labels collected for it.
     */
    private fun drawPath(canvas: Canvas, type: Int, list: ArrayList<Int>, resultTime: Double) {
        var data = list
        if (chartType != ChartTypeHeart && chartType != ChartTypeMonitor) {
            data = RunUtil.disposeChartData(data)
        }

        val pathMaxSize = data.size
        if (pathMaxSize < 2 || time < 1) return
        // Cleared per series, so each call draws only its own labels.
        pathPointList.clear()
        pathTopTxtIndex = 0
        val path = Path()
        val shadowPath = Path()
        // This equals viewHeight + mPaddingTop, the bottom grid line, which is the base of the
        // fill.
        val txtHeight = mHeight - mPaddingBottom - txtMargin - bottomTxtHeight - leftTxtHeight / 2
        // Pixels per value unit; e.g. 405 px over a top of 96 is about 4.22.
        val viewRealHeight = viewHeight / resultTime

        val dataFirst = data[0].toLong()
        var xItem = totalWidth / time
        // hourXItem * index * xItem reduces to index * totalWidth / (size - 1), so points span the
        // full width whatever time is; e.g. width 600, time 1200, 5 points gives x steps of 150.
        val hourXItem = time.toFloat() / (pathMaxSize - 1)

        if (chartType == ChartTypeHeart || chartType == ChartTypeMonitor) {
            // Heart and monitor modes space points at one thirtieth of the width, so 31 points
            // reach the right end.
            xItem = totalWidth / 30
            mPathPaint.strokeWidth = getDimension(R.dimen.ecg_line_size)
            if (pathPointList.size > 31) pathPointList = pathPointList.subList(0, 31) as ArrayList<Array<String>>
        }
        // A value of 0 maps to the bottom line and the scale top maps to mPaddingTop.
        var firstHeight = (viewHeight - dataFirst * viewRealHeight + mPaddingTop).toFloat()
        // With changeTime, series 1 is flipped so that larger values lie lower.
        if (changeTime && type == 1) {
            firstHeight = (dataFirst * viewRealHeight + mPaddingTop).toFloat()
        }

        path.moveTo(lineMarginLeft, firstHeight)
        // The fill outline starts at the base under the first point and rises to it.
        shadowPath.moveTo(lineMarginLeft, txtHeight)

        shadowPath.lineTo(lineMarginLeft, firstHeight)

        var endPoint: PointF? = null

        val points = ArrayList<PointF>()
        for (pathIndex in 0 until pathMaxSize) {
            var value = data[pathIndex]
            // Negative values are drawn as 0.
            value = if (value < 0) 0 else value
            var xWidth = lineMarginLeft + hourXItem * pathIndex * xItem

            if (chartType == ChartTypeHeart || chartType == ChartTypeMonitor) {
                xWidth = (lineMarginLeft + pathIndex * xItem)
            }
            var yHeight = (viewHeight - value * viewRealHeight + mPaddingTop).toFloat()
            if (changeTime && type == 1) {
                yHeight = (value * viewRealHeight + mPaddingTop).toFloat()
            }
            points.add(PointF(xWidth, yHeight))
            loadPathTopTxt(xWidth, yHeight, value, pathIndex == pathMaxSize - 1)
        }


        val pointSize = points.size - 1
        for (i_point in 0 until pointSize) {
            val startPoint = points[i_point]
            endPoint = points[i_point + 1]

            // Both control points share the midpoint x, so the curve is flat at every data point
            // and passes between points in an S-shape.
            val anchorX = (startPoint.x + endPoint.x) / 2
            // The stroke path starts a new subpath per segment, while shadowPath continues as one
            // outline so it can be closed and filled.
            path.moveTo(startPoint.x, startPoint.y)
            path.cubicTo(anchorX, startPoint.y, anchorX, endPoint.y, endPoint.x, endPoint.y)
            shadowPath.cubicTo(anchorX, startPoint.y, anchorX, endPoint.y, endPoint.x, endPoint.y)
        }

        endPoint?.let {
            // The fill outline drops from the last point to the base before closing.
            shadowPath.lineTo(it.x, txtHeight)
        }

        shadowPath.close()

        // In gradient mode one horizontal gradient up to the right padding is shared by the line
        // and the fill.
        if (gradient) {
            val shader = LinearGradient(0f, 0f, mWidth - mPaddingRight, 0f, intArrayOf(Color.parseColor("#ff20dbdf"), Color.parseColor("#ff38ce8a")), null, Shader.TileMode.CLAMP)

            mPathShadowPaint.shader = shader
            mPathPaint.shader = shader
        } else {
            // Otherwise the line color and a vertical fill gradient depend on the series key, with
            // stops at the top, 30% and the base.
            if (type == 1) {
                mPathPaint.color = getColor(context, R.color.main_theme_color)
                val shadowShader = LinearGradient(
                        lineMarginLeft, mPaddingTop,
                        lineMarginLeft, txtHeight,
                        intArrayOf(Color.parseColor("#ff38ce8a"), Color.parseColor("#3038ce8a"), Color.parseColor("#0038ce8a")),
                        floatArrayOf(0f, 0.3f, 1f),
                        Shader.TileMode.CLAMP)
                mPathShadowPaint.shader = shadowShader
            } else {
                mPathPaint.color = getColor(context, R.color.main_theme_color2)
                val shadowShader = LinearGradient(
                        lineMarginLeft, mPaddingTop,
                        lineMarginLeft, txtHeight,
                        intArrayOf(Color.parseColor("#ff20dbdf"), Color.parseColor("#3020dbdf"), Color.parseColor("#0020dbdf")),
                        floatArrayOf(0f, 0.3f, 1f),
                        Shader.TileMode.CLAMP)
                mPathShadowPaint.shader = shadowShader
            }


        }


        canvas.drawPath(path, mPathPaint)
        // Heart mode shows only the line, without the fill.
        if (chartType != ChartTypeHeart) {
            canvas.drawPath(shadowPath, mPathShadowPaint)
        }
        drawPathTopTxt(canvas)

    }


    /**
     * Bottom labels are centred under evenly spaced points across the plot, with the baseline at
     * the bottom padding.
     */
    private fun drawBottomTxt(canvas: Canvas) {
        val txtY = mHeight - mPaddingBottom
        val leftYTxt = mPaddingLeft + yTxtWith

        val xSize = when (chartType) {
            ChartTypeComparison -> {
                // Comparison mode shows up to ten labels taken from timeList and sets time to the
                // label count minus 1; an empty list gives -1, so nothing is drawn.
                time = Math.min(10, timeList.size) - 1L
                Math.min(10, timeList.size)
            }
            else -> {
                3
            }
        }

        // With a single label this divides by zero, but time is then 0 and the loop below is
        // skipped.
        val xItem = totalWidth / (xSize - 1)

        if (time > 0) {
            // The Long division happens before the conversion; e.g. time 1800 and three labels
            // give a step of 900.
            val xTime = (time / (xSize - 1)).toDouble()
            for (index in 0 until xSize) {
                val txt = when (chartType) {
                    ChartTypeHeart -> {
                        // Heart labels show whole minutes after the first; with time 120 the step
                        // is 60, giving 1 and 2.
                        if (index == 0) context.getString(R.string.more_label7) else
                            ((index * xTime) / 60).toInt().toString() + context.getString(R.string.more_label8)
                    }
                    ChartTypeComparison -> {
                        timeList[index]
                    }
                    else -> {
                        val splitTime = RunUtil.getSplitTime(0 + index * xTime)
                        // An empty formatted time falls back to a zero label.
                        if (splitTime.isEmpty()) "0'0''" else splitTime
                    }
                }

                if (chartType == ChartTypeHeart) {
                    // This text size stays on mXPaint, which also draws the value labels, for all
                    // later draws.
                    mXPaint.textSize = 20f
                }
                val xWidth = xItem * index
                val txtWidth = mXPaint.measureText(txt)
                canvas.drawText(txt, leftYTxt + xWidth - txtWidth / 2, txtY, mXPaint)
            }
        }

    }

    /**
     * Each frame stores the interpolated fraction in progress and requests a redraw.
     */
    inner class LineAnimation : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            progress = interpolatedTime
            postInvalidate()
        }
    }

}
