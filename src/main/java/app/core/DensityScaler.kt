package app.core

import androidx.core.graphics.ColorUtils

/**
 * Reads and sets a colour's lightness (HSL, in percent 0..100) keeping its hue, saturation and
 * alpha: AppUtils.scaleValue gives a colour the lightness asked for, scaleIfBelow raises it to a
 * minimum (the faded blob and dialog colours).
 */
class DensityScaler(private val color: Int) {
    private val hsl = FloatArray(3).also { ColorUtils.colorToHSL(color, it) }

    fun currentScale(): Float = hsl[2] * 100f

    fun scaleTo(lightness: Float): Int {
        val out = hsl.copyOf()
        out[2] = (lightness / 100f).coerceIn(0f, 1f)
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(out), color ushr 24)
    }
}
