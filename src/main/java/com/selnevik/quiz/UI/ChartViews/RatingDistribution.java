/*
 * Draws a histogram of rating buckets against player counts as a custom Android view, with tick
 * marks and number labels along the bottom and a dashed vertical line at the user's rating. Each
 * data row is a pair of rating and count; onDraw recomputes value ranges, dp-based sizes and bar
 * spacing from that data and the view size, then draws bars, labels, ticks and the user line in
 * that order. The draw helpers share one Paint field and one mutable axis step, so the order
 * matters: labelling may widen the step that the ticks then read, and the user line clears its
 * dash effect afterwards. The same data also yields the user's better-than and top percentages.
 */
package com.selnevik.quiz.UI.ChartViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.core.AppSettings;
import app.core.AppUtils;
import kotlin.math.MathKt;

public final class RatingDistribution
        extends View {
    public static final Companion Companion;
    /**
     * Value ranges of the data, overwritten from data at the start of every onDraw, so the public
     * setters for them hold only until the next draw.
     */
    private float maxValueX;
    private float maxValueY;
    private float minValueX;
    private float minValueY;
    /**
     * Density factor passed to dpToPx for every size; it starts at 0 and is set only by
     * setScreenScale or setScreen_scale, which do the same thing.
     */
    private float screen_scale;
    private int userRating;
    /**
     * Rows of {rating, count}; every row needs at least two entries. setData keeps the given array
     * as is, so the rows must stay in that layout.
     */
    private int[][] data;
    private final int color_user_rating = Color.argb(255, 249, 131, 131);
    /**
     * Spacing of labelled ratings when the timer setting is on; adjustAxisStep may widen it during
     * a draw and onDraw never resets it, so a widened step holds for later draws.
     */
    private int x_AXIS_STEP = 500;
    private float availableWidth;
    private int barSpacing;
    /**
     * Used as the colour of bars, ticks and labels; updateBackground rewrites it at every draw, so
     * a value from setBg_color holds only until then.
     */
    private int bg_color = -1;

    public final Context getCtx() {
        return ctx;
    }

    public final float getMaxValueX() {
        return maxValueX;
    }

    public final float getMaxValueY() {
        return maxValueY;
    }

    public final float getMinValueX() {
        return minValueX;
    }

    public final float getMinValueY() {
        return minValueY;
    }

    public final float getScreen_scale() {
        return screen_scale;
    }

    public final float getStartX() {
        return startX;
    }

    public final void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public final void setMaxValueX(float maxValueX) {
        this.maxValueX = maxValueX;
    }

    public final void setMaxValueY(float maxValueY) {
        this.maxValueY = maxValueY;
    }

    public final void setMinValueX(float minValueX) {
        this.minValueX = minValueX;
    }

    public final void setMinValueY(float minValueY) {
        this.minValueY = minValueY;
    }

    public final void setStartX(float startX) {
        this.startX = startX;
    }

    private Context ctx;

    /**
     * Height in pixels kept free under the bars for ticks and labels, set to 30dp in onDraw and
     * subtracted from the plot height in yPosition.
     */
    private int legendHeight;
    private float startX;
    private float dpi1;
    private float dpi2;
    private float dpi10;
    private float dpi25;

    public final void setScreenScale(float screen_scale) {
        this.screen_scale = screen_scale;
    }

    public final void setScreen_scale(float screen_scale) {
        this.screen_scale = screen_scale;
    }

    private float endX;

    public static final class Companion {
        private Companion() {
        }

        /**
         * 39 default rows, ratings 700 to 2600 in steps of 50, peaking at 521 players at 1300;
         * used until setData replaces them.
         */
        private int[][] buildDefaultData() {
            return new int[][]{
                    {700, 2}, {750, 2}, {800, 2}, {850, 6}, {900, 10}, {950, 23},
                    {1000, 46}, {1050, 97}, {1100, 181}, {1150, 286}, {1200, 439},
                    {1250, 484}, {1300, 521}, {1350, 455}, {1400, 348}, {1450, 311},
                    {1500, 260}, {1550, 203}, {1600, 203}, {1650, 157}, {1700, 186},
                    {1750, 142}, {1800, 177}, {1850, 127}, {1900, 109}, {1950, 85},
                    {2000, 48}, {2050, 42}, {2100, 46}, {2150, 23}, {2200, 21},
                    {2250, 6}, {2300, 5}, {2350, 2}, {2400, 1}, {2450, 1},
                    {2500, 1}, {2550, 1}, {2600, 1}
            };
        }
    }

    private final Paint paint;

    /**
     * Sets the rating used by the dashed line and both percentage methods; pass false to update
     * other values first and redraw once.
     */
    public final void updateUserRating(int userRating, boolean doInvalidate) {
        this.userRating = userRating;
        if (doInvalidate)
            invalidate();
    }

    /**
     * Reads the theme setting on each call, picking dark gray for a light theme and white
     * otherwise; onDraw calls it before anything is drawn.
     */
    public final void updateBackground() {

        if (AppSettings.INSTANCE.isLightTheme()) {
            bg_color = Color.DKGRAY;
        } else {
            bg_color = Color.WHITE;
        }

    }

    public final float getEndX() {
        return endX;
    }

    public final void setEndX(float endX) {
        this.endX = endX;
    }

    public final int getLegendHeight() {
        return legendHeight;
    }

    public final void setLegendHeight(int legendHeight) {
        this.legendHeight = legendHeight;
    }

    public final float getAvailableWidth() {
        return availableWidth;
    }

    public final void setAvailableWidth(float availableWidth) {
        this.availableWidth = availableWidth;
    }

    public final int getBarSpacing() {
        return barSpacing;
    }

    public final void setBarSpacing(int barSpacing) {
        this.barSpacing = barSpacing;
    }

    public final int getBg_color() {
        return bg_color;
    }

    public final void setBg_color(int bg_color) {
        this.bg_color = bg_color;
    }

    public final int getColor_user_rating() {
        return color_user_rating;
    }

    public final int getUserRating() {
        return userRating;
    }

    public final void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public final int getX_AXIS_STEP() {
        return x_AXIS_STEP;
    }

    public final void setX_AXIS_STEP(int x_AXIS_STEP) {
        this.x_AXIS_STEP = x_AXIS_STEP;
    }

    public final float getDpi1() {
        return dpi1;
    }

    public final void setDpi1(float dpi1) {
        this.dpi1 = dpi1;
    }

    public final float getDpi2() {
        return dpi2;
    }

    public final void setDpi2(float dpi2) {
        this.dpi2 = dpi2;
    }

    public final float getDpi10() {
        return dpi10;
    }

    public final void setDpi10(float dpi10) {
        this.dpi10 = dpi10;
    }

    public final float getDpi25() {
        return dpi25;
    }

    public final void setDpi25(float dpi25) {
        this.dpi25 = dpi25;
    }

    private final void drawBars(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bg_color);
        paint.setStrokeWidth(0.0F);

        // Each bar is availableWidth divided by the row count wide, less barSpacing on its left;
        // with 39 rows and 1000px available that is about 25.6px.
        float width = this.availableWidth;
        float barWidth = width / (float) this.data.length;
        int lowest_y_pos = this.yPosition(maxValueY);
        int count = this.data.length;
        for (int i = 0; i < count; ++i) {
            int bar_x_val = this.data[i][0];

            int bar_y_val = this.data[i][1];

            float bar_x = this.xPosition(bar_x_val) + this.startX + this.barSpacing;
            // yPosition(maxValueY) is the baseline, paddingTop plus the plot height; subtracting
            // the scaled count turns it into a distance from the top, so the largest count reaches
            // paddingTop. With the default data, 1300 (521) reaches the top and 1500 (260) about
            // half height.
            float bar_y = lowest_y_pos - this.yPosition(bar_y_val) + this.getPaddingTop();
            float bar_right = bar_x + barWidth - this.barSpacing;
            float bar_bottom = lowest_y_pos;

            canvas.drawRect(bar_x, bar_y, bar_right, bar_bottom, paint);
        }
    }

    private final void drawTicks(Canvas canvas) {
        // draws Ticks
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(bg_color);
        paint.setStrokeWidth(dpi2);

        int barWidth = data.length == 0 ? 0 : getWidth() / data.length;
        int lowest_y_pos = yPosition(maxValueY);

        for (int i = 0, len = data.length; i < len; i++) {
            int _x = data[i][0];

            if (!shouldLabel(_x)) {
                continue;
            }

            // Shifted left by 2dp with the same formula as the user line, so ticks and that line
            // match at equal ratings; each tick runs 10dp down from the baseline.
            float _x_pos = xPosition(_x) + startX + barSpacing - dpi2;
            float dpToPxTemp = AppUtils.INSTANCE.dpToPx(screen_scale, 10);
            float _to_y = lowest_y_pos + dpToPxTemp;

            canvas.drawLine(_x_pos, lowest_y_pos, _x_pos, _to_y, paint);
        }


    }

    /**
     * With the timer setting on, multiples of the axis step are labelled, e.g. 1000, 1500, 2000
     * and 2500 of the default data at step 500; otherwise only the fixed ratings 800 to 2400 in
     * steps of 400.
     */
    private final boolean shouldLabel(int x_val) {
        if (AppSettings.INSTANCE.isShowTimer()) {
            return isAxisStep(x_val);
        }

        return isLabelStep(x_val);
    }

    private final boolean isAxisStep(int x_val) {
        // x_AXIS_STEP must be non-zero because it is the divisor; ratings of 10000 and above are
        // never labelled.
        return x_val < 10000 && x_val % x_AXIS_STEP == 0;

    }

    private final boolean isLabelStep(int x_val) {
        return x_val == 800 || x_val == 1200 || x_val == 1600 || x_val == 2000 || x_val == 2400;
    }

    private final void drawLabels(Canvas canvas) {

        int lowest_y_pos = yPosition(maxValueY);
        // Labels sit 30dp below the baseline, inside the band that yPosition leaves free through
        // legendHeight.
        int dpToPxTemp = AppUtils.INSTANCE.dpToPx(screen_scale, 30);
        int ypos = lowest_y_pos + dpToPxTemp;

        // A separate Paint for text, so its size and anti-aliasing do not carry into the shared
        // paint used for bars and lines.
        Paint label_paint = new Paint();
        label_paint.setColor(bg_color);
        label_paint.setTextSize(AppUtils.INSTANCE.dpToPx(screen_scale, 16));
        label_paint.setAntiAlias(true);
        label_paint.setSubpixelText(true);
        // Runs before the loop so shouldLabel here, and drawTicks later in onDraw, both see the
        // widened step.
        if (AppSettings.INSTANCE.isShowTimer())
            adjustAxisStep(label_paint);

        for (int i = 0, len = data.length; i < len; i++) {
            int _x = data[i][0];

            if (!shouldLabel(_x))
                continue;

            float _x_pos = xPosition(_x) + startX + barSpacing;
            String _y = String.valueOf(data[i][0]);

            // Centres the text on the bar's left edge: a 40px wide label at x 100 starts at 80.
            float _y_add_half_text_w = label_paint.measureText(_y) / 2;

            float ELEMENT_IS_MIDDLE_OF_X = (_x_pos - _y_add_half_text_w);

            // A label that would start left of the view is pinned to 0; one whose end passes the
            // view width is moved so it ends at the width less both paddings.
            if (ELEMENT_IS_MIDDLE_OF_X < 0) {
                ELEMENT_IS_MIDDLE_OF_X = 0;
            }

            if (ELEMENT_IS_MIDDLE_OF_X + label_paint.measureText(_y) > getWidth()) {
                ELEMENT_IS_MIDDLE_OF_X = getWidth() - getPaddingRight() - getPaddingLeft() - label_paint.measureText(_y);
            }

            // Labels that still pass the right limit after that shift are skipped rather than
            // clipped.
            if (fitsInCanvas(_y, canvas, ELEMENT_IS_MIDDLE_OF_X, label_paint))
                canvas.drawText(_y, ELEMENT_IS_MIDDLE_OF_X, ypos, label_paint);
        }
    }

    private final void adjustAxisStep(Paint label_paint) {

        // The shared paint takes the label text size so the width estimate measures text as it
        // will be drawn.
        paint.setTextSize(label_paint.getTextSize());
        // widen the axis step until the labels fit into the available width
        if (getLabelWidthBasedOnCurrentAxisStep() > availableWidth) {

            // Tries 1000, 2500, 5000 and 10000 in turn, each check using the step just set, and
            // keeps the first that fits; at 10000 it stops even if the labels still do not fit.
            x_AXIS_STEP = 1000;

            AppUtils.INSTANCE.logDebug("nnn new X_AXIS_STEP: " + x_AXIS_STEP);

            if (getLabelWidthBasedOnCurrentAxisStep() > availableWidth) {

                x_AXIS_STEP = 2500;

                AppUtils.INSTANCE.logDebug("nnn new X_AXIS_STEP: " + x_AXIS_STEP);

                if (getLabelWidthBasedOnCurrentAxisStep() > availableWidth) {

                    x_AXIS_STEP = 5000;

                    AppUtils.INSTANCE.logDebug("nnn new X_AXIS_STEP: " + x_AXIS_STEP);

                    if (getLabelWidthBasedOnCurrentAxisStep() > availableWidth) {

                        x_AXIS_STEP = 10000;

                        AppUtils.INSTANCE.logDebug("nnn new X_AXIS_STEP: " + x_AXIS_STEP);

                    }
                }
            }

        }


    }

    private final float getLabelWidthBasedOnCurrentAxisStep() {
        // Estimated label width: step slots up to the largest rating, times the text width of that
        // rating plus a 25dp gap. With maximum 2600 and step 500 that is 5.2 slots; at 1000 it
        // drops to 2.6.
        float axis_area_count = getMaxX() / (float) x_AXIS_STEP;
        float axis_area_ddp = axis_area_count * (paint.measureText(String.valueOf(getMaxX())) + dpi25);
        return axis_area_ddp;
    }

    public final boolean fitsInCanvas(String _y, Canvas canvas, float x, Paint paint) {
        // True when text starting at x ends within the canvas width less both paddings.
        return !(x + paint.measureText(_y) > canvas.getWidth() - getPaddingRight() - getPaddingLeft());
    }

    private final int xPosition(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        AppUtils.INSTANCE.logDebug("WIDTH " + width);
        // Maps a rating linearly onto the padded width: with the defaults (700 to 2600), 1450
        // lands 750/1900, about 39%, across from the left padding. Callers add startX and
        // barSpacing on top.
        return (int) ((x - this.minValueX) / (this.maxValueX - this.minValueX) * width + this.getPaddingLeft());
    }

    private final int yPosition(float y) {
        float yHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        yHeight -= this.legendHeight;
        // Maps a count onto the plot height above the legend band, so the count maxValueY gives
        // the baseline.
        return (int) (y / this.maxValueY * yHeight + this.getPaddingTop());
    }

    private final float getMaxX() {
        // Null marks that no value has been seen yet, so an empty data array returns 0; the other
        // three extremes work the same way.
        Integer max = null;

        for (int i = 0, len = data.length; i < len; ++i) {
            int value = data[i][0];
            if (max == null || value > max) {
                max = value;
            }
        }

        return max != null ? max : 0.0F;
    }

    private final float getMaxY() {
        Integer max = null;

        for (int i = 0, len = data.length; i < len; ++i) {
            int value = data[i][1];
            if (max == null || value > max) {
                max = value;
            }

        }

        return max != null ? max : 0.0F;
    }

    private final float getMinX() {
        Integer min = null;

        for (int i = 0, len = data.length; i < len; ++i) {
            int value = data[i][0];
            if (min == null || value < min) {
                min = value;
            }
        }

        return min != null ? min : 0.0F;
    }

    private final float getMinY() {
        Integer min = null;

        for (int i = 0, len = data.length; i < len; ++i) {
            int value = data[i][1];
            if (min == null || value < min) {
                min = value;
            }
        }

        return min != null ? min : 0.0F;
    }

    /**
     * Width divided by the row count, but by at least 10, so few rows do not give wide spacing; 0
     * on empty data. With 39 rows and a 1080px view this is 27.
     */
    private final int getBarWidthInclSpacing() {
        int length = this.data.length;
        if (length == 0) {
            return 0;
        }
        if (length <= 10) {
            return this.getWidth() / 10;
        }
        return this.getWidth() / this.data.length;
    }

    // about a quarter of the bar width is left as spacing
    private final int spacingFor(int barWidth) {
        int length = this.data.length;
        // Integer maths: 27 gives 27 - 81/4 = 27 - 20 = 7.
        return barWidth - barWidth * 3 / 4;
    }

    /**
     * Returns {worse, total}. Only buckets strictly below the user's rating count as worse, so the
     * user's own bucket does not. With the defaults and rating 1450, 2902 of 5060 players are
     * worse.
     */
    private final int[] getNumberOfPlayersWorseThanUser() {
        int worse = 0;
        int total = 0;
        int count = data.length;
        for (int i = 0; i < count; ++i) {
            int rating = data[i][0];
            if (userRating > rating) {
                worse += data[i][1];
            }

            total += data[i][1];
        }
        return new int[]{worse, total};
    }

    public final int getBetterThanPercentOfUserRating() {
        int[] players = this.getNumberOfPlayersWorseThanUser();
        // With a total of zero the ratio is taken as 0.
        double ratio = players[1] > 0 ? (1.0D * (double) players[0] / (double) players[1]) : 0.0D;
        AppUtils.INSTANCE.logDebug("bbb worse " + players[0]);
        AppUtils.INSTANCE.logDebug("bbb total " + players[1]);
        // Rounded and capped at 99, so even a user above every bucket shows 99; with the defaults
        // 2902/5060 gives 57.
        int percent = MathKt.roundToInt(ratio * 100);
        return percent < 100 ? percent : 99;
    }

    public final int getTopPercentOfUserRating() {
        int[] players = this.getNumberOfPlayersWorseThanUser();
        // Share not worse than the user, their own bucket included: with the defaults (1 -
        // 2902/5060) * 100 rounds to 43. A zero total gives 99, and a result of 100 is capped at
        // 99.
        return players[1] <= 0 ? 99 : MathKt.roundToInt((1 - (double) players[0] * 1.0D / (double) players[1]) * 100) < 100 ? MathKt.roundToInt((1 - (double) players[0] * 1.0D / (double) players[1]) * 100) : 99;
    }

    public RatingDistribution(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.ctx = ctx;
        this.paint = new Paint();
        // Default rating and rows give the view something to draw before updateUserRating or
        // setData is called.
        this.userRating = 1450;

        x_AXIS_STEP = 500;

        this.data = Companion.buildDefaultData();
    }

    /**
     * New rows drive every range, label and percentage from the next draw or percentage call on.
     */
    public final void setData(int[][] data, boolean doInvalidate) {
        this.data = data;

        if (doInvalidate) {
            this.invalidate();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ranges, dp sizes and spacing are recomputed on every draw from the current data, size
        // and padding, so the draw helpers below can rely on them.
        this.updateBackground();
        this.minValueY = this.getMinY();
        this.maxValueY = this.getMaxY();
        this.minValueX = this.getMinX();
        this.maxValueX = this.getMaxX();
        this.legendHeight = AppUtils.INSTANCE.dpToPx(screen_scale, 30);
        this.dpi25 = AppUtils.INSTANCE.dpToPx(screen_scale, 25);
        this.dpi10 = AppUtils.INSTANCE.dpToPx(screen_scale, 10);
        this.dpi2 = AppUtils.INSTANCE.dpToPx(screen_scale, 2);
        this.dpi1 = AppUtils.INSTANCE.dpToPx(screen_scale, 1);
        this.startX = this.getPaddingLeft();
        this.endX = this.getWidth() - this.getPaddingRight();
        this.availableWidth = endX - startX;
        this.barSpacing = this.spacingFor(this.getBarWidthInclSpacing());

        // Bars first, then labels before ticks since labelling may widen the axis step, then the
        // user line last so it lies on top.
        this.drawBars(canvas);
        this.drawLabels(canvas);
        this.drawTicks(canvas);
        this.drawUserLine(canvas);
    }

    private final void drawUserLine(Canvas canvas) {

        int lineColor = color_user_rating;
        this.paint.setColor(lineColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(AppUtils.INSTANCE.dpToPx(screen_scale, 4));

        // Dashes of 10dp drawn followed by 10dp gaps.
        paint.setPathEffect(new DashPathEffect(new float[]{dpi10, dpi10}, 0));

        float lowest_y_pos = this.yPosition(this.maxValueY);
        // Same x formula as the ticks, so the line stands on the tick of a labelled rating; it
        // runs from the very top of the view down to the baseline.
        float line_x = this.xPosition(this.userRating) + this.startX + this.barSpacing - this.dpi2;
        float line_top = 0;
        Paint linePaint = this.paint;


        canvas.drawLine(line_x, line_top, line_x, lowest_y_pos, linePaint);
        // The dash is cleared so it does not carry over on the shared Paint into the next bars.
        paint.setPathEffect(null);
    }

    static {
        Companion = new Companion();
    }
}
