/*
 * Shows a dialog where the user reports a mistake in one quiz question and sends a written
 * description to a remote client. The companion's showReportDialog asks for confirmation first,
 * then showFeedbackDialog passes only the question's cloud id in the arguments. onCreate opens the
 * local database and loadQuestion looks the question up by that id, and the dialog is dismissed
 * when none is found. onCreateView inflates the layout, and bindViews fills it and wires the
 * buttons, whose handlers live in the companion and receive the dialog explicitly.
 */
package app.quiz

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.category.Question
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.core.RemoteQuizClient
import app.ui.ConfirmDialogFragment
import com.selnevik.quizPro.R

class FeedbackDialog : DialogFragment() {
    private var prefs: AppPreferences? = null
    /**
     * Opened in onCreate; loadQuestion dereferences it with !!, so loadQuestion must run after it
     * is set.
     */
    private var database: QuizDatabase? = null
    /**
     * Stays null when the arguments lack a positive cloud id or the lookup finds nothing;
     * bindViews and sendFeedback dereference it with !!.
     */
    private var question: Question? = null

    private fun loadQuestion() {
        if (arguments == null) return

        val args = requireArguments()
        // A missing key, or an id of zero or below, leaves question null, which makes onCreate
        // dismiss the dialog.
        if (args.containsKey("cloud_id")) {
            val cloudId = args.getLong("cloud_id", 0L)
            if (cloudId > 0) {
                question = database!!.getQuestionByCloudId(cloudId)
            }
        }
    }

    private fun bindViews(view: View) {
        val txtQuestion = view.findViewById<TextView>(R.id.txtQuestion)
        val txtAnswer1 = view.findViewById<TextView>(R.id.txtAnswer1)
        val txtAnswer2 = view.findViewById<TextView>(R.id.txtAnswer2)
        val txtAnswer3 = view.findViewById<TextView>(R.id.txtAnswer3)
        val txtAnswer4 = view.findViewById<TextView>(R.id.txtAnswer4)
        val edDescription = view.findViewById<EditText>(R.id.edDescription)
        val txtHeaderDescribe: TextView = view.findViewById<AppCompatTextView>(R.id.txtHeaderDescribe)
        val btnSendFeedback = view.findViewById<TextView>(R.id.btnSendFeedback)
        val btnCancel = view.findViewById<TextView>(R.id.btnCancel)

        // The correct answer always goes into the first slot, which is why only txtAnswer1 gets
        // the correct-answer background in both themes.
        txtQuestion.text = question!!.question
        txtAnswer1.text = question!!.correctAnswer
        txtAnswer2.text = question!!.wrongAnswer1
        txtAnswer3.text = question!!.wrongAnswer2
        txtAnswer4.text = question!!.wrongAnswer3

        // Light theme uses black text except on the highlighted correct answer; only the light
        // branch restyles the description field.
        if (AppSettings.isLightTheme) {
            val blk = Color.BLACK
            val wte = Color.WHITE
            txtQuestion.setTextColor(blk)
            txtAnswer1.setTextColor(wte)
            txtAnswer2.setTextColor(blk)
            txtAnswer3.setTextColor(blk)
            txtAnswer4.setTextColor(blk)
            txtHeaderDescribe.setTextColor(blk)
            btnSendFeedback.setBackgroundResource(R.color.lt_btn_rating)
            btnCancel.setBackgroundResource(R.color.lt_learnbtn_greyed)
            txtAnswer1.setBackgroundResource(R.color.lt_correct_d)
            edDescription.setBackgroundResource(R.color.lt_btn_recentq)
        } else {
            val wte = Color.WHITE
            txtQuestion.setTextColor(wte)
            txtAnswer1.setTextColor(wte)
            txtAnswer2.setTextColor(wte)
            txtAnswer3.setTextColor(wte)
            txtAnswer4.setTextColor(wte)
            txtHeaderDescribe.setTextColor(wte)
            btnSendFeedback.setBackgroundResource(R.color.OrangeRed)
            btnCancel.setBackgroundResource(R.color.button2)
            txtAnswer1.setBackgroundResource(R.color.correct)
        }

        val dialog = this

        // The handlers are companion functions, so the fragment is passed in to reach question,
        // context and dismiss.
        btnSendFeedback.setOnClickListener { v -> sendFeedback(dialog, edDescription, v) }
        btnCancel.setOnClickListener { v -> cancelFeedback(dialog, v) }
    }

    fun applyBlobBackground(view: View) {
        val rlBlobHolder = view.findViewById<View>(R.id.rlBlobHolder)
        if (AppSettings.isLightTheme) {
            rlBlobHolder.setBackgroundResource(R.drawable.lt_gradient_weekly_challenge)
        } else {
            rlBlobHolder.setBackgroundResource(R.drawable.gradient_question_sheet)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = this.context?.let { AppPreferences(it) }
        database = QuizDatabase(context)
        // Must be open before loadQuestion, which queries it.
        database!!.open()

        loadQuestion()
        // Without a question there is nothing to show, so the dialog is dismissed here.
        if (question == null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.feedback, container, false)

        applyBlobBackground(v)

        // bindViews dereferences question with !!, so the layout is left unbound when no question
        // was loaded.
        if (question != null) {
            this.bindViews(v)
        }

        return v
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Committing the show transaction after the manager has saved its state throws
        // IllegalStateException, so in that window the call is dropped and the dialog does not
        // appear.
        if (!manager.isStateSaved) {
            super.show(manager, tag)
        }
    }

    companion object {

        private var tag = "Feedback"

        fun getTag(): String {
            return tag
        }

        private fun sendFeedback(dialog: FeedbackDialog, text: EditText, view: View) {
            // Builds its own preferences and database rather than using the fragment's fields; the
            // database is opened before being handed to the remote client.
            val prefs = AppPreferences(dialog.requireContext())
            val database = QuizDatabase(dialog.requireContext())
            database.open()

            val remoteDb = RemoteQuizClient(dialog.requireContext(), database, prefs)
            val message = StringBuilder()

            val description = text.text.toString()
            // Accepts a description only if it passes isValidString, has at least 10 characters
            // and contains a space: "wrong" fails, while "bad answer" (10 characters, one space)
            // passes. A rejected description keeps the dialog open and shows a prompt.
            if (AppUtils.isValidString(description) && description.length >= 10 && description.contains(" ")) {

                val line = "\n"
                val space = "\u0020"

                // trimIndent runs after the template is filled: the blank first line and the last
                // line holding only a space are dropped and the 16-space indent removed, so cloud
                // id 42 yields "Question_Cloud_id: 42" plus one newline, and the next append
                // starts with a space.
                message.append("""
                Question_Cloud_id:$space${dialog.question!!.cloudId}${line}${line}${space}""".trimIndent())
                message.append(" /// Question: ${dialog.question!!.question} ///${line}${line}")
                message.append(description)

                // At 500 or more recorded feedbacks the message is not sent, yet the counter is
                // still incremented and the toast and dismiss still follow.
                if (prefs.getFeedbacksSent() < 500) {
                    remoteDb.sendFeedback(message.toString(), "")
                }

                prefs.incrementFeedbacksSent()

                // The toast is chosen by current connectivity only; sendFeedback has already been
                // called either way.
                if (AppUtils.isNetworkAvailable(dialog.requireContext())) {
                    Toast.makeText(dialog.requireContext(), dialog.getString(R.string.ThankYouForFeedback), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(dialog.requireContext(), "No Internet Connection", Toast.LENGTH_SHORT).show()
                }

                dialog.dismiss()
            } else {
                Toast.makeText(dialog.requireContext(), dialog.getString(R.string.PleaseDescribeTheMistake), Toast.LENGTH_SHORT).show()
            }
        }

        private fun cancelFeedback(dialog: FeedbackDialog, view: View) {
            dialog.dismiss()
        }

        /**
         * Both arguments are dereferenced with !!, so null throws NullPointerException. The
         * confirm dialog receives a callback that opens the feedback dialog for the same question.
         */
        fun showReportDialog(activity: FragmentActivity?, question: Question?) {
            val headerText = activity!!.getString(R.string.DoYouWantToReportQuestion)
            val questionStr = question!!.question
            ConfirmDialogFragment.show(activity,
                    headerText,
                    questionStr,
                    activity.getString(R.string.OK),
                    activity.getString(R.string.Cancel),
                    { showFeedbackDialog(activity, question) },
                    null,
                    true)
        }

        fun showFeedbackDialog(activity: FragmentActivity?, question: Question?) {
            val dialog = FeedbackDialog()
            val args = Bundle()
            // Only the cloud id travels in the arguments, and the dialog reloads the question from
            // the database; arguments are kept when the fragment is recreated.
            args.putLong("cloud_id", question!!.cloudId)
            dialog.arguments = args

            val manager = activity!!.supportFragmentManager
            dialog.show(manager, FeedbackDialog.getTag())
        }
    }
}
