/*
 * Shows and hides the soft keyboard through InputMethodManager. Showing switches to the UI thread,
 * focuses the field, and only calls showSoftInput after a delay, 250 ms by default.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardHelper {

    /**
     * Shows the soft keyboard
     */
    fun showKeyboard(
        act: Activity,
        ettext: EditText,
        delay: Int = 250
    ) {
        act.runOnUiThread { showKeyboard(ettext, delay, act) }
    }

    private fun showKeyboard(
        ettext: EditText,
        delay: Int,
        act: Activity
    ) {
        ettext.requestFocus()
        try {
            ettext.postDelayed(Runnable { showKeyboardNow(act, ettext) }, delay.toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showKeyboardNow(
        act: Activity,
        ettext: EditText
    ) {
        val imm = act.getSystemService(
            Activity.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        imm.showSoftInput(ettext, 0)
    }


    /**
     * Does nothing for a null view or a null context; the window token comes from the given view,
     * and errors are only printed.
     */
    fun hideKeyboard(context: Context?, view: View?) {
        if (view == null) return
        try {
            val imm = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
