/*
 * Plots one point per level as a labelled dot on a vertical value scale with gridlines, in the
 * colours of the current theme. setLevels must run first: it builds the data points from
 * LevelStats, picking end-of-level score or average Elo by the timer setting, marks the highest
 * value and sets sizes and value margins. onDraw then takes min and max from the points, fixes the
 * chart bounds, drops points while they crowd, and draws the axis labels and then the dots.
 * toScreenX and toScreenY map index and value into pixels, and both read the margin fields shared
 * with setLevels.
 */
package com.selnevik.quiz.UI.ChartViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import app.category.LevelStats
import app.core.AppSettings
import app.core.AppUtils

class ChartViewAllLevels(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    var ctx: Context = ctx

    /**
     * Replaced in setLevels and cut down during drawing by reduceDataPoints, so removed points
     * stay gone until setLevels runs again.
     */
    private var datapoints: ArrayList<DataPoint> = ArrayList()

    /**
     * Value units, not pixels: toScreenY widens the value range by these two margins, which leaves
     * room above the highest and below the lowest point.
     */
    var VALUE_MARGINTop = 5f
    var VALUE_MARGINBottom = 0f

    var dpi2 = 0
    var dpi3 = 0
    var dpi5 = 0
    var dpi10 = 0
    var TEXT_SIZE_LABEL = 0f
    var TEXT_SIZE_RANGE_LABEL = 0f
    var screen_density = 0f


    private var labelColor = Color.WHITE
    private var dataColor = Color.WHITE

    private var pointRadius = 0f

    private var horizontalMargin = 0f
    private var chartLeft = 0f
    private var chartRight = 0f
    private var chartWidth = 0f
    private var topOffset = 0f


    class DataPoint(val level: LevelStats) {
        var value = 0f
        var selected = false
    }


    /**
     * scrWidth is kept in screen_density because onDraw passes it again to AppUtils.dpToPx for its
     * own sizes.
     */
    fun setLevels(
        levels: java.util.ArrayList<LevelStats>,
        scrWidth: Float
    ) {
        screen_density = scrWidth
        datapoints = ArrayList()
        for (l in levels) {
            val p: DataPoint = DataPoint(l)
            if (AppSettings.isShowTimer()) {
                p.value = l.endOfLevelScore.toFloat()

            } else {
                p.value = l.averageElo.toFloat()
                AppUtils.logDebug("vvv datapoints Elo: " + p.value)
            }

            datapoints.add(p)
        }


        AppUtils.logDebug("vvv datapoints : " + datapoints.size)


        markMaxPoint()

        dpi2 = AppUtils.dpToPx(scrWidth, 2)
        dpi3 = AppUtils.dpToPx(scrWidth, 3)
        dpi5 = AppUtils.dpToPx(scrWidth, 5)
        dpi10 = AppUtils.dpToPx(scrWidth, 10)
        TEXT_SIZE_LABEL = AppUtils.dpToPx(scrWidth, 16).toFloat()

        TEXT_SIZE_RANGE_LABEL = AppUtils.dpToPx(scrWidth, 12).toFloat()
        pointRadius = AppUtils.dpToPx(scrWidth, 5).toFloat()

        // Elo values get room on both sides, while scores only get room above, so a score of 0
        // sits on the bottom edge.
        if (AppSettings.isShowTimer()) {
            VALUE_MARGINTop = 10f
            VALUE_MARGINBottom = 0f

        } else {
            VALUE_MARGINTop = 30f
            VALUE_MARGINBottom = 30f
        }


        invalidate()
    }

    fun updateColors() {
        if (AppSettings.isLightTheme()) {
            labelColor = Color.BLACK
            dataColor = Color.BLACK

        } else {
            labelColor = Color.WHITE
            dataColor = Color.WHITE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawBackground(canvas)
        updateColors()

        val min = getMinValue()
        val max = getMaxValue()

        // Overwrites the radius set in setLevels, so 6 dp is the size that getSpacing and the dots
        // use.
        pointRadius = AppUtils.dpToPx(screen_density, 6).toFloat()
        horizontalMargin = AppUtils.dpToPx(screen_density, 50).toFloat()
        topOffset = AppUtils.dpToPx(screen_density, 30).toFloat()

        chartLeft = (paddingLeft).toFloat()
        chartRight = ((width) - paddingRight).toFloat()
        chartWidth = chartRight - chartLeft

        // Must follow the chartWidth and pointRadius updates, which getSpacing reads; min and max
        // were taken before it, so the scale still covers any dropped points.
        reduceDataPoints()
        drawAxisLabels(canvas, min, max)

        drawDataPoints(canvas, min, max)

    }

    private fun drawAxisLabels(canvas: Canvas, vmin: Float, vmax: Float) {
        // The label range is widened by the same margins as toScreenY and then passed to
        // roundToStep with the step, but each label's y is still mapped with the unwidened vmin
        // and vmax because toScreenY adds the margins itself.
        var min = (vmin - VALUE_MARGINBottom).toInt()
        var max = (vmax + VALUE_MARGINTop).toInt()
        val step = computeStepSize(min.toFloat(), max.toFloat())
        min = LineChartView.companion.roundToStep(min, step, false)
        max = LineChartView.companion.roundToStep(max, step, true)

        AppUtils.logDebug("vvv drawBackground min $min")
        AppUtils.logDebug("vvv drawBackground max $max")

        if (min < 0) {
            min = 0
        }
        val x = (paddingLeft).toFloat() + dpi3
        val p = getLabelRangePaint()
        var y = min
        while (y <= max) {
            val l = toScreenY(y.toFloat(), vmin, vmax).toInt()
            // Gridlines and labels whose text would fall within the top label height are skipped
            // so they are not clipped at the top edge.
            if (isGridLine(l)) {
                canvas.drawLine(0f, l.toFloat(), width.toFloat(), l.toFloat(), p)
            }
            if (isLabelVisible(l - dpi5))
                canvas.drawText(y.toString(), x, (l - dpi5).toFloat(), p)
            y += step
        }
    }

    private fun drawDataPoints(canvas: Canvas, min: Float, max: Float) {
        val height = this.getHeight().toFloat()
        val p = getPaint()
        val pl = getLabelPaint()
        for (i in datapoints.indices) {
            val l = datapoints[i]

            // Index i is scaled over 0 to size, so with 4 points and 400 px of usable width they
            // land at 0, 100, 200 and 300 px past the left margin, and the last one never reaches
            // the right edge.
            val currentIdxX = toScreenX(i.toFloat(), 0f, datapoints.size.toFloat())

            var currentIdxY = toScreenY(l.value, min, max)
            //be sure that the points is visible on screen even if value exceeds max/min limit
            if (currentIdxY > height) {
                // topOffset pushes every y down, so low values can land below the view; such a dot
                // is pulled back up by dpi2 times the radius.
                currentIdxY = height - (dpi2 * pointRadius)
            }
            canvas.drawCircle(currentIdxX, currentIdxY, pointRadius, p)
            canvas.drawText(
                l.level.level.toString(),
                currentIdxX,
                currentIdxY - dpi10,
                pl
            )

        }
    }

    private fun drawBackground(canvas: Canvas) {
        val p = Paint()
        p.color = Color.TRANSPARENT
        p.style = Paint.Style.FILL
        val rect = Rect(0, 0, width, height)
        canvas.drawRect(rect, p)
    }

    // Picks the smallest 1-2-5 step (times a power of ten) giving at most 10 steps over the range.
    private fun computeStepSize(min: Float, max: Float): Int {
        val range = max - min
        var step: Long
        var numberOfSteps: Int
        var idx = 0
        var order: Long = 1

        do {
            step = STEPS[idx] * order
            numberOfSteps = Math.ceil(range.toDouble() / step).toInt()
            idx++
            if (idx == STEPS.size) {
                order *= 10
                idx = 0
            }
        } while (numberOfSteps < 0 || numberOfSteps > 10)

        return step.toInt()
    }

    private fun toScreenX(x: Float, min: Float, max: Float): Float {
        val usableWidth = ((width - paddingLeft) - paddingRight - horizontalMargin)
        return ((x - min) / (max - min) * usableWidth) + paddingLeft + horizontalMargin
    }

    /**
     * Example: height 400, no padding, min 1000, max 1500, margins 30: the span is 970 to 1530
     * (560), so y 1000 maps to 400 - 30/560*400 ≈ 378.6, plus topOffset.
     */
    private fun toScreenY(y: Float, min: Float, max: Float): Float {
        val screenHeight = (height - paddingTop).toFloat() - paddingBottom
        val usableHeight = ((max + VALUE_MARGINTop) - (min - VALUE_MARGINBottom))
        return (screenHeight - ((y - (min - VALUE_MARGINBottom)) / usableHeight * screenHeight)) + paddingTop + topOffset
    }

    private fun isGridLine(l: Int): Boolean {
        return l > TEXT_SIZE_RANGE_LABEL
    }

    private fun isLabelVisible(l: Int): Boolean {
        return l > TEXT_SIZE_RANGE_LABEL
    }

    private fun getLabelPaint(): Paint {
        val p = Paint()
        p.color = labelColor
        p.textSize = TEXT_SIZE_LABEL
        p.textAlign = Paint.Align.CENTER
        p.setAntiAlias(true)
        p.setSubpixelText(true)
        return p
    }

    private fun getLabelRangePaint(): Paint {
        val p = Paint()
        p.color = dataColor
        p.textSize = TEXT_SIZE_RANGE_LABEL
        p.textAlign = Paint.Align.CENTER
        p.setAntiAlias(true)
        p.setSubpixelText(true)
        return p
    }

    /**
     * Starts at 0, so an empty list or all-negative values give 0.
     */
    private fun getMaxValue(): Float {
        var max = 0f
        for (l in datapoints) {
            if (l.value > max) {
                max = l.value
            }
        }
        return max
    }

    /**
     * An empty list gives Float.MAX_VALUE.
     */
    private fun getMinValue(): Float {
        var min = Float.MAX_VALUE
        for (l in datapoints) {
            if (l.value < min) {
                min = l.value
            }
        }

        return min
    }

    private fun getPaint(): Paint {
        val p = Paint()
        p.color = dataColor
        p.style = Paint.Style.FILL
        p.setAntiAlias(true)
        return p
    }


    private fun getSpacing(): Float {
        // Free pixels between neighbouring dots; it drops below zero once the dots overlap.
        return chartWidth / datapoints.size - 2 * pointRadius
    }

    // Cuts the data points by ten at a time while they are drawn too close together (at most 200 rounds).
    private fun reduceDataPoints() {

        var rounds = 0
        // Example: chartWidth 1000, radius 15, dpi10 30: 40 points give 25 - 30 = -5, 30 give 3.3,
        // 20 give 20, and 10 stop the loop because at least 10 points are always kept.
        while (getSpacing() < dpi10 && datapoints.size > 10 && rounds < 200) {

            AppUtils.logDebug("REDUCE: " + datapoints.size)
            datapoints = datapoints.take(datapoints.size - 10).toMutableList() as ArrayList<DataPoint>
            rounds++
        }


    }

    /**
     * Every point equal to the highest value is selected, so ties mark several points; if no value
     * is above 0, only points of exactly 0 are marked.
     */
    private fun markMaxPoint() {
        var max = 0f
        for (p in datapoints) {
            if (p.value > max) {
                max = p.value
            }
            p.selected = false
        }
        for (p in datapoints) {
            if (p.value == max) {
                p.selected = true
            }
        }
    }

    companion object {
        private val STEPS = intArrayOf(1, 2, 5)
    }

    /**
     * Builds count - 1 random levels numbered from 1, with the value chosen by the same timer rule
     * as setLevels.
     */
    fun getDummyDatapoints(): ArrayList<DataPoint> {
        val datapoints = ArrayList<DataPoint>()

        val count = AppUtils.randomInRange(1, 4)

        for (i in 1 until count) {

            val p: DataPoint = DataPoint(
                LevelStats()
                    .also {
                        it.level = i
                        it.endOfLevelScore = AppUtils.randomInRange(0, 5000)
                        it.averageElo = AppUtils.randomInRange(700, 2000)
                    }
            )

            if (AppSettings.isShowTimer()) {
                p.value = p.level.endOfLevelScore.toFloat()

            } else {
                p.value = p.level.averageElo.toFloat()
            }

            datapoints.add(p)
        }

        return datapoints
    }

}
