/*
 * Builds one row of a quiz review list from a Question and the verdict for the player's answer.
 * inflateReviewRow inflates a fresh row layout, picks one of three display modes from the
 * question's image flags and loads any images with Glide. It then shuffles the correct answer and
 * the three wrong ones into four text slots and registers them with a ResultTextViews. That object
 * is asked for the view matching the verdict so the view can be coloured. Last, the row gets a
 * touch listener, a time-out label, and text sizes and colours chosen from AppSettings.
 */
package quiz.ui.solutions

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.category.Answer
import app.category.Answer.Verdict
import app.category.Question
import app.core.AppSettings
import app.core.AppUtils
import app.quiz.FeedbackDialog
import app.ui.PressFeedbackListener
import app.ui.ResultTextViews
import com.bumptech.glide.Glide
import com.selnevik.quiz.MGame.GameScreen2
import com.selnevik.quizPro.R

/**
 * The activity supplies the inflater, the string lookup and the wiki and report actions; the
 * separate Context passed to inflateReviewRow is used only for Glide and colour lookups.
 */
class ReviewRowInflater(val activity: FragmentActivity) {
    private val inflater = LayoutInflater.from(activity)

    /**
     * Returns a new, unattached row on each call, with no view reused between calls; hlQuestion
     * switches the question and answer text to a highlight colour that depends on the theme.
     */
    fun inflateReviewRow(question: Question, answerGiven: Verdict, hlQuestion: Boolean, c: Context): View {
        var convertView: View? = null
        val mInflater = inflater

        // Inflating with a null parent leaves the row detached, so the XML root's layout
        // parameters are not applied until the caller adds the row to a container.
        val layoutChllngReviewQ = mInflater.inflate(R.layout.challenge_review_question, null)

        convertView = layoutChllngReviewQ
        val txtQuestion =
            convertView!!.findViewById<TextView>(R.id.txtQuestion)
        val imgQuestion =
            convertView.findViewById<View>(R.id.imgQuestion) as ImageView
        val txtImageTitleQ =
            convertView.findViewById<View>(R.id.txtImgTitleQ) as TextView

        val imgAnswer =
            convertView.findViewById<View>(R.id.imgAnswer) as ImageView
        val imgWrongA1 =
            convertView.findViewById<View>(R.id.imgWA1) as ImageView
        val imgWrongA2 =
            convertView.findViewById<View>(R.id.imgWA2) as ImageView
        val imgWrongA3 =
            convertView.findViewById<View>(R.id.imgWA3) as ImageView

        val txtAnswer1 =
            convertView.findViewById<TextView>(R.id.txtAnswer1)
        val txtAnswer2 =
            convertView.findViewById<TextView>(R.id.txtAnswer2)
        val txtAnswer3 =
            convertView.findViewById<TextView>(R.id.txtAnswer3)
        val txtAnswer4 =
            convertView.findViewById<TextView>(R.id.txtAnswer4)

        val txtTimeOut = convertView.findViewById<TextView>(R.id.txtTimeOut)

        val llRowHolder = convertView.findViewById<View>(R.id.llRowHolder)

        // Image questions show the question picture, with an optional caption, above text answers;
        // image-reverse questions show text with four answer pictures; any other question is text
        // only. Every branch sets the visibility of all these views, so no mode relies on the
        // layout's defaults.
        if (question.isImage) {
            txtQuestion.setVisibility(View.GONE)
            imgQuestion.setVisibility(View.VISIBLE)
            imgAnswer.setVisibility(View.GONE)
            imgWrongA1.setVisibility(View.GONE)
            imgWrongA2.setVisibility(View.GONE)
            imgWrongA3.setVisibility(View.GONE)

            txtAnswer1.setVisibility(View.VISIBLE)
            txtAnswer2.setVisibility(View.VISIBLE)
            txtAnswer3.setVisibility(View.VISIBLE)
            txtAnswer4.setVisibility(View.VISIBLE)

            if (question.hasImageTitle()) {
                AppUtils.logDebug("ppp hasImgTitleQ " + question.imgTitle)
                txtImageTitleQ.setText(question.imgTitle)
                txtImageTitleQ.setVisibility(View.VISIBLE)
            } else {
                txtImageTitleQ.setVisibility(View.GONE)
            }
            Glide.with(c)
                .load(question.questionImageUrl)
                .fitCenter()
                .placeholder(R.drawable.placeholder_img)
                .into(imgQuestion)
        } else if (question.isImageReverse) {
            txtQuestion.setVisibility(View.VISIBLE)
            imgQuestion.setVisibility(View.GONE)
            txtImageTitleQ.setVisibility(View.GONE)

            imgAnswer.setVisibility(View.VISIBLE)
            imgWrongA1.setVisibility(View.VISIBLE)
            imgWrongA2.setVisibility(View.VISIBLE)
            imgWrongA3.setVisibility(View.VISIBLE)

            txtAnswer1.setVisibility(View.GONE)
            txtAnswer2.setVisibility(View.GONE)
            txtAnswer3.setVisibility(View.GONE)
            txtAnswer4.setVisibility(View.GONE)

            // Each answer image gets its own request, and the correct picture always goes into
            // imgAnswer, so in this mode the picture positions are not shuffled.
            Glide.with(c)
                .load(question.correctAnswerImageUrl)
                .fitCenter()
                .placeholder(R.drawable.placeholder_img)
                .into(imgAnswer)

            Glide.with(c)
                .load(question.wrongAnswer1ImageUrl)
                .fitCenter()
                .placeholder(R.drawable.placeholder_img)
                .into(imgWrongA1)

            Glide.with(c)
                .load(question.wrongAnswer2ImageUrl)
                .fitCenter()
                .placeholder(R.drawable.placeholder_img)
                .into(imgWrongA2)

            Glide.with(c)
                .load(question.wrongAnswer3ImageUrl)
                .fitCenter()
                .placeholder(R.drawable.placeholder_img)
                .into(imgWrongA3)
        } else {
            txtQuestion.setVisibility(View.VISIBLE)
            imgQuestion.setVisibility(View.GONE)
            txtImageTitleQ.setVisibility(View.GONE)

            imgAnswer.setVisibility(View.GONE)
            imgWrongA1.setVisibility(View.GONE)
            imgWrongA2.setVisibility(View.GONE)
            imgWrongA3.setVisibility(View.GONE)

            txtAnswer1.setVisibility(View.VISIBLE)
            txtAnswer2.setVisibility(View.VISIBLE)
            txtAnswer3.setVisibility(View.VISIBLE)
            txtAnswer4.setVisibility(View.VISIBLE)
        }

        // The question text is set in every mode, even when txtQuestion is hidden.
        txtQuestion.setText(question.question)

        // The correct slot is tinted with this colour; a TimeOut verdict selects a separate colour
        // resource instead.
        var colorResId = R.color.weekly_challenge_result_correct
        if (answerGiven == Verdict.TimeOut ) {
            colorResId = R.color.weekly_challenge_result_correct_but_time_out
        }

        // Backgrounds are cleared first so that only the correct slot and, later, the slot
        // matching the verdict end up coloured.
        txtAnswer1.setBackgroundResource(0)
        txtAnswer2.setBackgroundResource(0)
        txtAnswer3.setBackgroundResource(0)
        txtAnswer4.setBackgroundResource(0)
        txtQuestion.setTextColor(Color.WHITE)
        var rnd = 0
        val resultTextViews = ResultTextViews()

        // Answers go into the four slots in random order: 0 is the correct one, 1-3 the wrong ones
        val randomNrs = ArrayList<Int>()
        // Each slot draws a value from 0 to 3 and redraws until the value differs from every one
        // already used, so the four slots get a permutation. Example: slot 1 draws 2
        // (wrongAnswer2), slot 2 redraws past 2 and gets 0 (correct, tinted), slot 3 gets 3, and
        // slot 4 keeps drawing until it hits 1. These loops end only if randomInRange can return
        // every value from 0 to 3.
        rnd = AppUtils.randomInRange(0, 3)
        randomNrs.add(rnd)
        when (rnd) {
            0 -> {
                // Only this first slot passes its view to setCorrectView or setWrongView1; the
                // later slots register through bindView alone.
                resultTextViews.setCorrectView(txtAnswer1)
                txtAnswer1.setText(question.correctAnswer)
                txtAnswer1.setBackgroundResource(colorResId )
            }
            1 -> {
                resultTextViews.setWrongView1(txtAnswer1)
                txtAnswer1.setText(question.wrongAnswer1)
            }
            2 -> txtAnswer1.setText(question.wrongAnswer2)
            3 -> txtAnswer1.setText(question.wrongAnswer3)
        }
        // bindView receives the slot's view, the answer index it now shows and the slot number
        // from 1 to 4.
        resultTextViews.bindView(txtAnswer1, rnd, 1)

        while (randomNrs.contains(rnd)) {
            rnd = AppUtils.randomInRange(0, 3)
        }
        randomNrs.add(rnd)
        when (rnd) {
            0 -> {
                txtAnswer2.setText(question.correctAnswer)
                txtAnswer2.setBackgroundResource(colorResId )
            }
            1 -> txtAnswer2.setText(question.wrongAnswer1)
            2 -> txtAnswer2.setText(question.wrongAnswer2)
            3 -> txtAnswer2.setText(question.wrongAnswer3)
        }
        resultTextViews.bindView(txtAnswer2, rnd, 2)

        while (randomNrs.contains(rnd)) {
            rnd = AppUtils.randomInRange(0, 3)
        }
        randomNrs.add(rnd)
        when (rnd) {
            0 -> {
                txtAnswer3.setText(question.correctAnswer)
                txtAnswer3.setBackgroundResource(colorResId )
            }
            1 -> txtAnswer3.setText(question.wrongAnswer1)
            2 -> txtAnswer3.setText(question.wrongAnswer2)
            3 -> txtAnswer3.setText(question.wrongAnswer3)
        }
        resultTextViews.bindView(txtAnswer3, rnd, 3)

        // The fourth slot has only one unused value left, so this loop redraws until randomInRange
        // returns exactly that value.
        while (randomNrs.contains(rnd)) {
            rnd = AppUtils.randomInRange(0, 3)
        }
        randomNrs.add(rnd)
        when (rnd) {
            0 -> {
                txtAnswer4.setText(question.correctAnswer)
                txtAnswer4.setBackgroundResource(colorResId)
            }
            1 -> txtAnswer4.setText(question.wrongAnswer1)
            2 -> txtAnswer4.setText(question.wrongAnswer2)
            3 -> txtAnswer4.setText(question.wrongAnswer3)
        }
        resultTextViews.bindView(txtAnswer4, rnd, 4)

        // Whatever view ResultTextViews returns for the verdict gets the wrong colour unless the
        // verdict is Correct, replacing any background it already had; a null result leaves the
        // slots unchanged.
        val vGiven1 = resultTextViews.getViewFor(answerGiven)
        if (answerGiven != Answer.Verdict.Correct && vGiven1 != null) {
            vGiven1.setBackgroundResource(R.color.weekly_challenge_result_wrong)
        }

        // The label wraps the localized time-out string in parentheses and is hidden for every
        // other verdict.
        if (answerGiven == Answer.Verdict.TimeOut ) {
            var txtTmp = "("
            txtTmp += activity.getString(R.string.ResultTimeOut)
            txtTmp += ")"
            txtTimeOut.setVisibility(View.VISIBLE)
            txtTimeOut.setText(txtTmp)
        } else {
            txtTimeOut.setVisibility(View.GONE)
        }

        // The first callback opens the question's wiki link and the last opens the report dialog
        // for it, both using the activity rather than c; PressFeedbackListener decides which
        // gesture triggers each.
        val cl: View.OnTouchListener = PressFeedbackListener(
            {
                GameScreen2.openWikiLink(activity, question) },
            0,
            R.color.selector_solutions,
            { FeedbackDialog.showReportDialog(activity, question) }
        )
        // The listener is attached to llRowHolder, so touches anywhere in that container reach it.
        llRowHolder.setOnTouchListener(cl)

        val appl = AppSettings
        // On phone layouts the question text is fixed at 18sp, overriding the layout's size.
        if (appl.isPhoneLayout) {
            txtQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }

        // Highlighting replaces the white question colour set above with GhostWhite, or with the
        // light-theme question colour when that theme is on, and applies it to all four answers as
        // well.
        if (hlQuestion) {
            var txtColor = ContextCompat.getColor(c, R.color.GhostWhite)
            if (appl.isLightTheme) {
                txtColor = ContextCompat.getColor(c, R.color.lt_text_question)
            }

            txtQuestion.setTextColor(txtColor)
            txtAnswer1.setTextColor(txtColor)
            txtAnswer2.setTextColor(txtColor)
            txtAnswer3.setTextColor(txtColor)
            txtAnswer4.setTextColor(txtColor)
        }

        return convertView
    }
}
