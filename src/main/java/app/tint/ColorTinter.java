/*
 * Blends a surface color toward an overlay color by an amount that grows logarithmically with
 * distance divided by screen density, then may lay a faint accent over the result. Its settings
 * come either from Material theme attributes or from the explicit constructor. tintIfEnabled
 * changes a color only when tinting is enabled and the color's opaque form equals the configured
 * target surface color.
 */
package app.tint;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ColorTinter {

    /**
     * Math.round(5.1) gives 5, an alpha out of 255 that makes the accent layer very faint.
     */
    private static final int TINT_LEVEL = (int) Math.round(5.1);

    private final boolean enabled;
    private final int accentColor;
    private final int targetColor;
    private final int tintColor;
    private final float density;

    public ColorTinter(Context context) {
        // Note the order: the overlay color becomes tintColor, the accent comes next and
        // colorSurface becomes targetColor. Missing colors resolve to 0.
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public ColorTinter(boolean enabled,
                       int tintColor,
                       int accentColor,
                       int targetColor,
                       float density) {
        this.enabled = enabled;
        this.tintColor = tintColor;
        this.accentColor = accentColor;
        this.targetColor = targetColor;
        this.density = density;
    }

    private boolean isTargetColor(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == targetColor;
    }

    /**
     * Returns 0 for zero or negative density or distance. For example, distance 4 at density 2
     * gives log1p(2) ≈ 1.0986, so 2 + 4.944 ≈ 6.94 percent, and the method returns about 0.0694.
     * The result is capped at 1.
     */
    public float alphaFor(float distance) {
        if (density <= 0.0f || distance <= 0.0f) {
            return 0.0f;
        }
        float alphaPct = 2.0f + 4.5f * (float) Math.log1p(distance / density);
        return Math.min(alphaPct / 100.0f, 1.0f);
    }

    /**
     * Blends on an opaque copy, then restores the input's alpha, so translucent colors keep their
     * transparency. The accent is added only when some tint was applied and an accent color is
     * set.
     */
    public int tint(int original, float distance) {
        float alpha = alphaFor(distance);
        int originalAlpha = Color.alpha(original);

        int blended = MaterialColors.layer(
                ColorUtils.setAlphaComponent(original, 255),
                tintColor,
                alpha
        );

        if (alpha > 0.0f && accentColor != 0) {
            blended = MaterialColors.layer(blended, ColorUtils.setAlphaComponent(accentColor, TINT_LEVEL));
        }

        return ColorUtils.setAlphaComponent(blended, originalAlpha);
    }

    /**
     * The target comparison ignores the alpha of the original color.
     */
    public int tintIfEnabled(int original, float distance) {
        if (enabled && isTargetColor(original)) {
            return tint(original, distance);
        }
        return original;
    }

    public int tintTarget(float distance) {
        return tintIfEnabled(targetColor, distance);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
