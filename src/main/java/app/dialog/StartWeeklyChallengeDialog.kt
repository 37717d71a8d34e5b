/*
 * Asks the user to start the weekly challenge, or in its results variant to display available
 * results, and reports the choice to a callback. Arguments read in onCreate decide the variant and
 * supply the question count and the challenge date. onCreateView binds the two buttons, fills the
 * text and wires the buttons for the chosen variant, then applies phone text sizes. The confirm
 * button sends a Bundle flagged STARTWEEKLY or STARTRESULTS to onDone. The dismiss button instead
 * passes the challenge date to a variant-specific preference call, and both buttons close the
 * dialog.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.core.AppPreferences
import app.core.AppSettings
import app.ui.PressFeedbackListener
import com.selnevik.quizPro.R

class StartWeeklyChallengeDialog : DialogFragment() {

    var dataStore: AppPreferences? = null
    private lateinit var descriptionText1: TextView
    private lateinit var startButton: TextView
    private lateinit var dismissButton: TextView
    /**
     * Receives a Bundle from either confirm button; it can be assigned directly or through
     * setOnDoneListener.
     */
    var onDone: ((Any?) -> Unit)? = null
    /**
     * Handed to the preference calls when the dismiss button is used.
     */
    var challengeDate = ""
    private var totalQuestions = 0
    /**
     * Set only by the presence of the showResultDialogMini argument; the argument's value is never
     * read.
     */
    private var showResultsMini = false

    companion object {
        val tag: String
            get() = TAG
        private var TAG = "StartWeeklyChallengeDialog"
    }

    fun bindViews(view: View) {
        startButton = view.findViewById(R.id.btnStart)
        dismissButton = view.findViewById(R.id.btnDismiss)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataStore = context?.let { AppPreferences(it) }
        readArguments()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(STYLE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_start_weekly_challenge, container, false)

        bindViews(view)
        // bindViews must run first because both branches touch the lateinit buttons. Each branch
        // also assigns descriptionText1, which applyTextSizes reads afterwards; reading it earlier
        // would throw UninitializedPropertyAccessException.
        if (showResultsMini) {
            setupResultsView(view)
            setupResultButtons()
        } else {
            setupDefaultButtons()
            setupChallengeText(view)
        }
        applyTextSizes(view)

        return view
    }

    private fun readArguments() {
        // Without arguments the defaults stay: a count of zero and the default variant.
        if (arguments == null) return
        val args = requireArguments()
        if (args.containsKey("rTotalQuestions")) {
            totalQuestions = args.getInt("rTotalQuestions", 0)
        }
        if (args.containsKey("weeklyChallengeDate")) {
            // Because of the containsKey check, the fallback string is used only when the key maps
            // to null or to a non-string value.
            challengeDate = args.getString("weeklyChallengeDate", "2010-01-01")
        }
        if (args.containsKey("showResultDialogMini")) {
            showResultsMini = true
        }
    }

    fun setupDefaultButtons() {
        startButton.setBackgroundResource(R.color.btnok_bg)
        // Confirming sends STARTWEEKLY=true to the callback and closes; with no callback set, the
        // tap only closes the dialog.
        startButton.setOnTouchListener(PressFeedbackListener({
            val data = Bundle()
            data.putBoolean("STARTWEEKLY", true)
            onDone?.invoke(data)
            dismiss()
        }, R.color.btnok_bg, R.color.selector))
        dismissButton.setOnTouchListener(PressFeedbackListener({
            // Dismissing passes this challenge's date to markWeeklyDismissed before closing.
            dataStore!!.markWeeklyDismissed(challengeDate)
            dismiss()
        }, R.color.LightGrey2, R.color.selector))
    }

    fun setupResultButtons() {
        startButton.setBackgroundResource(R.color.btnok_bg)
        startButton.setOnTouchListener(PressFeedbackListener({
            val data = Bundle()
            data.putBoolean("STARTRESULTS", true)
            onDone?.invoke(data)
            dismiss()
        }, R.color.btnok_bg, R.color.selector))
        dismissButton.setOnTouchListener(PressFeedbackListener({
            // In the results variant, dismissing calls markMiniShown instead, so the two variants
            // use different preference calls for the same date.
            dataStore!!.markMiniShown(challengeDate)
            dismiss()
        }, R.color.LightGrey2, R.color.selector))
    }

    private fun setupResultsView(view: View) {
        descriptionText1 = view.findViewById(R.id.txtDescription1)
        val descriptionText2 = view.findViewById<TextView>(R.id.txtDescription2)
        val descriptionText3 = view.findViewById<TextView>(R.id.txtDescription3)

        // Only the first description line stays, now holding the results notice, and the start
        // button is relabelled.
        descriptionText1.text = getString(R.string.resultsAvailableMini)
        descriptionText2.visibility = View.GONE
        descriptionText3.visibility = View.GONE

        startButton.text = getString(R.string.Display)
    }

    private fun setupChallengeText(view: View) {
        descriptionText1 = view.findViewById(R.id.txtDescription1)
        // Builds the sentence around the count: with 20 questions it reads the first part, " 20 ",
        // then the second part. Without the argument, the count shows as 0.
        descriptionText1.text = getString(R.string.StartWeeklyChallenge1) + " " + totalQuestions + " " + getString(R.string.StartWeeklyChallenge2)
    }

    private fun applyTextSizes(view: View) {
        val headerText = view.findViewById<TextView>(R.id.txtHeader)
        val descriptionText2 = view.findViewById<TextView>(R.id.txtDescription2)
        val descriptionText3 = view.findViewById<TextView>(R.id.txtDescription3)

        // Fixed sp sizes apply only on phone layouts; elsewhere the layout's own sizes remain. The
        // second and third description lines are resized even when the results variant hides them.
        if (AppSettings.isPhoneLayout()) {
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            descriptionText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            descriptionText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            descriptionText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Showing after the state is saved would throw, so the dialog is then silently not shown.
        if (!manager.isStateSaved) {
            super.show(manager, tag)
        }
    }

    /**
     * Same effect as assigning onDone directly.
     */
    fun setOnDoneListener(onDone: (Any?) -> Unit) {
        this.onDone = onDone
    }

}
