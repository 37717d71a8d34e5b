/*
 * Shows a language-choice dialog with six radio buttons whose selection is kept in languageCode,
 * starting from the language AppSettings reports. onCreate creates the AppPreferences, then
 * onCreateView inflates the layout, binds the views, sets the initial choice and wires both
 * buttons. The start button passes a Bundle holding the chosen code to the callback given through
 * setOnDone, then closes the dialog. The dismiss button instead passes selectedValue to
 * markWeeklyDismissed and closes without calling the callback. setOnDone should be called before
 * the user presses start, or the result is dropped.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.core.AppPreferences
import app.core.AppSettings
import app.ui.PressFeedbackListener
import com.selnevik.quizPro.R

class ResetAllDialog : DialogFragment() {

    /**
     * Set in onCreate, which runs before the view exists, so it is present by the time the dismiss
     * button can be pressed.
     */
    var dbHelper: AppPreferences? = null
        private set
    private var startButton: TextView? = null
    private var dismissButton: TextView? = null

    private var engRadio: RadioButton? = null
    private var gerRadio: RadioButton? = null
    private var spaRadio: RadioButton? = null
    private var fraRadio: RadioButton? = null
    private var rusRadio: RadioButton? = null
    private var itaRadio: RadioButton? = null

    /**
     * Three-letter code such as "eng" or "ita", overwritten by initLanguageSelection and by every
     * radio click, and sent as the result.
     */
    var languageCode: String = "eng"
        private set

    private var onDone: ((android.os.Bundle) -> Unit)? = null
	

    /**
     * Each select handler clears all six radios before checking one, so exactly one stays checked
     * whatever the layout groups.
     */
    private fun selectEnglish(dialog: ResetAllDialog, v: View) {
        dialog.clearRadioSelection()
        dialog.engRadio?.isChecked = true
        dialog.languageCode = "eng"
    }

    private fun selectGerman(dialog: ResetAllDialog, v: View) {
        dialog.clearRadioSelection()
        dialog.gerRadio?.isChecked = true
        dialog.languageCode = "ger"
    }

    private fun selectSpanish(dialog: ResetAllDialog, v: View) {
        dialog.clearRadioSelection()
        dialog.spaRadio?.isChecked = true
        dialog.languageCode = "spa"
    }

    private fun selectFrench(dialog: ResetAllDialog, v: View) {
        dialog.clearRadioSelection()
        dialog.fraRadio?.isChecked = true
        dialog.languageCode = "fra"
    }

    private fun selectRussian(dialog: ResetAllDialog, v: View) {
        dialog.clearRadioSelection()
        dialog.rusRadio?.isChecked = true
        dialog.languageCode = "rus"
    }

    private fun selectItalian(dialog: ResetAllDialog, v: View) {
        dialog.clearRadioSelection()
        dialog.itaRadio?.isChecked = true
        dialog.languageCode = "ita"
    }
	
	
    /**
     * Passed to markWeeklyDismissed when the dismiss button is pressed; only this class can change
     * it.
     */
    var selectedValue: String = ""
        private set


    /**
     * Only dismissWithResult invokes this; with no callback set, the result is silently lost.
     */
    fun setOnDone(cb: (android.os.Bundle) -> Unit) {
        onDone = cb
    }

    fun clearRadioSelection() {
        engRadio?.isChecked = false
        gerRadio?.isChecked = false
        spaRadio?.isChecked = false
        fraRadio?.isChecked = false
        rusRadio?.isChecked = false
        itaRadio?.isChecked = false
    }

    /**
     * Tests the AppSettings predicates in a fixed order and the first true one wins, so if both
     * isEnglish and isGerman were true, English is chosen; if none is true it falls back to
     * English.
     */
    fun initLanguageSelection() {
        clearRadioSelection()

        val settings = AppSettings
        when {
            settings.isEnglish() -> {
                engRadio?.isChecked = true
                languageCode = "eng"
            }
            settings.isGerman() -> {
                gerRadio?.isChecked = true
                languageCode = "ger"
            }
            settings.isSpanish() -> {
                spaRadio?.isChecked = true
                languageCode = "spa"
            }
            settings.isFrench() -> {
                fraRadio?.isChecked = true
                languageCode = "fra"
            }
            settings.isRussian() -> {
                rusRadio?.isChecked = true
                languageCode = "rus"
            }
            settings.isItalian() -> {
                itaRadio?.isChecked = true
                languageCode = "ita"
            }
            else -> {
                engRadio?.isChecked = true
                languageCode = "eng"
            }
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        dbHelper = app.core.AppPreferences(ctx)
    }

    override fun onCreateDialog(savedInstanceState: android.os.Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before the dialog's content is set, so this is done
        // right after the base dialog is created.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return d
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): View {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        val view = inflater.inflate(R.layout.dialog_confirm_reset_all, container, false)
        bindViews(view)
        setupButtons()
        return view
    }

    fun dismissWithResult(result: Bundle) {
        // The callback runs before dismiss, so the listener gets the result while the fragment is
        // still attached.
        onDone?.invoke(result)
        dismiss()
    }

    fun bindViews(view: View) {
        view.findViewById<TextView>(R.id.txtHeader).text = getString(R.string.ChangeLanguage)

        // The casts throw if an id is missing from the layout or names a view of another type.
        engRadio = view.findViewById<View>(R.id.rdResetEng) as RadioButton
        gerRadio = view.findViewById<View>(R.id.rdResetGer) as RadioButton
        spaRadio = view.findViewById<View>(R.id.rdResetSpa) as RadioButton
        fraRadio = view.findViewById<View>(R.id.rdResetFra) as RadioButton
        rusRadio = view.findViewById<View>(R.id.rdResetRus) as RadioButton
        itaRadio = view.findViewById<View>(R.id.rdResetIta) as RadioButton

        startButton = view.findViewById<View>(R.id.btnStart) as TextView
        dismissButton = view.findViewById<View>(R.id.btnDismiss) as TextView

        // Must come after the radios are bound, or the safe calls do nothing and no button ends up
        // checked.
        initLanguageSelection()

		val dialog = this

		engRadio?.setOnClickListener { v -> selectEnglish(dialog, v) }
		gerRadio?.setOnClickListener { v -> selectGerman(dialog, v) }
		spaRadio?.setOnClickListener { v -> selectSpanish(dialog, v) }
		fraRadio?.setOnClickListener { v -> selectFrench(dialog, v) }
		rusRadio?.setOnClickListener { v -> selectRussian(dialog, v) }
		itaRadio?.setOnClickListener { v -> selectItalian(dialog, v) }
	}

    fun setupButtons() {
        startButton?.setBackgroundResource(R.color.btnok_bg)
        startButton?.setOnTouchListener(
            PressFeedbackListener(
                { _ ->
                    val result = Bundle().apply {
                        // For a German choice the result maps "StartResetAll" to "ger".
                        putString("StartResetAll", languageCode)
                    }
                    dismissWithResult(result)
                },
                R.color.btnok_bg,
                R.color.selector
            )
        )

        dismissButton?.setOnTouchListener(
            PressFeedbackListener(
                { _ ->
                    val db = dbHelper!!
                    db.markWeeklyDismissed(selectedValue)
                    dismiss()
                },
                R.color.LightGrey2,
                R.color.selector
            )
        )
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Showing after the state has been saved would commit a fragment transaction too late;
        // here the dialog is simply not shown.
        if (!manager.isStateSaved) {
            super.show(manager, tag)
        }
    }

    companion object {
        /**
         * Exposed read-only through getDialogTag.
         */
        private var TAG = "ResetAllDialog"

        fun getDialogTag(): String = TAG
    }
}
