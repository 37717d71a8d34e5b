/*
 * Shows a player's weekly challenge results as a dialog: correct answers out of total with
 * percent, elapsed time, and a preliminary rank among all players. onCreateView binds the views,
 * reads the result values from the arguments, colours and fills the texts, then starts the rank
 * lookup and sets the phone text sizes. Until the preferences store reports a rank of at least 1,
 * the lookup re-polls every 500 ms on the main thread, and each retry runs only while the view is
 * still usable. A global stats-visible flag is set on view creation and cleared on dismiss.
 */
package app.results.weekly

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import com.selnevik.quizPro.R
import java.util.concurrent.TimeUnit

class WeeklyChallengeResultsDialog : DialogFragment() {

    private var headerText: TextView? = null
    private var mainLayout: View? = null

    /**
     * Created in onCreate from the context; loadRank dereferences it with !!, so a missing context
     * there throws on the first rank lookup.
     */
    private var store: AppPreferences? = null
    private var rankHeaderText: TextView? = null

    private var correctHeaderText: TextView? = null
    private var timeHeaderText: TextView? = null
    private var correctOutOfText: TextView? = null
    private var timeText: TextView? = null
    private var rankText: TextView? = null
    private var finalInfoText: TextView? = null

    // ======================= Show results ==========================================================

    private var totalMillis: Long = 0
    private var countSuccess: Int = 0
    private var totalQuestions: Int = 0
    private var percentCorrect: Int = 0
    /**
     * Becomes true whenever the "twentyQuestions" argument key exists, whatever value it holds.
     */
    private var twentyQuestions: Boolean = false
    /**
     * Stays -1 until loaded; any value below 1 keeps the retry loop going.
     */
    private var rank: Int = -1
    private var forfeited: Boolean = false

    private var dismissCallback: (() -> Unit)? = null

    override fun show(manager: FragmentManager, tag: String?) {
        if (!manager.isDestroyed) {
            super.show(manager, tag)
        }
    }

    /**
     * The callback runs inside onDismiss, before the superclass handles the dismissal.
     */
    fun setDismissCallback(onDismiss: () -> Unit) {
        this.dismissCallback = onDismiss
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = context?.let { AppPreferences(it) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The window feature must be requested before the dialog gets its content, which happens
        // later in the fragment lifecycle.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        AppSettings.setStatsVisible(false)

        if (dismissCallback != null) {
            dismissCallback!!.invoke()
        }
        super.onDismiss(dialog)
    }


    /**
     * The views must be bound before colours, texts and sizes are applied. loadRank comes after
     * populateResults, so in twenty-questions mode the rank text is already hidden when the rank
     * arrives.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.weekly_challenge_prelim_results, container, false)

        bindViews(v)

        readArguments()

        applyTextColors()

        populateResults()

        loadRank()
        applyTextSizes()

        AppSettings.setStatsVisible(true)

        return v
    }

    private fun loadRank() {

        // The rank is stored under the weekly challenge's date, which the opener passes in. An
        // invalid date falls back to a fixed date, so the lookups always get a well-formed key.
        var day = arguments?.getString("WEEKLY_CHALLENGE_DATE") ?: ""
        if (!AppUtils.isValidDate(day)) {
            day = "2017-04-30"
        }

        this.rank = store!!.getWeeklyRank(day)
        this.totalPlayers = store!!.getWeeklyPlayerCount(day)

        // No rank yet: try again shortly
        if (this.rank < 1) {
            // Each retry that still finds no rank schedules the next one, so polling continues
            // every 500 ms until a rank appears or the view stops being ready.
            scheduleRankLoad()
        } else {
            showRank()
        }
    }

    private fun scheduleRankLoad() {
        // The posted lambda holds this fragment for the delay; retryRankLoad then checks that it
        // is still usable.
        val host = this
        Handler(Looper.getMainLooper())
                .postDelayed({ app.results.weekly.WeeklyChallengeResultsDialog.Companion.retryRankLoad(host) }, 500L)
    }

    private fun showRank() {
        // Builds strings such as "22nd <OutOf> 40 <OutOfPlayers>". English ranks get a suffix (1 →
        // "1st", 12 → "12th", 22 → "22nd", 113 → "113th"); other languages get a period instead
        // ("12.").
        var rankLine = "$rank"

        if (rank == 1) {
            if (AppUtils.isEnglish()) {
                rankLine += "st"
            }
        } else if (rank == 2) {
            if (AppUtils.isEnglish()) {
                rankLine += "nd"
            }
        } else if (rank == 3) {
            if (AppUtils.isEnglish()) {
                rankLine += "rd"
            }
        } else {
            if (AppUtils.isEnglish()) {
                rankLine += if (rank % 100 in 11..13) {
                    "th"
                } else {
                    when (rank % 10) {
                        1 -> "st"
                        2 -> "nd"
                        3 -> "rd"
                        else -> "th"
                    }
                }
            }
        }

        if (!AppUtils.isEnglish()) {
            rankLine += "."
        }

        rankLine += " "

        rankLine += getString(R.string.OutOf)

        rankLine += " "
        rankLine += "$totalPlayers"

        rankLine += " "
        rankLine += getString(R.string.OutOfPlayers)

        // The percent is truncated, e.g. rank 3 of 40 gives 7 and adds "(<TopPercent> 7%)", while
        // rank 30 of 40 gives 75 and adds nothing. A player count of 0 gives an infinite double,
        // which toInt turns into Int.MAX_VALUE, so no line is added.
        val top = (100 * (rank * 1.0 / totalPlayers)).toInt()

        if (top < 50) {
            rankLine += "\n(${getString(R.string.TopPercent)} $top%)"
        }

        rankText!!.text = rankLine

        var visible = true
        if (rank == 0) {
            visible = false
        }
        if (!visible) {
            rankText!!.visibility = View.GONE
        }

    }

    /**
     * Stays -1 until loadRank reads it, and is used only when the rank line is built.
     */
    private var totalPlayers: Int = -1

    /**
     * Each field changes only when its key exists, so missing keys keep their defaults (0 or
     * false).
     */
    private fun readArguments() {

        if (arguments == null) {
            return
        }

        val args = requireArguments()

        if (args.containsKey("rTotalMillis")) {
            totalMillis = args.getLong("rTotalMillis", 0)
        }
        if (args.containsKey("rCountSuccess")) {
            countSuccess = args.getInt("rCountSuccess", 0)
        }
        if (args.containsKey("rPercentCorrect")) {
            percentCorrect = args.getInt("rPercentCorrect", 0)
        }
        if (args.containsKey("rTotalQuestions")) {
            totalQuestions = args.getInt("rTotalQuestions", 0)
        }
        if (args.containsKey("forfeited")) {
            forfeited = args.getBoolean("forfeited", false)
        }

        if (args.containsKey("twentyQuestions")) {
            twentyQuestions = true
        }

    }

    /**
     * Example: 125,340 ms gives minutes 2, seconds 5 and a remainder of 340 ms, so the result is
     * "2 <MinutesShort> 5.3 <SecondsShort>". Exactly 120,000 ms skips the seconds part and returns
     * "2 <MinutesShort> " with a trailing space.
     */
    private fun formatTime(timeMillis: Long): String {

        var st = ""

        var minutes = TimeUnit.MILLISECONDS.toMinutes(timeMillis)
        if (minutes != 0L) {
            st += "$minutes "
            st += "${getString(R.string.MinutesShort)} "
        }

        var seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis)
        seconds -= TimeUnit.MINUTES.toSeconds(minutes)

        // under a minute the seconds always show, so 450 ms gives "0.4 s"
        if (seconds != 0L || minutes == 0L) {
            st += seconds

            // milliseconds left over after whole minutes and seconds
            val dec = timeMillis - TimeUnit.MINUTES.toMillis(minutes) - TimeUnit.SECONDS.toMillis(seconds)

            if (dec > 0) {
                // tenths of a second
                val st1 = "${dec / 100}"

                var decPart = "0"

                if (st1.isNotEmpty()) {
                    decPart = st1.substring(0, 1)
                }

                // German and Spanish use a decimal comma, all other languages use a point.
                if (AppUtils.isGerman() || AppUtils.isSpanish()) {
                    st += ","
                } else {
                    st += "."
                }
                st += decPart
            }
            st += " " + getString(R.string.SecondsShort)
        }
        return st
    }

    private fun populateResults() {
        // Example: 7 of 10 correct gives "7 <OutOf> 10 (70%)". The percent comes straight from the
        // arguments and is not computed here.
        val sTotal = "$countSuccess"
        var s = sTotal
        s += " "
        s += getString(R.string.OutOf)
        s += " "
        s += "$totalQuestions"
        s += " ("
        s += "$percentCorrect"
        s += "%)"
        correctOutOfText!!.text = s

        val t = formatTime(totalMillis)
        timeText!!.text = t

        // In twenty-questions mode the header changes and the rank lines are hidden. The final
        // info text is hidden too, and its bottom margin is set to zero.
        if (twentyQuestions) {
            headerText!!.text = getString(R.string.TwentyQuestions)
            rankText!!.visibility = View.GONE
            finalInfoText!!.visibility = View.GONE
            rankHeaderText!!.visibility = View.GONE
            val lp = finalInfoText!!.layoutParams as LinearLayout.LayoutParams
            lp.bottomMargin = 0
            finalInfoText!!.requestLayout()
        }
    }

    private fun applyTextSizes() {
        // Only the phone layout overrides sizes; other layouts keep the sizes from the XML.
        if (AppSettings.isPhoneLayout()) {

            headerText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.toFloat())
            correctOutOfText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.toFloat())
            timeText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.toFloat())
            rankText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.toFloat())

            finalInfoText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.toFloat())
        }

    }

    /**
     * Each cast throws if its id is missing from the inflated layout. The rank text starts empty,
     * so nothing shows until showRank fills it.
     */
    fun bindViews(view: View) {
        headerText = view.findViewById<View>(R.id.txtHeader) as TextView
        correctOutOfText = view.findViewById<View>(R.id.txtCorrectOutOf) as TextView
        timeText = view.findViewById<View>(R.id.txtTime) as TextView
        rankText = view.findViewById<View>(R.id.txtRank) as TextView
        rankHeaderText = view.findViewById<View>(R.id.txtRankHeader) as TextView
        finalInfoText = view.findViewById<View>(R.id.txtFinalResultsInfo) as TextView

        timeHeaderText = view.findViewById<View>(R.id.txtTimeHeader) as TextView
        correctHeaderText = view.findViewById<View>(R.id.txtCorrectHeader) as TextView

        mainLayout = view.findViewById<View>(R.id.mainll1) as View

        rankText!!.text = ""

        rankHeaderText?.text = getString(R.string.PreliminaryRank)
    }

    fun isViewReady(): Boolean {
        // A delayed retry may fire after the fragment was removed or its view destroyed. This
        // check keeps loadRank from touching the store and views in that case.
        if (!isRemoving && activity != null && !isDetached && isAdded &&
                view != null) {
            return true
        }
        return false
    }

    fun applyTextColors() {
        // All texts share one colour: GhostWhite by default, or the light-theme question colour.
        var side = ContextCompat.getColor(requireContext(), R.color.GhostWhite)
        if (AppSettings.isLightTheme()) {
            side = ContextCompat.getColor(requireContext(), R.color.lt_text_question)
        }

        if (headerText != null) {
            headerText!!.setTextColor(side)
        }
        if (correctOutOfText != null) {
            correctOutOfText!!.setTextColor(side)
        }
        if (timeText != null) {
            timeText!!.setTextColor(side)
        }
        if (rankText != null) {
            rankText!!.setTextColor(side)
        }
        if (rankHeaderText != null) {
            rankHeaderText!!.setTextColor(side)
        }
        if (finalInfoText != null) {
            finalInfoText!!.setTextColor(side)
        }
        if (correctHeaderText != null) {
            correctHeaderText!!.setTextColor(side)
        }
        if (timeHeaderText != null) {
            timeHeaderText!!.setTextColor(side)
        }

        if (mainLayout != null) {
            // In the light theme this background is immediately replaced by the light gradient
            // below.
            mainLayout!!.setBackgroundResource(R.drawable.gradient_weekly_challenge)
        }
        if (AppSettings.isLightTheme()) {
            if (mainLayout != null) {
                mainLayout!!.setBackgroundResource(R.drawable.lt_gradient_weekly_challenge)
            }
        }

    }

    companion object {

        private var logTag = "WeeklyChallPrelimResults"

        /**
         * Exposes the log tag string to callers, for example as a fragment tag.
         */
        val tag: String
            get() = logTag

        private fun retryRankLoad(host: app.results.weekly.WeeklyChallengeResultsDialog) {
            // If the host is not ready, no new post is made, so the polling chain ends here.
            if (host.isViewReady())
                host.loadRank()
        }
    }

}
