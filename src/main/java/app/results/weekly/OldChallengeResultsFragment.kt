/*
 * Builds a scrolling history of the player's past weekly challenge results, grouped under year and
 * month headings. onCreateView reads the player data and starts syncChallenges, which requests
 * every completed week whose result has not been fetched and then calls buildList, either at once
 * or after a delay. buildList walks backward week by week from the current week and asks
 * buildResult for each week's stored result. It adds a row when a result exists and adds a year or
 * month heading the first time that key appears. The headings rely on the walk going newest first,
 * so each heading lands above its rows.
 */
package app.results.weekly

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.category.ChallengeResult
import app.core.AppPreferences
import app.core.AppUtils
import app.core.RemoteQuizClient
import com.selnevik.quizPro.R
import java.util.Calendar

class OldChallengeResultsFragment : Fragment() {

    private lateinit var quizDb: AppPreferences
    private var rowContainer: LinearLayout? = null
    private var padding = 0
    private var topPadding = 0
    private var context: Context? = null
    private var inflater: LayoutInflater? = null

    private var playerName: String = ""
    private var playerId: String = ""
    private var challengeDate: String = ""
    /**
     * These maps record which month and year headings are already in the container; buildList
     * replaces them on each run.
     */
    private var monthHeaderShown: HashMap<String, Boolean> = HashMap()
    private var yearHeaderShown: HashMap<Int, Boolean> = HashMap()

    private fun markMonth(calendar: Calendar) {
        monthHeaderShown.put(monthKey(calendar), true)
    }

    private fun markYear(calendar: Calendar) {
        yearHeaderShown.put(yearKey(calendar), true)
    }

    private fun syncChallenges() {
        val quizClient = RemoteQuizClient(requireActivity())
        var addedSomething = false

        for (date in quizDb.weeklyCompletedDates) {
            // Each valid completed date not yet fetched gets a request with no callback; the true
            // flag is passed to the client unchanged.
            if (AppUtils.isValidString(date) && !quizDb.isWeeklyResultFetched(date)) {
                addedSomething = true
                quizClient.requestWeeklyChallenge(date, true, null)
            }
        }

        // After any request, buildList runs after a fixed 2000 ms on the main looper rather than
        // from a request callback, so it shows whatever the preferences hold at that moment.
        if (addedSomething) {
            val activity = activity
            activity?.runOnUiThread { Handler(Looper.getMainLooper()).postDelayed({ buildList() }, 2000) }
        } else {
            buildList()
        }
    }

    private fun createMonthView(calendar: Calendar): View {
        val tv = TextView(context)
        tv.setPadding(padding, padding, padding, padding)
        tv.setTextColor(Color.WHITE)
        tv.setText(AppUtils.getMonthName(activity, calendar.get(Calendar.MONTH)))
        return tv
    }

    /**
     * The key is the year, a space and the zero-based month, so March of a year Y gives "Y 2"; a
     * null calendar maps to a single space.
     */
    private fun monthKey(calendar: Calendar?): String = if (calendar != null) {
        calendar.get(Calendar.YEAR).toString() + " " + calendar.get(Calendar.MONTH).toString()
    } else {
        " "
    }

    private fun startOfWeek(calendar: Calendar): Calendar {
        var i = 0
        // Steps back one day at a time to Sunday, at most eight steps, and changes the passed
        // calendar in place. Example: from a Wednesday it moves back three days.
        while (i < 8 && calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, -1)
            i++
        }
        return calendar
    }

    private fun createResultRow(calendar: Calendar, result: ChallengeResult): View {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(context)
        }
        // Inflating with a null parent means the row root's layout params are not applied when it
        // is added.
        val rowView = inflater!!.inflate(R.layout.row_old_chall_results, null)
        val rankText = rowView.findViewById<TextView>(R.id.txtRank)
        val percentText = rowView.findViewById<TextView>(R.id.txtPercent)
        val timeText = rowView.findViewById<TextView>(R.id.txtTime)
        val dateText = rowView.findViewById<TextView>(R.id.txtDate)

        // The date cell shows only the day of month with a colon, such as 7: for the seventh,
        // because the month comes from the heading above.
        dateText.text = calendar.get(Calendar.DAY_OF_MONTH).toString() + ":"
        rankText.text = result.getRankText()
        percentText.text = result.formatPercent(context)
        timeText.text = result.getTimeText()

        // Above 50 percent the text is made invisible rather than gone, which keeps its space in
        // the row.
        if (result.getPercentValue() > 50) {
            percentText.visibility = View.INVISIBLE
        }

        return rowView
    }

    private fun createYearView(calendar: Calendar): View {
        val tv = TextView(context)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
        tv.setTextColor(Color.WHITE)
        tv.setPadding(padding, topPadding, padding, padding)
        tv.text = calendar.get(Calendar.YEAR).toString()
        return tv
    }

    private fun yearKey(calendar: Calendar): Int = calendar.get(Calendar.YEAR)

    private fun isCutoffDate(calendar: Calendar): Boolean {
        // Months are zero-based, so this holds for January through April of the threshold year or
        // earlier, on days 1 to 29.
        return calendar.get(Calendar.YEAR) <= 2017 && calendar.get(Calendar.MONTH) <= 3 && calendar.get(Calendar.DAY_OF_MONTH) < 30
    }

    private fun buildList() {
        var calendar = Calendar.getInstance()
        // On a Sunday the walk starts from Saturday, so the week that begins today is skipped and
        // the first row is the previous week.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, -1)
        }

        val parent = rowContainer ?: return
        parent.removeAllViews()
        monthHeaderShown = HashMap()
        yearHeaderShown = HashMap()
        // working and calendar are the same object, and each step below moves it in place.
        var working = calendar

        while (!isCutoffDate(working)) {
            // Each pass snaps to the week's Sunday and formats it as yyyy-MM-dd for buildResult.
            // The final add of -1 then lands on the Saturday before, so the next pass reaches the
            // previous Sunday.
            working = startOfWeek(working)
            val date = AppUtils.formatCalendar(working, "yyyy-MM-dd")
            val result = buildResult(quizDb, date)
            if (result != null) {
                // Headings are added before the row so they sit above the first row of their year
                // and month.
                if (!isYearShown(working)) {
                    parent.addView(createYearView(working))
                    markYear(working)
                }

                if (!isMonthShown(working)) {
                    parent.addView(createMonthView(working))
                    markMonth(working)
                }

                val row = createResultRow(working, result)
                parent.addView(row)
            }
            working.add(Calendar.DATE, -1)
        }
    }

    private fun isMonthShown(calendar: Calendar): Boolean = monthHeaderShown[monthKey(calendar)] ?: false

    private fun isYearShown(calendar: Calendar): Boolean = yearHeaderShown[yearKey(calendar)] ?: false

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.challenge_old_results, parent, false) as ViewGroup
        context = activity?.applicationContext
        rowContainer = rootView.findViewById<View>(R.id.llHolder) as LinearLayout
        challengeDate = arguments?.getString("WEEKLY_CHALLENGE_DATE") ?: ""
        // Paddings are in pixels, converted from 10 dp and 20 dp; the larger one is the top
        // padding of year headings.
        padding = AppUtils.dpToPixelsCached(activity, 10)
        topPadding = AppUtils.dpToPixelsCached(activity, 20)

        quizDb = AppPreferences(requireActivity())
        playerName = quizDb.getUserName()
        playerId = quizDb.weeklyUserId

        // syncChallenges needs quizDb and rowContainer, so it runs after both are set.
        syncChallenges()

        return rootView
    }

    companion object {

        // Returns null when no stored result exists for the given week
        fun buildResult(db: AppPreferences?, date: String?): ChallengeResult? {
            val result = ChallengeResult()
            result.setWeeklyChallengeDate(date!!)
            result.setResultCount(db!!.getWeeklyResultCount(date))
            result.setQuestionCount(db.getWeeklyResultQuestionCount(date))
            result.setTotalMillis(db.getWeeklyResultMillis(date))
            result.setRank(db.getWeeklyRank(date))
            result.setPlayerCount(db.getWeeklyPlayerCount(date))
            result.compute()
            // compute() runs before this check, and a week counts as played only when both the
            // stored time and the result count are positive; otherwise the result is discarded.
            if (result.getTotalMillis() > 0 && result.getResultCount() > 0) {
                return result
            }
            return null
        }
    }
}
