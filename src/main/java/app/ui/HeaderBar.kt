/*
 * Sets up a screen header: the title text, colour and size, and the back button image and its
 * touch handling. Both bind functions find the same three views by id and hand them to
 * applyHeader. One looks inside a given ViewGroup and the other in the activity's layout. The back
 * action runs onBack when one is given and otherwise finishes the activity.
 */
package app.ui

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.core.AppSettings
import com.selnevik.quizPro.R

object HeaderBar {

    /** Binds the header views found inside [parent]. */
    fun bindHeaderToGroup(
        act: Activity,
        parent: ViewGroup?,
        title: String?,
        titleColor: Int,
        onBack: ((Any?) -> Unit)?
    ) {
        // With a null parent all three views are null, and applyHeader's safe calls skip them.
        val txt = parent?.findViewById<TextView>(R.id.txtHeaderTitle)
        val btn = parent?.findViewById<ImageView>(R.id.btnDone)
        val header = parent?.findViewById<View>(R.id.header)
        applyHeader(act, txt, btn, header, title, titleColor, onBack)
    }

    /** Applies the title, its colour and the back button to the given header views. */
    fun applyHeader(
        act: Activity,
        txtTitle: TextView?,
        btnDone: ImageView?,
        headerView: View?,
        title: String?,
        titleColor: Int,
        onBack: ((Any?) -> Unit)?
    ) {
        txtTitle?.text = title
        txtTitle?.setBackgroundResource(0)
        txtTitle?.setTextColor(titleColor)

        val lightTheme = AppSettings.instance.isLightTheme
        // In the light theme the pressed image is also the resting image.
        val imgBack = if (lightTheme) R.drawable.btnback_topbar_pressed else R.drawable.btnback_topbar

        headerView?.setBackgroundResource(0)
        btnDone?.setImageResource(imgBack)
        btnDone?.setOnTouchListener(
            ImageFeedbackListener(
                { onBack?.invoke(null) ?: act.finish() },
                imgBack,
                R.drawable.btnback_topbar_pressed
            )
        )

        if (AppSettings.instance.isPhoneLayout) {
            // Only phone layouts override the title size; other layouts keep the size from the
            // layout.
            txtTitle?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
        }
    }

    /** Binds the header views of the activity's layout. */
    fun bindHeaderToActivity(
        act: Activity,
        title: String?,
        titleColor: Int,
        onBack: ((Any?) -> Unit)?
    ) {
        // These casts throw if the activity layout lacks either id.
        val txt = act.findViewById<View>(R.id.txtHeaderTitle) as TextView
        val btn = act.findViewById<View>(R.id.btnDone) as ImageView
        val header = act.findViewById<View>(R.id.header)
        applyHeader(act, txt, btn, header, title, titleColor, onBack)
    }
}
