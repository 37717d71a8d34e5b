/*
 * Shared time interpolator instances and linear interpolation helpers for floats and ints.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public abstract class Interpolators {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    public static final TimeInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
    public static final TimeInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * The amount is not clamped: lerp(0, 10, 0.25) is 2.5, and an amount of 1.5 gives 15.
     */
    public static float lerp(float start, float end, float amount) {
        return start + amount * (end - start);
    }

    /**
     * Maps value from [rangeStart, rangeEnd] onto [start, end] and clamps outside that range. For
     * example, start 0, end 100, range 0.2 to 0.6 and value 0.4 give fraction 0.5, so 50. When
     * rangeStart equals rangeEnd, any value except NaN is caught by one of the two tests before
     * the division.
     */
    public static float lerpInRange(float start, float end, float rangeStart, float rangeEnd, float value) {
        if (value <= rangeStart) {
            return start;
        } else {
            return value >= rangeEnd ? end : lerp(start, end, (value - rangeStart) / (rangeEnd - rangeStart));
        }
    }

    /**
     * Math.round rounds half up, so lerpInt(0, 10, 0.25) is 3 and lerpInt(10, 0, 0.25) is 10 +
     * round(-2.5) = 8.
     */
    public static int lerpInt(int start, int end, float fraction) {
        return start + Math.round(fraction * (end - start));
    }
}
