/*
 * Draws a smoothed line chart of float values with labelled horizontal grid lines and an optional
 * median line. setChartData stores the data and schedules a redraw. Each onDraw refreshes colors
 * and pixel sizes, takes the minimum and maximum of the data, and outside timer mode widens that
 * range to include avgRatingAllUsers. It then draws the median, the grid and the curve. yForValue
 * maps values into the padded height plus top and bottom margins, and xForIndex spreads indices
 * across the padded width. All drawing shares one Paint, which each draw method reconfigures
 * before use.
 */
package com.selnevik.quiz.UI.ChartViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.selnevik.quizPro.R;

import app.core.AppSettings;
import app.core.AppUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LineChartView extends View {

    /**
     * Stateless shared instance; drawGridAndLabels uses its roundToStep to align the first and
     * last grid values.
     */
    public final static AxisStepHelper companion = new AxisStepHelper(null);


    public static final class AxisStepHelper {

        /**
         * Only delegates to the private constructor; the helper keeps no state.
         */
        public AxisStepHelper(DefaultConstructorMarker defaultConstructorMarker) {
            this();

        }

        /**
         * Ceiling to a multiple of step, which must be positive: roundUp(1234, 100) = 1333 / 100 *
         * 100 = 1300, while an exact multiple such as 1200 stays 1200.
         */
        private  final int roundUp(int value, int step) {

            return ((value + step) - 1) / step * step;
        }

        /**
         * Integer division truncates toward zero, so 1234 gives 1200 for step 100, but a negative
         * value such as -50 gives 0.
         */
        private final int roundDown(int value, int step) {

            return value / step * step;
        }



        /**
         * The span thresholds select minStep: below 10 gives 1, 10–49 gives 5, 50–99 gives 10, and
         * so on up to 100000. In drawGridAndLabels, span receives the grid step. Example: span 50
         * and number 1170 rounded down gives 1100 with the fixed step, but 1170 in timer mode,
         * where the step is 10.
         */
        public final int roundToStep(int number, int span, boolean up) {
            int step = 100;
            int minStep = 1;
            if (span >= 10) {
                minStep = 5;
                if (span >= 50) {
                    if (span < 100) {
                        minStep = 10;
                   } else if (span < 1000) {
                        minStep = 100;
                   } else if (span < 5000) {
                        minStep = 500;
                   } else if (span < 10000) {
                        minStep = 1000;
                   } else if (span < 50000) {
                        minStep = 5000;
                    } else if (span < 100000) {
                        minStep = 10000;
                   } else {
                        minStep = 100000;
                   }
                }
            }
            // Rounding uses the span-dependent step only in this mode, otherwise a fixed step of 100
            if (AppSettings.INSTANCE.isShowTimer()) {
                step = minStep;
            }

            return up ? roundUp(number, step) : roundDown(number, step);
        }




        private AxisStepHelper() {

        }

    }

    /**
     * Mantissas for grid steps; computeStepSize multiplies them by 1, 10, 100 and so on.
     */
    private static final int[] NICE_STEPS = new int[]{1, 2, 5};

    /**
     * Median rating drawn as a reference line; setChartData replaces it.
     */
    private  int avgRatingAllUsers = 1400;
    private  int bg_color = -1;
    private  int chart_color = -1;
    private  Context ctx;
    /**
     * Replaced in the constructor by a theme resource and never refreshed in onDraw, unlike
     * bg_color and chart_color.
     */
    private int avg_rating_color = -65536;
    /**
     * Empty until setChartData is called; findMin and findMax then return 0, and the curve path
     * stays empty.
     */
    private float[]  dataPoints = new float[0];
    private  float dpi1;
    private  float dpi2;
    private float dpi4;
    private  final Paint paint = new Paint();
    private  float screenScale;
    private boolean showMedianAllUsers;
    private  float textSize;
    private  float textSizeMedianLine;
    /**
     * Value-space padding added below the minimum and above the maximum, so the curve does not
     * touch the chart edges.
     */
    private  float valueMarginBottom = 30.0f;
    private float valueMarginTop =  30.0f;


    /**
     * The median color depends on the theme when the view is created; a later theme switch does
     * not change it.
     */
    public LineChartView(Context ctx, AttributeSet set) {
        super(ctx, set);
        this.ctx = ctx;
        if (AppSettings.INSTANCE.isLightTheme()) {
            int i = ContextCompat.getColor(ctx, R.color.lt_wrong_d);
            avg_rating_color = i;
        } else {
            avg_rating_color = ContextCompat.getColor(ctx, R.color.median_rating_color);
        }
    }

    // Smooth curve through the data points built from cubic segments
    private  Path buildCurvePath(float minValue, float maxValue) {
        Path path = new Path();
        if (dataPoints.length == 0) {
            return path;
        }
        path.moveTo(xForIndex(0.0f), yForValue(dataPoints[0], minValue, maxValue));
        // Each segment runs from point i to point i+1, so n points give n-1 cubic segments.
        int b = dataPoints.length - 1;
        for (int i = 0; i < b; i++) {
            float x0 = xForIndex(i);
            float y0 = yForValue(dataPoints[i], minValue, maxValue);
            float x1 = xForIndex(i + 1.0f);
            float y1 = yForValue(dataPoints[clampIndex(i + 1)], minValue, maxValue);
            // Control points follow the neighbouring points: c1 = p[i] + 0.15·(p[i+1] − p[i−1])
            // and c2 = p[i+1] − 0.15·(p[i+2] − p[i]). clampIndex repeats the end points, so the
            // first and last segments use themselves as the missing neighbour.
            float c1x = x0 + ((x1 - xForIndex(clampIndex(i - 1))) * 0.15f);
            float c1y = y0 + ((y1 - yForValue(dataPoints[clampIndex(i - 1)], minValue, maxValue)) * 0.15f);
            path.cubicTo(c1x, c1y, x1 - ((xForIndex(clampIndex(i + 2)) - x0) * 0.15f), y1 - ((yForValue(dataPoints[clampIndex(i + 2)], minValue, maxValue) - y0) * 0.15f), x1, y1);
        }
        return path;
    }

    private  void drawGridAndLabels(Canvas canvas, float minValue, float maxValue) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bg_color);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        paint.setStrokeWidth(1.0f);
        // Example with data 1200–1500 and margins of 30: the range is 1170..1530, computeStepSize
        // returns 50, and roundToStep expands the range to 1100..1600 with the fixed step of 100.
        int minInt = (int) (minValue - valueMarginBottom);
        int maxInt = (int) (maxValue + valueMarginTop);
        int availableHeightPx = minInt;
        int labelValue = computeStepSize(availableHeightPx, maxInt);
        availableHeightPx = companion.roundToStep(minInt, labelValue, false);
        int y_float = companion.roundToStep(maxInt, labelValue, true);
        // Values below zero are never labelled, even when the widened minimum is negative.
        if (availableHeightPx < 0) {
            availableHeightPx = 0;
        }
        // Lines above or below the visible area are still computed; the visibility checks skip
        // only those within textSize pixels of the top or above it.
        for (; availableHeightPx <= y_float; availableHeightPx += labelValue) {
            int y = (int) yForValue(availableHeightPx, minValue, maxValue);
            int labelY = y - 5;
            // Grid lines are drawn without anti-aliasing, giving crisp one-pixel lines, while
            // labels need smoothing.
            paint.setAntiAlias(false);

            if (isGridLineVisible(y)) {
                canvas.drawLine(0.0f, y, (float) getWidth(), y, paint);
            }
            paint.setAntiAlias(true);
            if (isLabelVisible(labelY)) {

                canvas.drawText(String.valueOf(availableHeightPx), (float) getPaddingLeft(), (float) labelY, paint);
            }
        }
    }

    private  final void drawDataLine(Canvas canvas, float minValue, float maxValue) {
        Path path = buildCurvePath(minValue, maxValue);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpi2);
        paint.setColor(chart_color);
        paint.setAntiAlias(true);
        // The shadow is cleared right after drawing; otherwise the shared paint would shadow later
        // grid text and lines.
        paint.setShadowLayer(dpi2, dpi1, dpi1, -2130706432);
        canvas.drawPath(path, paint);
        paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
    }

      private final void drawMedianLabel(Canvas canvas,
                                       float minValue, float maxValue) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(avg_rating_color);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSizeMedianLine);
        paint.setStrokeWidth(dpi1);
        // The label sits at x = 120, just right of the line start at 110, and 20 px above the
        // median line.
        canvas.drawText(ctx.getString(R.string.MedianOfAllPlayers) + ": " + avgRatingAllUsers, 120.0f, ((int) yForValue(avgRatingAllUsers, minValue, maxValue)) - 20.0f, paint);
    }

    private  void drawMedianLine(Canvas canvas, float averageValue, float minValue, float maxValue) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpi4);
        paint.setColor(avg_rating_color);
        paint.setAntiAlias(true);
        paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        // The line ends at the last data point. With fewer than two points, xForIndex has no valid
        // span, so the right padding edge is used instead.
        float endX = dataPoints.length > 1 ? xForIndex(dataPoints.length - 1.0f) : getWidth() - getPaddingRight();
        float y = yForValue(averageValue, minValue, maxValue);
        canvas.drawLine(110.0f, y, endX, y, paint);
    }

    // Picks a 1-2-5 step (times a power of ten) that splits the range into 3 to 8 intervals
    private  int computeStepSize(float minValue, float maxValue) {
        // Example with range 360: the candidates are 1→360, 2→180, 5→72, 10→36, 20→18 and 50→8
        // intervals, so 50 is returned. From drawGridAndLabels, the range is at least
        // valueMarginTop because the margins are added.
        float range = maxValue - minValue;
        long multiplier = 1;
        int i = 0;
        long step;
        int stepCount;
        do {
            step = NICE_STEPS[i] * multiplier;
            // Rounds up, so a partial interval still counts as one.
            stepCount = (int) Math.ceil((double) range / step);
            i++;
            if (i == NICE_STEPS.length) {
                multiplier = multiplier * 10;
                i = 0;
            }
        } while (stepCount < 3 || stepCount > 8);
        return (int) step;
    }

    private  float findMax(float[] values) {
        // An empty array yields 0, making both bounds 0.
        if (values.length == 0) {
            return 0.0f;
        }
        float maxElem = values[0];
        int length = values.length;
        for (int i = 1; i < length; i++) {
            float e = values[i];
            if (e > maxElem) {
                maxElem = e;
            }
        }
        return maxElem;
    }

    private  float findMin(float[] values) {
        if (values.length == 0) {
            return 0.0f;
        }
        float minElem = values[0];
        int length = values.length;
        for (int i = 1; i < length; i++) {
            float e = values[i];
            if (e < minElem) {
                minElem = e;
            }
        }
        return minElem;
    }

    private  float xForIndex(float index) {
        // Linear mapping of index 0..n-1 onto the padded width: with width 1000, no padding and 5
        // points, index 2 gives 500.
        return ((index / (dataPoints.length - 1.0f)) * (((float) (getWidth() - getPaddingLeft())) - getPaddingRight())) + ((float) getPaddingLeft());
    }

    private  float yForValue(float value, float minValue, float maxValue) {
        float availableHeight = ((float) (getHeight() - getPaddingTop())) - getPaddingBottom();
        float lowerBound = minValue - valueMarginBottom;
        // Inverted because canvas y grows downward. With height 400, no padding, data 1200–1500
        // and margins of 30, value 1170 maps to 400, value 1530 to 0, and value 1350 to 200.
        return (availableHeight - ((value - lowerBound) / ((maxValue + valueMarginTop) - lowerBound) * availableHeight)) + ((float) getPaddingTop());
    }

    private  boolean isGridLineVisible(int y) {
        // Keeps grid lines out of the top strip as tall as a label.
        return ((float) y) > textSize;
    }

    private  boolean isLabelVisible(int labelY) {
        return ((float) labelY) > textSize;
    }

    private  int clampIndex(int index) {
        // Clamps to 0..length−1 so the curve's neighbour lookups at both ends reuse the end
        // points.
        if (index > dataPoints.length - 1) {
            return dataPoints.length - 1;
        }
        return index < 0 ? 0 : index;
    }

    public final void setChartData(float[] datapoints, int avgRatingAllUsers, boolean showMedianAllUsers, float screen_scale) {
        AppUtils.INSTANCE.logDebug("setChartData avgRatingAllUsers " + avgRatingAllUsers);
        // Keeps a reference to the caller's array, so changes to it appear at the next draw;
        // invalidate schedules that draw.
        dataPoints = datapoints;
        this.avgRatingAllUsers = avgRatingAllUsers;
        this.showMedianAllUsers = showMedianAllUsers;
        screenScale = screen_scale;
        invalidate();
    }

    public final void applyColorTheme() {
        // Called at the start of each onDraw, so a theme change applies at the next redraw: black
        // grid, text and curve in the light theme, white otherwise.
        if (AppSettings.INSTANCE.isLightTheme()) {
            bg_color = -16777216;
            chart_color = -16777216;
            return;
        }
        bg_color = -1;
        chart_color = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int i=1;
        // Pixel sizes are recomputed from screenScale on every draw, so they follow the scale
        // passed to setChartData.
        applyColorTheme();
        dpi4 = AppUtils.INSTANCE.dpToPx(screenScale, 4);
        dpi2 = AppUtils.INSTANCE.dpToPx(screenScale, 2);
        dpi1 = AppUtils.INSTANCE.dpToPx(screenScale, i);
        textSize = AppUtils.INSTANCE.dpToPx(screenScale, 12);
        textSizeMedianLine = AppUtils.INSTANCE.dpToPx(screenScale, 14);

        AppSettings settings = AppSettings.INSTANCE;
        // In timer mode the chart starts right at the data minimum. The field keeps 0 afterwards;
        // only setVALUE_MARGINBottom sets it back.
        if (settings.isShowTimer()) {
            valueMarginBottom = 0.0f;
        }
        float minValue = findMin(dataPoints);
        float maxValue = findMax(dataPoints);
        AppUtils.INSTANCE.logDebug("fff minValue " + minValue);
        AppUtils.INSTANCE.logDebug("fff maxValue " + maxValue);


                // Outside timer mode the range is widened to fit the median, with 50 of headroom.
                // Example: data 1200–1300 and median 1400 give a maximum of 1450.
                if (!settings.isShowTimer()) {

                    if (avgRatingAllUsers > maxValue) {
                        maxValue = (float)avgRatingAllUsers + 50.0f;
                    }
                                if (avgRatingAllUsers < minValue) {
                                    minValue = avgRatingAllUsers - 50.0f;
                    }
                }

        // Order sets the stacking: median first, then grid and labels, then the curve on top.
        if (showMedianAllUsers) {
                        drawMedianLine(canvas, (float)avgRatingAllUsers, minValue, maxValue);
                        drawMedianLabel(canvas, minValue, maxValue);
                }
        drawGridAndLabels(canvas, minValue, maxValue);
        drawDataLine(canvas, minValue, maxValue);
    }


    /**
     * Plain accessors. The setters do not call invalidate, so their changes appear only at the
     * next redraw.
     */
    public final  int getAvgRatingAllUsers() {
        return avgRatingAllUsers;
    }

    public final   int getAvg_rating_color() {
        return avg_rating_color;
    }

    public final  int getBg_color() {
        return bg_color;
    }

    public final int getChart_color() {
        return chart_color;
    }

    public final  Context getCtx() {
        return ctx;
    }

    public final  float getDpi1() {
        return dpi1;
    }

    public final float getDpi2() {
        return dpi2;
    }

    public final float getDpi4() {
        return dpi4;
    }

    public final  float getScreen_scale() {
        return screenScale;
    }

    public final boolean getShowMedianAllUsers() {
        return showMedianAllUsers;
    }

    public final float getTEXT_SIZE() {
        return textSize;
    }

    public final  float getTEXT_SIZE_MEDIANLINE() {
        return textSizeMedianLine;
    }

    public final float getVALUE_MARGINBottom() {
        return valueMarginBottom;
    }

    public final float getVALUE_MARGINTop() {
        return valueMarginTop;
    }

    public final  void setAvgRatingAllUsers(int i) {
        avgRatingAllUsers = i;
    }

    public final void setAvg_rating_color(int i) {
        avg_rating_color = i;
    }

    public final  void setBg_color(int i) {
        bg_color = i;
    }

    public final void setChart_color(int i) {
        chart_color = i;
    }

    public final void setCtx(Context context) {
        ctx = context;
    }

    /**
     * The pixel-size and text-size setters are overwritten by the next onDraw, which recomputes
     * them from screenScale.
     */
    public final  void setDpi1(float f) {
        dpi1 = f;
    }

    public final  void setDpi2(float f) {
        dpi2 = f;
    }

    public final  void setDpi4(float f) {
        dpi4 = f;
    }

    public final  void setScreen_scale(float f) {
        screenScale = f;
    }

    public final void setShowMedianAllUsers(boolean z) {
        showMedianAllUsers = z;
    }

    public final void setTEXT_SIZE(float f) {
        textSize = f;
    }

    public final void setTEXT_SIZE_MEDIANLINE(float f) {
        textSizeMedianLine = f;
    }

    /**
     * Both margins feed yForValue and the grid range, so changing them moves every line and label.
     */
    public final void setVALUE_MARGINBottom(float f) {
        valueMarginBottom = f;
    }

    public final void setVALUE_MARGINTop(float f) {
        valueMarginTop = f;
    }
}
