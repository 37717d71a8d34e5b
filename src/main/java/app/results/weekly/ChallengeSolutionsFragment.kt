/*
 * Lists the player's stored answers for one weekly challenge, one review row per question, with a
 * sort toggle at the bottom. setup binds the container, opens QuizDatabase, reads the challenge
 * date from the arguments and calls renderSolutions, which rebuilds the whole list each time.
 * Tapping the toggle flips sortDescending and renders again.
 */
package app.results.weekly

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.core.AppPreferences
import app.core.QuizDatabase
import app.ui.ImageFeedbackListener
import com.selnevik.quizPro.R
import quiz.ui.solutions.ReviewRowInflater

class ChallengeSolutionsFragment : Fragment() {
    private lateinit var quizDb: QuizDatabase
    private var context: Context? = null
    private lateinit var rowContainer: LinearLayout
    private lateinit var dataStore: AppPreferences
    private var challengeDate: String = ""
    /**
     * Passed to getWeeklyResults as the ordering flag; being public, it can be set before the
     * first render in onCreateView.
     */
    var sortDescending = false

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.challenge_solutions, parent, false) as ViewGroup
        context = activity?.applicationContext
        setup(rootView)
        return rootView
    }

    private fun renderSolutions() {
        // Clearing first is needed because every toggle renders into the same container.
        rowContainer.removeAllViews()

        val results = quizDb.getWeeklyResults(challengeDate, sortDescending)
        val inflater = ReviewRowInflater(requireActivity())

        for (result in results) {
            val question = result.getQuestion()!!
            val answer = result.getAnswerGiven()

            val row = inflater.inflateReviewRow(question, answer, false, requireContext())
            rowContainer.addView(row)
        }

        // The sort button is recreated after the rows on each render, so it stays last and its
        // icon matches the current order.
        val sortButton = createSortButton()
        rowContainer.addView(sortButton)
    }

    fun createSortButton(): View {
        val arrow = ImageView(getContext())
        if (sortDescending) {
            arrow.setImageResource(R.drawable.btn_sort_weekly_results_pressed)
        } else {
            arrow.setImageResource(R.drawable.btn_sort_weekly_results)
        }
        // ImageFeedbackListener gets the normal and pressed drawables, and its action flips the
        // order and rebuilds the list.
        arrow.setOnTouchListener(ImageFeedbackListener({ v ->
            sortDescending = !sortDescending
            renderSolutions()
        }, R.drawable.btn_sort_weekly_results, R.drawable.btn_sort_weekly_results_pressed))
        return arrow
    }

    private fun setup(rootView: ViewGroup) {
        rowContainer = rootView.findViewById<View>(R.id.llHolder) as LinearLayout
        quizDb = QuizDatabase(context)
        // The database is opened here, before renderSolutions first reads from it.
        quizDb.open()
        dataStore = AppPreferences(requireContext())
        // With no argument the date is empty.
        challengeDate = arguments?.getString("WEEKLY_CHALLENGE_DATE") ?: ""
        renderSolutions()
    }
}
