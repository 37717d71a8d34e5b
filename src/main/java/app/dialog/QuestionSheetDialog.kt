package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.category.AnswerRecord
import app.category.Question
import app.core.AppPreferences
import app.core.AppSettings
import app.core.QuizDatabase
import app.core.RatingTracker
import app.quiz.FeedbackDialog
import app.ui.PressFeedbackListener
import com.bumptech.glide.Glide
import com.selnevik.quiz.MGame.GameScreen2
import com.selnevik.quizPro.R
import kotlin.math.roundToInt

/**
 * Shows a question with its answer, the share of correct answers and the rating change of the last play.
 */
class QuestionSheetDialog : DialogFragment() {

    /**
     * Stays null until loadQuestion finds a row; bindQuestionContent and updateLayoutForAnswered
     * dereference it with !!, so they may run only after the null check in onCreateView.
     */
    private var question: Question? = null

    private var percentCorrect: TextView? = null
    private var ratingChangeExplanation: TextView? = null
    private var questionRating: TextView? = null
    private var questionRatingDescr: TextView? = null
    private var ratingChange: TextView? = null
    private var ratingChangeDescr: TextView? = null
    private var questionImage: ImageView? = null
    private var answerImage: ImageView? = null
    private var questionText: TextView? = null
    private var answerText: TextView? = null
    private var questionEloExpl: TextView? = null
    private var difficulty: TextView? = null
    private var reportErrorButton: TextView? = null
    private var dismissButton: TextView? = null
    private var mainLayout: View? = null

    private var numberLabels: View? = null
    private var numbers: View? = null
    /**
     * Opened in onCreate before loadQuestion runs, then queried again by bindQuestionContent for
     * the last play of the question.
     */
    private var gameDb: QuizDatabase? = null
    private var contextStore: AppPreferences? = null
    private var sourceLabel: String = ""
    private var languageCode: String = "eng"

    fun getQuestion(): Question? = question

    /**
     * Reads the long under "q_cloudID" and looks the question up by that id; with no arguments or
     * no such key, question is left null.
     */
    private fun loadQuestion() {
        if (arguments == null) return
        val bundle = requireArguments()
        if (bundle.containsKey("q_cloudID")) {
            val id = bundle.getLong("q_cloudID")
            // Relies on gameDb having been created and opened in onCreate, which calls this method
            // only afterwards.
            question = gameDb!!.getQuestionByCloudId(id)
        }
    }

    /**
     * Must run before styleButtons, bindQuestionContent and applyTextColors, since they act on
     * these fields; the casts throw if a found view is not a TextView.
     */
    fun bindViews(view: View) {
        questionImage = view.findViewById(R.id.imgQuestion)
        answerImage = view.findViewById(R.id.imgAnswer)
        difficulty = view.findViewById<View>(R.id.txtDifficulty) as TextView
        questionText = view.findViewById<View>(R.id.txtQuestion) as TextView
        answerText = view.findViewById<View>(R.id.txtAnswer) as TextView
        percentCorrect = view.findViewById<View>(R.id.txtPercentCorrect) as TextView
        ratingChangeExplanation = view.findViewById<View>(R.id.txtRatingChangeExplanation) as TextView
        questionRating = view.findViewById<View>(R.id.txtQuestionRating) as TextView
        questionRatingDescr = view.findViewById<View>(R.id.txtQuestionRatingDescr) as TextView
        ratingChange = view.findViewById<View>(R.id.txtRatingChange) as TextView
        ratingChangeDescr = view.findViewById<View>(R.id.txtRatingChangeDescr) as TextView
        reportErrorButton = view.findViewById<View>(R.id.btnReportError) as TextView
        dismissButton = view.findViewById<View>(R.id.btnDismiss) as TextView
        questionEloExpl = view.findViewById<View>(R.id.txtQuestionEloExpl) as TextView
        mainLayout = view.findViewById(R.id.mainll1)
        numberLabels = view.findViewById(R.id.llNumberLabels)
        numbers = view.findViewById(R.id.llNumbers)
    }

    /**
     * Picks the report-button, answer and pressed color resources from the theme, then wires each
     * tappable view to a PressFeedbackListener with its action and colors.
     */
    fun styleButtons() {
        val reportBg: Int
        val answerBg: Int
        val pressed: Int
        if (AppSettings.instance.isLightTheme) {
            reportBg = R.color.lt_question_sheet_button
            answerBg = R.color.lt_correct_d
            pressed = R.color.lt_button_pressed
        } else {
            reportBg = R.color.question_sheet_button
            answerBg = R.color.question_sheet_answer
            pressed = R.color.selector
        }
        reportErrorButton?.setTextColor(ContextCompat.getColor(requireContext(), R.color.question_sheet_button_text))
        answerText?.setTextColor(android.graphics.Color.WHITE)
        answerText?.setBackgroundResource(answerBg)
        reportErrorButton?.setBackgroundResource(reportBg)
        // The report action passes the current question, so it reflects whatever loadQuestion
        // found.
        reportErrorButton?.setOnTouchListener(
            PressFeedbackListener({ FeedbackDialog.showReportDialog(requireActivity(), question) }, reportBg, pressed)
        )
        dismissButton?.setOnTouchListener(PressFeedbackListener({ dismiss() }, R.color.LightGrey2, pressed))
        // Tapping the answer opens its wiki link through GameScreen2, and only when a question is
        // loaded.
        answerText?.setOnTouchListener(
            PressFeedbackListener({
                if (question != null) GameScreen2.openWikiLink(requireActivity(), question!!)
            }, answerBg, pressed)
        )
    }

    /**
     * Used when the timer setting is on: hides both number rows, shows the percent line and fills
     * the difficulty label from the question's rating.
     */
    fun updateLayoutForAnswered() {
        numberLabels?.visibility = View.GONE
        numbers?.visibility = View.GONE
        percentCorrect?.visibility = View.VISIBLE
        questionEloExpl?.visibility = View.GONE
        difficulty?.text = RatingTracker.getDifficultyText(question!!.getRating(), requireActivity())
        // The cast requires the question text's parent to be a LinearLayout; its top margin is
        // zeroed, and the params are set back so the change applies.
        val params = questionText!!.layoutParams as LinearLayout.LayoutParams
        params.topMargin = 0
        questionText?.layoutParams = params
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an attached context, no preferences object is made and contextStore stays null.
        contextStore = if (context != null) AppPreferences(context!!) else null
        gameDb = QuizDatabase(context)
        gameDb!!.open()
        loadQuestion()
        // A missing question asks the dialog to close; onCreateView still runs and returns the
        // inflated layout unbound.
        if (question == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature has to be requested before the dialog gets its content, which is
        // why it is done here rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_question_sheet, container, false)
        // Skipping the binding here keeps the !! calls in the methods below from failing on a null
        // question.
        if (question == null) return view
        bindViews(view)
        styleButtons()
        bindQuestionContent()
        // In both branches the percent line is shown and the rating explanation hidden; the timer
        // setting decides whether difficulty is shown and the number rows are removed.
        if (AppSettings.instance.isShowTimer) {
            difficulty?.visibility = View.VISIBLE
            updateLayoutForAnswered()
        } else {
            percentCorrect?.visibility = View.VISIBLE
            difficulty?.visibility = View.GONE
            questionEloExpl?.visibility = View.GONE
        }
        applyTextColors()
        return view
    }

    /**
     * Sets the main background by theme and gives every label one color, black on light and white
     * on dark; the answer and report texts keep the colors from styleButtons.
     */
    fun applyTextColors() {
        val textColor: Int
        if (AppSettings.instance.isLightTheme) {
            mainLayout?.setBackgroundResource(R.drawable.lt_gradient_weekly_challenge)
            textColor = android.graphics.Color.BLACK
        } else {
            mainLayout?.setBackgroundResource(R.drawable.gradient_question_sheet)
            textColor = android.graphics.Color.WHITE
        }
        questionText?.setTextColor(textColor)
        percentCorrect?.setTextColor(textColor)
        ratingChangeExplanation?.setTextColor(textColor)
        questionRating?.setTextColor(textColor)
        questionRatingDescr?.setTextColor(textColor)
        ratingChange?.setTextColor(textColor)
        ratingChangeDescr?.setTextColor(textColor)
        dismissButton?.setTextColor(textColor)
        questionEloExpl?.setTextColor(textColor)
        difficulty?.setTextColor(textColor)
    }

    /**
     * Chooses one of three layouts: image question, reversed image question where the answer is
     * the image, or plain text for both.
     */
    fun bindQuestionContent() {
        val q = question!!

        if (q.isImage()) {
            answerImage?.visibility = View.GONE
            questionImage?.visibility = View.VISIBLE
            questionText?.visibility = View.GONE
            answerText?.visibility = View.VISIBLE

            answerText?.text = q.getCorrectAnswer()
            // The base comes from the "quiz.media" system property or the fallback, and the
            // question text is used as the last path segment; Glide shows the placeholder until
            // the image loads.
            val URL = System.getProperty("quiz.media", "https://images.example") + "/" + q.getQuestion()
            Glide.with(requireContext()).load(URL).fitCenter().placeholder(R.drawable.placeholder_img).into(questionImage!!)
        } else if (q.isImageReverse()) {
            answerImage?.visibility = View.VISIBLE
            questionImage?.visibility = View.GONE
            questionText?.visibility = View.VISIBLE
            answerText?.visibility = View.GONE

            questionText?.text = q.getQuestion()
            // In the reversed case the correct answer is the path segment and the image goes into
            // the answer view.
            val URL = System.getProperty("quiz.media", "https://images.example") + "/" + q.getCorrectAnswer()
            Glide.with(requireContext()).load(URL).fitCenter().placeholder(R.drawable.placeholder_img).into(answerImage!!)
        } else {
            answerImage?.visibility = View.GONE
            questionImage?.visibility = View.GONE
            questionText?.visibility = View.VISIBLE
            answerText?.visibility = View.VISIBLE

            questionText?.text = q.getQuestion()
            answerText?.text = q.getCorrectAnswer()
        }

        var s: String?
        s = q.getPercentText() + " " + getString(R.string.PercentOfPeopleHaveAnswered)
        if (AppSettings.instance.isItalian) {
            s = "Il " + q.getPercentText() + " " + getString(R.string.PercentOfPeopleHaveAnswered)
        }
        percentCorrect?.text = s

        // Without a recorded play, the rating fields keep whatever the layout holds.
        val lastPlay = gameDb!!.getLastPlayForQuestion(q.getCloudId())
        if (lastPlay != null) {
            questionRating?.text = lastPlay.getOldQuestionRating().toString()
            ratingChange?.text = lastPlay.formatDelta()
            var descr: String?
            descr = getString(R.string.RatingChange) + " (K=" + lastPlay.getKFactor().roundToInt() + ")"
            ratingChangeDescr?.text = descr

            // The rating-gap and minimum-change notes are only shown while the user's old rating
            // is below AnswerRecord.getCeiling().
            if (lastPlay.getOldUserRating() < AnswerRecord.getCeiling()) {
                // The gap note applies when the question's old rating exceeds the user's by more
                // than 400, e.g. 1950 against 1500, since 1550 > 1500.
                if (lastPlay.getOldQuestionRating() - 400 > lastPlay.getOldUserRating()) {
                    descr = getString(R.string.RatingChange) + " (" + getString(R.string.Diff) + ">400)"
                    ratingChangeDescr?.text = descr
                } else if (lastPlay.getOldQuestionRating() + 400 < lastPlay.getOldUserRating()) {
                    descr = getString(R.string.RatingChange) + " (" + getString(R.string.Diff) + ">400)"
                    ratingChangeDescr?.text = descr
                } else if (lastPlay.getOldUserRating() - 2.0 == lastPlay.getNewRating() || lastPlay.getOldUserRating() + 2.0 == lastPlay.getNewRating()) {
                    descr = getString(R.string.RatingChange) + " (" + getString(R.string.Min) + ": " + 2.0.roundToInt() + ")"
                    ratingChangeDescr?.text = descr
                }
            }

            // Appends the repeated marker to whichever description was set last, whether the K
            // version or one of the notes.
            if (lastPlay.isRepeatedIncorrect() || lastPlay.isWasSeen()) ratingChangeDescr?.text =
                ratingChangeDescr?.text.toString() + "(" + getString(R.string.Repeated) + ")"
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Once the manager has saved its state, committing the fragment would throw an
        // IllegalStateException, so the call is skipped silently in that case.
        if (!manager.isStateSaved) super.show(manager, tag)
    }

    companion object {
        val TAG: String = "QuestionSheetDlg"
    }
}
