/*
 * Configures the OK and Cancel buttons of a dialog view that has already been inflated. A button
 * that has a callback gets white text, the dialog button color as its background and a
 * PressFeedbackListener. That listener holds the callback, the normal and pressed color resources
 * and the default slop. A button whose callback is null is hidden instead.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.selnevik.quizPro.R

internal class DialogButtons(
    context: Context?,
    alertView: View?,
    onOkPressed: ((View) -> Unit)?,
    onCancelPressed: ((View) -> Unit)?,
) {

    init {
        // alertView must be non-null and must contain btnOK and btnCancel as TextViews. Otherwise
        // this line throws a NullPointerException or a ClassCastException before any button is set
        // up.
        val buttonOk = alertView!!.findViewById<View>(R.id.btnOK) as TextView
        val buttonCancel = alertView.findViewById<View>(R.id.btnCancel) as TextView

        if (onOkPressed != null) {
            buttonOk.setTextColor(Color.WHITE)
            buttonOk.setBackgroundResource(R.color.dialog_button_color)
            buttonOk.setOnTouchListener(
                PressFeedbackListener(
                    onOkPressed,
                    null,
                    R.color.dialog_button_color,
                    R.color.dialog_button_color_pressed,
                    PressFeedbackListener.companion.defaultSlop
                )
            )
        } else {
            // GONE keeps the missing OK button out of the layout entirely, so it takes no space.
            buttonOk.visibility = View.GONE
        }

        if (onCancelPressed != null) {
            buttonCancel.setTextColor(Color.WHITE)
            buttonCancel.setBackgroundResource(R.color.dialog_button_color)
            buttonCancel.setOnTouchListener(
                PressFeedbackListener(
                    onCancelPressed,
                    null,
                    R.color.dialog_button_color,
                    R.color.dialog_button_color_pressed,
                    PressFeedbackListener.companion.defaultSlop
                )
            )
        } else {
            // Hidden the same way as OK, so a dialog with only one callback shows a single button.
            buttonCancel.visibility = View.GONE
        }
    }
}
