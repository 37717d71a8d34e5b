/*
 * Drives a three-mode rating panel inside an activity: a line chart of recent scores for the
 * current level, a chart over all levels, and a histogram of ratings across players. The view
 * references are filled by bindViews and bindTabs, and both must run before resizeCharts or
 * selectMode, which dereference the charts. selectMode records the mode, hides every chart and
 * caption through hideCharts, shows one chart, and then restyles the tab bar. Each chart's data is
 * loaded inside a coroutine on logic's default scope and applied to the views through
 * runOnUiThread. AppSettings flags pick the data source: timer mode reads progress-score fields,
 * and otherwise user ratings are read.
 */
package app.ratings

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quiz.MGame.RoundController
import com.selnevik.quiz.UI.ChartViews.ChartViewAllLevels
import com.selnevik.quiz.UI.ChartViews.LineChartView
import com.selnevik.quiz.UI.ChartViews.RatingDistribution
import com.selnevik.quizPro.R
import app.core.AppSettings
import app.core.AppUtils
import kotlinx.coroutines.launch
import app.banner.ProgressBanner
import app.ui.FadeHelper
import app.ui.PressFeedbackListener
import java.util.Arrays

/**
 * Holds the chart and tab views of one activity; logic supplies the activity, the user settings,
 * the question database and the coroutine scope.
 */
class RatingChartController(val logic: GameLogic) {

    /**
     * Null until bindViews runs; the setters are private, so only this class assigns the chart
     * views.
     */
    var ratingDistribution: RatingDistribution? = null
        private set
    var allLevelsChart: ChartViewAllLevels? = null
        private set
    var lineChart: LineChartView? = null
        private set
    private var tabCurrent: TextView? = null
    private var tabAllLevels: TextView? = null
    /**
     * Publicly readable because checkRatingDistribution collapses this tab when no distribution
     * data exists.
     */
    var tabDistribution: TextView? = null
        private set
    private var chartInfo: TextView? = null
    private var percentProgress: LinearLayout? = null
    private var averageEloLayout: LinearLayout? = null

    /**
     * Each mode maps to one show method and to one tab in selectMode.
     */
    enum class ChartMode { Current, Levels, AllPlayers }

    /**
     * Last selected mode, starting at Current; reselectMode replays it.
     */
    private var mode: ChartMode = ChartMode.Current

    /**
     * Passed as the second argument to FadeHelper.showWithFadeInThen when the percent caption
     * fades in.
     */
    val displaySize = 400

    /**
     * Gives all three charts the same height: half the screen height in landscape and a third in
     * portrait, so an 1800 px portrait screen yields 600 px. When the screen height is reported as
     * zero or less, 300 dp converted to pixels is used instead.
     */
    fun resizeCharts() {
        var screenHeight = AppUtils.getScreenHeight(logic.getActivity())
        if (screenHeight <= 0) {
            screenHeight = AppUtils.dpToPixelsCached(logic.getActivity(), 300)
        }

        val height: Int = if (AppUtils.isLandscape(logic.getActivity())) {
            screenHeight / 2
        } else {
            screenHeight / 3
        }

        AppUtils.logDebug("ooo HEIGHT : " + height.toString())

        // The params are assigned back to the view because setting View.layoutParams requests a
        // new layout, while mutating the object alone does not.
        var layoutParams = lineChart!!.layoutParams
        layoutParams.height = height
        lineChart?.layoutParams = layoutParams

        layoutParams = ratingDistribution!!.layoutParams
        layoutParams.height = height
        ratingDistribution?.layoutParams = layoutParams

        layoutParams = allLevelsChart!!.layoutParams
        layoutParams.height = height
        allLevelsChart?.layoutParams = layoutParams
    }

    /**
     * Each cast to a non-null chart type throws if the id is missing from the current layout.
     */
    fun bindViews() {
        ratingDistribution = logic.getActivity().findViewById<View>(R.id.graphRatingDistro) as RatingDistribution
        allLevelsChart = logic.getActivity().findViewById<View>(R.id.chartAllLevels) as ChartViewAllLevels
        lineChart = logic.getActivity().findViewById<View>(R.id.graph) as LineChartView
    }

    /** Tab bar for the chart modes (Current / All levels / Distribution). */
    fun bindTabs() {
        // These lookups may return null, so every later use goes through safe calls;
        // percentProgress and chartInfo are also toggled by hideCharts and showCurrent.
        tabCurrent = logic.getActivity().findViewById(R.id.btnTabCurrent)
        tabAllLevels = logic.getActivity().findViewById(R.id.btnTabAllLevels)
        tabDistribution = logic.getActivity().findViewById(R.id.btnTabDistribution)
        chartInfo = logic.getActivity().findViewById(R.id.txtChartInfo)
        percentProgress = logic.getActivity().findViewById(R.id.llPercentProgress)

        val ats = AppSettings
        // Phone layouts get 20 and others 16; this uses dip, while the progress and average
        // captions use sp.
        val textSize = if (ats.isPhoneLayout()) 20f else 16f
        tabCurrent?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        tabAllLevels?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        tabDistribution?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)

        val textColor: Int
        val normalBg: Int
        val pressedBg: Int
        if (ats.isLightTheme()) {
            textColor = Color.BLACK
            // Both values are resource ids; in the dark theme the pressed background is a
            // drawable, which setBackgroundResource also accepts.
            normalBg = R.color.buttonlightershade
            pressedBg = R.color.mtab_selected_light
        } else {
            textColor = Color.WHITE
            normalBg = R.color.button
            pressedBg = R.drawable.selected_gradient
        }

        // Requires non-null user settings; the tab label shows the level number after the
        // localized prefix.
        tabCurrent?.text = logic.getActivity().getString(R.string.LevelX) + " " + logic.getUserSettings()!!.getLevel()

        var allLevelsLabel = logic.getActivity().getString(R.string.TabAllLevels)
        // The diameter sign is prefixed to the all-levels label only when the timer display is
        // off.
        if (!ats.isShowTimer()) {
            allLevelsLabel = "⌀ $allLevelsLabel"
        }
        tabAllLevels?.text = allLevelsLabel

        tabAllLevels?.visibility = View.VISIBLE

        tabCurrent?.setTextColor(textColor)
        tabAllLevels?.setTextColor(textColor)
        tabDistribution?.setTextColor(textColor)

        tabCurrent?.setBackgroundResource(normalBg)
        tabAllLevels?.setBackgroundResource(normalBg)
        tabDistribution?.setBackgroundResource(normalBg)

        // Tab actions go through a touch listener that also receives the normal and pressed
        // backgrounds.
        tabCurrent?.setOnTouchListener(PressFeedbackListener({ selectCurrent() }, normalBg, pressedBg))
        tabAllLevels?.setOnTouchListener(PressFeedbackListener({
            AppUtils.logDebug("vvv btnTabAllLevels ON CLICK")
            selectAllLevels()
        }, normalBg, pressedBg))
        tabDistribution?.setOnTouchListener(PressFeedbackListener({ selectDistribution() }, normalBg, pressedBg))
    }

    /**
     * Shows the chart first, because each show method hides everything else, then restyles the
     * tabs; selectMode(Levels), for example, runs showAllLevels and then leaves only tabAllLevels
     * bold.
     */
    fun selectMode(mode: ChartMode) {
        this.mode = mode
        when (mode) {
            ChartMode.Current -> showCurrent()
            ChartMode.Levels -> showAllLevels()
            ChartMode.AllPlayers -> showDistribution()
        }
        // Every tab is reset before one is highlighted, so at most one tab looks selected.
        unselectAllTabs()
        when (mode) {
            ChartMode.Current -> styleSelectedTab(tabCurrent)
            ChartMode.Levels -> styleSelectedTab(tabAllLevels)
            ChartMode.AllPlayers -> styleSelectedTab(tabDistribution)
        }
    }

    fun unselectAllTabs() {
        styleUnselectedTab(tabCurrent)
        styleUnselectedTab(tabAllLevels)
        styleUnselectedTab(tabDistribution)
    }

    /**
     * A null tab is ignored because every call is a safe call.
     */
    fun styleSelectedTab(tab: TextView?) {
        val ats = AppSettings
        if (ats.isLightTheme()) {
            tab?.setBackgroundResource(R.color.mtab_selected_light)
            tab?.setTextColor(ContextCompat.getColor(logic.getActivity(), R.color.mtab_text_selected_light))
            tab?.setTypeface(null, Typeface.BOLD)
        } else {
            tab?.setBackgroundResource(R.color.mtab_selected)
            tab?.setTextColor(ContextCompat.getColor(logic.getActivity(), R.color.mtab_text_selected))
            tab?.setTypeface(null, Typeface.BOLD)
        }
    }

    /**
     * Both themes end by resetting the typeface to normal, undoing the bold set by
     * styleSelectedTab.
     */
    fun styleUnselectedTab(tab: TextView?) {
        val ats = AppSettings
        if (ats.isLightTheme()) {
            tab?.setBackgroundResource(R.color.mtab_unselected_light)
            tab?.setTextColor(ContextCompat.getColor(logic.getActivity(), R.color.mtab_text_unselected_light))
        } else {
            tab?.setBackgroundResource(R.color.mtab_unselected)
            tab?.setBackgroundResource(R.color.button)
            tab?.setTextColor(Color.WHITE)
        }
        tab?.setTypeface(null, Typeface.NORMAL)
    }

    /** Shows this level's graph — the "Current" mode. */
    fun selectCurrent() = selectMode(ChartMode.Current)

    /** Shows the graph over all levels — the "All levels" mode. */
    fun selectAllLevels() = selectMode(ChartMode.Levels)

    /** Shows the distribution of ratings of all players. */
    fun selectDistribution() = selectMode(ChartMode.AllPlayers)

    /** Re-applies the current mode. */
    fun reselectMode() = selectMode(mode)

    /** Shows the percent-progress caption, or hides it when there is no progress text. */
    fun showPercentProgress() {
        val progressLabel: TextView = logic.getActivity().findViewById(R.id.txtPercentProgressLabel)
        val progressText: TextView = logic.getActivity().findViewById(R.id.txtPercentProgress)
        // Both views stay INVISIBLE, keeping their space, until the asynchronously computed text
        // arrives.
        progressLabel.visibility = View.INVISIBLE
        progressText.visibility = View.INVISIBLE

        val ats = AppSettings
        // Offline users without isNumberPlayedScreenPro get both views collapsed, and no coroutine
        // is launched.
        if (ats.isOffline() && !logic.getUserSettings()!!.isNumberPlayedScreenPro()) {
            progressLabel.visibility = View.GONE
            progressText.visibility = View.GONE
            return
        }

        if (ats.isLightTheme()) {
            progressLabel.setTextColor(Color.BLACK)
            progressText.setTextColor(Color.BLACK)
        } else {
            progressLabel.setTextColor(Color.WHITE)
            progressText.setTextColor(Color.WHITE)
        }

        val textSize = if (ats.isPhoneLayout()) 20f else 16f
        progressLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)

        // formatPercent runs in the coroutine, and the result is applied on the UI thread: a valid
        // string fades both views in, and anything else collapses them.
        logic.getDefaultScope().launch {
            val text = ProgressBanner.formatPercent(logic, 1)
            logic.getActivity().runOnUiThread {
                if (AppUtils.isValidString(text)) {
                    progressText.text = text
                    FadeHelper.showWithFadeInThen(progressLabel, displaySize, null)
                    FadeHelper.showWithFadeInThen(progressText, displaySize, null)
                } else {
                    progressLabel.visibility = View.GONE
                    progressText.visibility = View.GONE
                }
            }
        }
    }

    fun showAverageEloRating() {
        // Stored in a field so hideCharts and showCurrent can toggle it; before this method runs,
        // those calls skip the null layout.
        averageEloLayout = logic.getActivity().findViewById(R.id.llAverageEloRating)
        val txtLabelAverageEloRating: TextView = logic.getActivity().findViewById(R.id.txtLabelAverageEloRating)
        val btnAverageEloRating: TextView = logic.getActivity().findViewById(R.id.btnAverageEloRating)
        val txtTopPercentAverageElo: TextView = logic.getActivity().findViewById(R.id.txtTopPercentAverageElo)

        val ats = AppSettings
        if (ats.isLightTheme()) {
            txtLabelAverageEloRating.setTextColor(Color.BLACK)
            btnAverageEloRating.setTextColor(Color.BLACK)
            txtTopPercentAverageElo.setTextColor(Color.BLACK)
        } else {
            txtLabelAverageEloRating.setTextColor(Color.WHITE)
            btnAverageEloRating.setTextColor(Color.WHITE)
            txtTopPercentAverageElo.setTextColor(Color.WHITE)
        }

        val fontSize = if (ats.isPhoneLayout()) 20f else 16f
        txtLabelAverageEloRating.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        btnAverageEloRating.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        txtTopPercentAverageElo.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)

        logic.getDefaultScope().launch {
            // Requires a non-null question database; the average is read inside the coroutine and
            // shown on the UI thread.
            val averageRating = logic.getQuestionDb()!!.getAverageRating()

            logic.getActivity().runOnUiThread {
                // Only an average above 600 is written to the view; otherwise the label, value and
                // percent views are collapsed, and the percent view ends GONE in both branches.
                if (averageRating > 600) {
                    btnAverageEloRating.text = averageRating.toString()
                } else {
                    txtLabelAverageEloRating.visibility = View.GONE
                    btnAverageEloRating.visibility = View.GONE
                    txtTopPercentAverageElo.visibility = View.GONE
                }
                txtTopPercentAverageElo.visibility = View.GONE
            }
        }
    }

    /**
     * Joins three localized fragments around the percentage, so a value of 73 becomes "… … 73% …";
     * it requires ratingDistribution to be bound.
     */
    private fun showChartInfo(activity: Activity) {
        ratingDistribution!!.betterThanPercentOfUserRating
        val xSmall = activity.getString(R.string.RatingChartBottom1)
        val xThan = activity.getString(R.string.RatingChartBottom2)
        val percent = ratingDistribution!!.betterThanPercentOfUserRating.toString() + "%"
        val xYourRatingWorst = activity.getString(R.string.RatingChartBottom3)
        val result = "$xSmall $xThan $percent $xYourRatingWorst"
        chartInfo?.text = result
        chartInfo?.visibility = View.VISIBLE
    }

    /**
     * Collapses every chart plus the caption and average views, so each show method starts from an
     * empty panel.
     */
    private fun hideCharts() {
        ratingDistribution?.visibility = View.GONE
        allLevelsChart?.visibility = View.GONE
        lineChart?.visibility = View.GONE
        percentProgress?.visibility = View.GONE
        chartInfo?.visibility = View.GONE
        averageEloLayout?.visibility = View.GONE
    }

    /**
     * The line chart becomes visible at once and receives its data later; the percent caption and
     * the average layout are shown in this mode only.
     */
    fun showCurrent() {
        hideCharts()
        lineChart?.visibility = View.VISIBLE

        logic.getDefaultScope().launch {
            val scores = buildScoreArray()
            val storedAppRating = logic.getUserSettings()!!.getMedianRating()
            val ats = AppSettings
            // The chart scrolls to the stored rating only when offline with the timer display off.
            val scrollToAppRating = ats.isOffline() && !ats.isShowTimer()
            val density = AppUtils.getDensity(logic.getActivity())

            logic.getActivity().runOnUiThread {
                lineChart?.setChartData(scores, storedAppRating, scrollToAppRating, density)
            }
        }

        percentProgress?.visibility = View.VISIBLE
        averageEloLayout?.visibility = View.VISIBLE
    }

    fun showAllLevels() {
        hideCharts()
        allLevelsChart?.visibility = View.VISIBLE

        // getLevels(true, true) runs inside the coroutine, and the resulting list is passed to the
        // chart together with the screen density.
        logic.getDefaultScope().launch {
            val list = queryRatingList()

            logic.getActivity().runOnUiThread {
                val chart = allLevelsChart
                chart?.setLevels(list, AppUtils.getDensity(logic.getActivity()))
            }
        }
    }

    fun showDistribution() {
        hideCharts()
        ratingDistribution?.visibility = View.VISIBLE

        // The matrix is read in the coroutine, and the user rating, data and caption are applied
        // on the UI thread.
        logic.getDefaultScope().launch {
            val ratings = queryRatingMatrix()

            logic.getActivity().runOnUiThread {
                val ats = AppSettings
                // The stored median rating is used unless the timer display is on; then it is the
                // exam score when intra-level and the practice score otherwise.
                var userRating = logic.getUserSettings()!!.getMedianRating()
                if (ats.isShowTimer()) {
                    userRating = if (ats.isIntraLevel()) {
                        ats.getExamStats().getScore()
                    } else {
                        ats.getPracticeStats().getScore()
                    }
                }
                ratingDistribution?.updateUserRating(userRating, false)

                ratingDistribution?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                ratingDistribution?.setScreenScale(AppUtils.getDensity(logic.getActivity()))

                // New data is set only when rows exist and no fetch is due; otherwise the chart
                // keeps whatever data it already held.
                if (ratings.isNotEmpty() && !logic.getUserSettings()!!.isRatingDistributionFetchDue()) {
                    ratingDistribution?.setData(ratings, false)
                }

                // The caption is shown even when no new data was set, using the chart's current
                // betterThanPercentOfUserRating.
                showChartInfo(logic.getActivity())
                ratingDistribution?.invalidate()
            }
        }
    }

    private fun queryRatingList() = logic.getQuestionDb()!!.getLevels(true, true)

    /**
     * Rows are [rating, count] pairs; an empty result makes checkRatingDistribution hide the
     * distribution tab.
     */
    private fun queryRatingMatrix(): Array<IntArray> {
        val matrix: Array<IntArray>
        val ats = AppSettings
        if (ats.isShowTimer()) {
            // Timer mode uses the intra-level distribution only when intra-level and
            // RoundController.maxRoundNumber is 1000. Timer distributions are condensed, while the plain
            // rating distribution is returned as stored.
            matrix = if (ats.isIntraLevel() && RoundController.maxRoundNumber == 1000) {
                logic.getUserSettings()!!.getIntraLevelScoreDistribution()
            } else {
                logic.getUserSettings()!!.getProgScoreDistribution()
            }
            return condenseRatings(matrix)
        } else {
            return logic.getUserSettings()!!.getRatingDistribution()
        }
    }

    /** Builds the per-question score array used by the current-level line chart. */
    fun buildScoreArray(): FloatArray {
        val all = ArrayList<Float>()

        val ats = AppSettings
        // Timer intra-level mode prepends 0, so the line starts from zero.
        if (ats.isShowTimer() && ats.isIntraLevel()) {
            all.add(0f)
        }

        val questionDb = logic.getQuestionDb()
        val numberQuestions = 10000
        // Reads up to 10000 log rows for the user's level and walks them from the last row to the
        // first; an empty cursor skips the loop because isBeforeFirst is true when there are zero
        // rows.
        val cursor = questionDb?.getLogsForLevel(numberQuestions, logic.getUserSettings()!!.getLevel(), false)
        if (cursor != null) {
            val length = cursor.count
            var maxScore = 800f
            cursor.moveToLast()

            // The plotted column depends on the mode: the intra-level progress score, the progress
            // score, or the user rating.
            val colIDNewVal = if (ats.isShowTimer()) {
                if (ats.isIntraLevel()) cursor.getColumnIndex("newIntraLevelProgScore")
                else cursor.getColumnIndex("newProgScore")
            } else {
                cursor.getColumnIndex("newUserRating")
            }

            val preList = ArrayList<Float>()

            // Bucket size is one hundredth of the row count and at least 1, so 350 rows give 3 and
            // 50 rows give 1.
            var showLatestQuestionsExplicitly = length / 100
            if (showLatestQuestionsExplicitly <= 0) {
                showLatestQuestionsExplicitly = 1
            }

            var i = 0
            while (!cursor.isBeforeFirst) {
                val score = cursor.getFloat(colIDNewVal)

                if (!ats.isShowTimer() && score > maxScore) {
                    maxScore = score
                }

                // Only i == length - 1, which is the cursor's first row, passes this test and is
                // added unaveraged; every other value is buffered in preList.
                if (i > length - 2) {
                    AppUtils.logDebug("iii LIST ADD: $score")
                    all.add(score)
                } else {
                    preList.add(score)
                    // At each positive multiple of the bucket size, the buffer's average is
                    // appended; with a bucket of 3, rows 0 to 3 form the first average and rows 4
                    // to 6 the next. A non-positive average leaves the buffer to keep growing, and
                    // values still buffered at the end are not added.
                    if (i % showLatestQuestionsExplicitly == 0 && i > 0) {
                        val average = averageOf(preList)
                        if (average > 0) {
                            AppUtils.logDebug("iii LIST ADD AVERAGE: $average")
                            all.add(average)
                            preList.clear()
                        }
                    }

                }
                i++
                cursor.moveToPrevious()
            }

            cursor.close()
        }

        AppUtils.logDebug("iii FINAL LIST SIZE: " + all.size)
        val data = all.toFloatArray()
        AppUtils.logDebug("iii FINAL ARRAY SIZE: " + data.size)
        for (item in data) {
            AppUtils.logDebug("iii ARRAY: ITEM: $item")
        }

        return data
    }

    /**
     * An empty list returns 0, which buildScoreArray treats as non-positive and does not append.
     */
    private fun averageOf(list: List<Number>): Float {
        if (list.isEmpty()) return 0f
        var sum = 0.0f
        for (num in list) sum += num.toFloat()
        return sum / list.size
    }

    /**
     * Only hides the distribution tab when the matrix is empty; nothing here shows the tab again.
     */
    fun checkRatingDistribution() {
        logic.getDefaultScope().launch {
            val result = queryRatingMatrix()

            if (result.isEmpty()) {
                logic.getActivity().runOnUiThread {
                    AppUtils.logDebug("aaaa fetchRatingDistribution: is empty")
                    tabDistribution?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sorts the distribution histogram by rating and keeps the rows until the
     * cumulative player count passes 99% of all players.
     */
    fun condenseRatings(ratingDistribution: Array<IntArray>): Array<IntArray> {
        // Sorts the caller's array in place, ascending by rating.
        if (ratingDistribution.size > 1) {
            Arrays.sort(ratingDistribution, RatingRowComparator())
        }

        var totalPlayers = 0
        // Every row needs at least two elements: the rating at index 0 and the player count at
        // index 1.
        for (row in ratingDistribution) totalPlayers += row[1]

        // The highest-rated rows covering the last 1% of players are cut off.
        val total = totalPlayers.toDouble()
        // Counts of 500, 480 and 20 give a total of 1000 and a cutoff of 990; the cumulative sums
        // 500, 980 and 1000 keep the first two rows, because the row that crosses the cutoff is
        // excluded. Empty input yields an empty result.
        val topCutoff = total - 0.01 * total

        val condensed = ArrayList<IntArray>()
        var cumulative = 0
        for (row in ratingDistribution) {
            val rating = row[0]
            val countAtRating = row[1]
            cumulative += countAtRating
            if (cumulative > topCutoff) break
            condensed.add(intArrayOf(rating, countAtRating))
        }

        // Returns freshly allocated rows that share no arrays with the input.
        val result = Array(condensed.size) { IntArray(2) }
        for (i in result.indices) {
            result[i] = intArrayOf(condensed[i][0], condensed[i][1])
        }
        return result
    }

    /**
     * Does nothing in debug mode; a due rating send in timer mode takes priority and returns
     * early, and otherwise a due distribution fetch takes priority over the weekly fetch.
     */
    fun requestRatingUpdate() {
        if (AppUtils.isDebugMode()) return

        val dataStored = AppSettings

        if (dataStored.isShowTimer() && logic.getUserSettings() != null && logic.getUserSettings()!!.isRatingsSendDue()) {
            logic.getAchievementsManager()?.sendRatingUpdate()
            return
        }

        if (logic.getUserSettings()!!.isRatingDistributionFetchDue()) {
            logic.getAchievementsManager()?.requestAverageRating(null, true)
        } else if (logic.getUserSettings()!!.isWeeklyFetchDue()) {
            logic.getAchievementsManager()?.requestAverageRating(null, false)
        }
    }

    /**
     * Orders rows ascending by rating; compareTo avoids the overflow that subtracting two ints
     * could cause.
     */
    class RatingRowComparator : Comparator<IntArray> {
        override fun compare(ints: IntArray, ints2: IntArray): Int {
            return ints[0].compareTo(ints2[0])
        }
    }

    companion object
}
