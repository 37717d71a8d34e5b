/*
 * Shows progress as a bar whose layout width is a fraction of the parent's width. onLayout records
 * that parent width when it is non-zero, and setProgress scales it by progress / max and writes
 * the result into the layout params. reset clears the stored width, so setProgress does nothing
 * until the next layout pass.
 */
package com.selnevik.quiz.UI.Help

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

class TimerView : View {

    var max = 100
    var parentWidth = 0

    fun reset() {
        parentWidth = 0
    }

    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ){}

    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    protected override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // A parent width of 0 during early layout is ignored so a width from an earlier layout is
        // not lost.
        val width: Int = (parent as View).width
        if (width != 0) {
            parentWidth = width
        }
    }

    fun setProgress(progress: Int) {

        if (parentWidth == 0) {
            return
        }

        val lp: ViewGroup.LayoutParams = layoutParams

        //progress = Bewegung nach rechts

        val my: Int = (parentWidth * (progress.toDouble() / max)).roundToInt()

        lp.width = my
        layoutParams = lp
    }
}
