/*
 * Decides after each question whether a progress banner is due and, if so, shows the question
 * count, progress percentage and level over the game screen for a few seconds. show() asks
 * pickAchievement for a milestone, which weighs the rounds played since construction against
 * minQuestions and the 25- or 50-round interval, then fills the views; their texts are built on
 * the default scope and set on the main scope. A main-looper Handler then runs the timeline: at
 * 700 ms the game advances and the texts fade in, at 2800 ms (3800 with the upgrade label) they
 * fade out, and 700 ms later the game layout is animated back and running clears. The companion
 * works out the percentage from question database counts and formats it.
 */
package app.banner

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.category.QuizConfig
import app.core.AppSettings
import app.core.AppUtils
import app.core.GameTimings
import app.core.Scheduler
import app.core.TypefaceCache
import app.dialog.InfoDialog
import app.layouts.BannerViews
import app.ui.FadeHelper
import app.ui.PressFeedbackListener
import com.selnevik.quiz.MGame.GameLogic
import com.selnevik.quiz.MGame.QuestionPreparer
import com.selnevik.quiz.MGame.RoundController
import com.selnevik.quizPro.R
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Shows a periodic progress-tracker banner between questions (every 25/50 questions).
 * Displays milestone info, question counts and progress with fade transitions.
 */
class ProgressBanner(val logic: GameLogic) {

    /**
     * Only one kind of banner exists, so every text builder below returns text only for this
     * constant and an empty string otherwise.
     */
    enum class Achievement {
        xQuestionsPlayed
    }

    /**
     * Built on the first show() and kept for later shows, so the same views are reused each time.
     */
    private var viewHolder: BannerViews? = null
    var questionsPlayedView: TextView? = null
        private set
    var percentView: TextView? = null
        private set
    var levelView: TextView? = null
        private set
    private var upgradeView: TextView? = null

    /**
     * True from a successful show() until onFadeDone, 700 ms after the fade-out starts; update()
     * only refreshes texts while it is set.
     */
    private var running = false
    private var dark = false
    private var showUpgrade = false

    /**
     * Round count when this object was created; getQuestionsSinceStart subtracts it so that a
     * banner needs minQuestions new rounds in this session.
     */
    private val startQuestions = AppSettings.instance.roundNumber
    private var minQuestions = 5

    private var lastPlayedCount = 0
    /**
     * Used in milliseconds both as the fade duration and as the delay before advancing, fading in
     * and finishing.
     */
    private val animDelay = 700
    private val longDelay = 2800L

    fun isRunning(): Boolean {
        return running
    }

    /**
     * The banner's progress is the rounds played since this object was created; max is how many
     * it takes before a banner may show (pickAchievement). The game sets it with each question.
     */
    fun setMaxProgress(max: Int) {
        minQuestions = max
    }

    /**
     * After each answer: a banner on screen gets its texts again, so they count that answer. May
     * be called off the main thread; the views are set on it.
     */
    fun update() {
        // With no banner on screen there is nothing to refresh, so the call does nothing.
        if (running) {
            logic.getActivity().runOnUiThread { loadAchievementText(Achievement.xQuestionsPlayed) }
        }
    }

    /**
     * Shows the banner if a milestone was reached.
     *
     * @return true when shown, false if not
     */
    fun show(): Boolean {
        // Returning before running is set leaves the game flow untouched when no milestone is due.
        val nextChallenge = pickAchievement() ?: return false
        running = true
        logic.getGameScreen()?.setChallengeMode(animDelay)

        val handler = Handler(Looper.getMainLooper())

        // The next question is prepared behind the banner at the same moment the texts start to
        // fade in.
        handler.postDelayed({ finishLevel() }, animDelay.toLong())

        if (viewHolder == null) {
            viewHolder = BannerViews(logic.getActivity(), logic.getGameScreen()?.gameImageSet)
        }

        // Safe to force: the field was filled just above if it was null.
        val vh = viewHolder!!
        questionsPlayedView = vh.questionsView
        percentView = vh.percentView
        levelView = vh.levelView
        upgradeView = vh.upgradeView

        // Colors, texts and typeface are applied before the views fade in, so the first visible
        // frame already shows them.
        applyTextColors()
        loadAchievementText(nextChallenge)
        applyTypeface()

        // This hides the upgrade label, and fadeOutViews brings it back only when showUpgrade is
        // true, so it must run before that post fires.
        setupClickListener()

        // Stored in the field because scheduleFadeIn and fadeOutViews read it later and it must
        // stay the same for the whole showing.
        val showUpgrade = this.shouldShowUpgrade()
        this.showUpgrade = showUpgrade

        handler.postDelayed({ fadeOutViews() }, animDelay.toLong())

        this.scheduleFadeIn(handler)

        return true
    }

    private fun finishLevel() {
        logic.advanceToNextQuestion(0, false)
    }

    private fun fadeOutViews() {
        // Despite the name, this fades the banner texts in; fadeInViews below hides them.
        FadeHelper.showWithFadeIn(questionsPlayedView, animDelay)
        FadeHelper.showWithFadeIn(percentView, animDelay)
        FadeHelper.showWithFadeIn(levelView, animDelay)
        if (showUpgrade) {
            FadeHelper.showWithFadeIn(upgradeView, animDelay)
        }
    }


    private fun fadeInViews(handler: Handler) {
        FadeHelper.hideWithFadeOut(questionsPlayedView, animDelay)
        FadeHelper.hideWithFadeOut(percentView, animDelay)
        FadeHelper.hideWithFadeOut(levelView, animDelay)
        // The upgrade label is faded out only if it was actually shown; otherwise it is just set
        // to GONE so it takes no space.
        if (upgradeView?.visibility == View.VISIBLE) {
            FadeHelper.hideWithFadeOut(upgradeView, animDelay)
        } else {
            upgradeView?.visibility = View.GONE
        }

        // running stays true until this runs, so update() keeps refreshing texts during the
        // fade-out.
        handler.postDelayed({ onFadeDone() }, animDelay.toLong())

        logic.getActivity().runOnUiThread { this.refreshBanner() }
    }

    private fun onFadeDone() {
        logic.getGameScreen()?.animateGameLayout(animDelay)
        running = false
    }

    fun refreshBanner() {
        logic.refreshRatingHeader()
    }

    fun setDark(dark: Boolean) {
        this.dark = dark
    }

    fun scheduleFadeIn(handler: Handler) {
        var delay = longDelay
        if (showUpgrade) {
            // The upgrade label gets one extra second on screen, so the fade-out starts at 3800 ms
            // instead of 2800 ms after show().
            delay += 1000
        }
        handler.postDelayed({ fadeInViews(handler) }, delay)
    }

    fun setupClickListener() {
        upgradeView?.visibility = View.GONE
        // Tapping the label opens the info dialog; the two colors are passed to the press-feedback
        // listener.
        upgradeView?.setOnTouchListener(
            PressFeedbackListener(
                { showInfoDialog() },
                R.color.btnok_bg,
                R.color.selector,
            )
        )
    }

    fun onDetach() {
        // nothing to clean up
    }

    fun loadAchievementText(mAchievement: Achievement) {
        val theSkey = mAchievement

        // The three texts may read the question database through computePercent, so they are built
        // on the default scope and only assigned to the views on the main scope.
        logic.getDefaultScope().launch {
            val qText = getQuestionsText(theSkey)
            val ptext = getPercentText(theSkey)
            val levelText = getLevelText(theSkey)

            logic.getMainScope().launch {
                questionsPlayedView?.text = qText
                percentView?.text = ptext
                levelView?.text = levelText
            }
        }

        // Set right away on the calling thread, unlike the other three texts; update() and show()
        // both call this on the main thread.
        upgradeView?.text = getUpgradeLabel()
    }

    fun applyTypeface() {
        questionsPlayedView?.typeface = TypefaceCache.getRobotoMediumTypeface(logic.getActivity())
        percentView?.typeface = TypefaceCache.getRobotoMediumTypeface(logic.getActivity())
        levelView?.typeface = TypefaceCache.getRobotoMediumTypeface(logic.getActivity())
        upgradeView?.typeface = TypefaceCache.getRobotoMediumTypeface(logic.getActivity())
    }

    fun showInfoDialog() {
        val dialog = InfoDialog()
        dialog.setResultListener { }
        dialog.isCancelable = true
        val ft = logic.getActivity().supportFragmentManager
        dialog.show(ft, InfoDialog.tag)
    }

    fun applyTextColors() {
        // Only the three info texts follow the theme; the upgrade label is not recolored here.
        if (AppSettings.instance.isLightTheme) {
            questionsPlayedView?.setTextColor(Color.BLACK)
            percentView?.setTextColor(Color.BLACK)
            levelView?.setTextColor(Color.BLACK)
        } else {
            questionsPlayedView?.setTextColor(Color.WHITE)
            percentView?.setTextColor(Color.WHITE)
            levelView?.setTextColor(Color.WHITE)
        }
    }

    fun shouldShowUpgrade(): Boolean {
        if (AppSettings.instance.isOffline) return false
        val settings = AppSettings.instance
        // Not early in the game
        if (settings.roundNumber < 75) return false
        // Past the offline and round-75 checks, the label shows only when
        // AppUtils.randomInRange(0, 5) returns 1.
        val randomUpgrade = AppUtils.randomInRange(0, 5)

        return when {
            randomUpgrade == 1 -> true
            else -> false
        }
    }

    fun getMilestoneInterval(): Int {
        val levelNumber = AppSettings.instance.levelNumber
        // Example: at level 30 a banner falls on rounds 25, 50, 75…; from level 60 on only on 50,
        // 100, 150….
        if (levelNumber < 60) return 25

        return 50
    }

    fun isMilestoneWithOffset(offset: Int): Boolean {
        val numberPlayed = AppSettings.instance.roundNumber
        val number_oow = numberPlayed + offset
        val showingInterval = getMilestoneInterval()

        // Example: 48 rounds played, offset 2 and interval 25 give 50 % 25 == 0, so true.
        return number_oow % showingInterval == 0
    }

    fun pickAchievement(): Achievement? {
        // In debug mode with the scheduler enabled, every positive multiple of 3 rounds shows a
        // banner and skips all other checks, including the repeat guard in playedMilestoneReached.
        if (AppUtils.isDebugMode() && Scheduler.instance.isEnabled) {
            val showAfterNrQuestions = 3
            val settings = AppSettings.instance
            val number_oow = settings.roundNumber
            if (number_oow > 0) {
                if (number_oow % showAfterNrQuestions == 0) {
                    return Achievement.xQuestionsPlayed
                }
            }
        }

        val settings = AppSettings.instance
        if (settings.isOffline && !settings.isExpertMode) {
            return null
        }
        // Example: created at round 40 with minQuestions 5, round 44 gives 4 and returns null,
        // while round 45 gives 5 and passes.
        if (getQuestionsSinceStart() < minQuestions) return null

        // The level number is compared as it stands with the value returned by
        // GameTimings.getShortDelay().
        if (settings.levelNumber < GameTimings.getShortDelay()) {
            return null
        }

        val keyList: MutableList<Achievement> = ArrayList()

        if (playedMilestoneReached()) {
            keyList.add(Achievement.xQuestionsPlayed)
        }

        if (keyList.isEmpty()) {
            return null
        }

        if (keyList.size == 1) {
            return keyList[0]
        }

        // When there is more than one candidate, one is picked at random.
        return keyList[AppUtils.randomInRange(0, keyList.size - 1)]
    }

    private fun playedMilestoneReached(): Boolean {
        val settings = AppSettings.instance
        AppUtils.logDebug("hahhah Consts.number_played_bystatus " + settings.roundNumber)

        // Guards against showing twice for the same round: if this runs again before roundNumber
        // changes, it returns false.
        if (settings.roundNumber == lastPlayedCount) {
            return false
        }

        // Example: interval 25 and roundNumber 75 returns true and records 75; a second call at 75
        // returns false, and the next true comes at 100.
        if (settings.roundNumber % getMilestoneInterval() == 0) {
            lastPlayedCount = settings.roundNumber
            return true
        }

        return false
    }

    fun getQuestionsText(theSkey: Achievement): String {
        return if (theSkey == Achievement.xQuestionsPlayed) buildQuestionsText() else ""
    }

    fun getPercentText(theSkey: Achievement): String {
        return if (theSkey == Achievement.xQuestionsPlayed) buildPercentText() else ""
    }

    fun getLevelText(theSkey: Achievement): String {
        return if (theSkey == Achievement.xQuestionsPlayed) buildLevelText() else ""
    }

    fun getQuestionsSinceStart(): Int {
        return AppSettings.instance.roundNumber - startQuestions
    }

    fun buildLevelText(): String {
        // The level line shows only when the round cap is 1000 or the difficulty is above 1;
        // otherwise the view gets an empty string.
        if (RoundController.maxRoundNumber == 1000 || AppSettings.instance.difficulty > 1) {
            return logic.getActivity().getString(R.string.LevelX) + " " + AppSettings.instance.difficulty
        }
        return ""
    }

    fun buildPercentText(): String {
        // formatPercent already starts with a space, or returns empty when progress is 0, in which
        // case the label ends in a trailing space.
        return logic.getActivity().getString(R.string.PercentProgress) + " " + ProgressCalculator.formatPercent(logic, 1)
    }

    fun buildQuestionsText(): String {
        return AppSettings.instance.roundNumber.toString() + " " + logic.getActivity().getString(R.string.XQuestionsPlayed)
    }

    fun getUpgradeLabel(): String {
        var default = logic.getActivity().getString(R.string.RemoveAds)

        // The default label is RemoveAds; it switches to Upgrade when the ad counter is zero or
        // more than 30 minutes have passed since an ad was shown. Both calls throw if
        // getUserSettings() returns null.
        if (logic.getUserSettings()!!.getAdCounter() == 0) {
            default = logic.getActivity().getString(R.string.Upgrade)
        }
        if (logic.getUserSettings()!!.getMinutesSinceAdShown() > 30) {
            default = logic.getActivity().getString(R.string.Upgrade)
        }

        return default
    }

    companion object ProgressCalculator {

        /**
         * Calculates overall quiz progress as a percentage.
         * Also resets the last stored values.
         */
        fun computePercent(logic: GameLogic, decimalCornerCount: Int): Double {
            // A fixed level set defines its own endpoint for the progress
            if (logic.getUserSettings()!!.wasFixedLevelSetNew()) {
                // Example: round 30, level 10, endpoint 20 gives 30 / (30 + 10) × 100 = 75.0. This
                // branch does not round, ignores decimalCornerCount and leaves the stored values
                // as they are.
                val endLevel = logic.getUserSettings()!!.getFixedLevelEndpoint()
                val roundNumber = AppSettings.instance.roundNumber
                val levelNumber = AppSettings.instance.levelNumber
                if (endLevel > levelNumber) {
                    val finalQuestions = roundNumber + (endLevel - levelNumber)
                    val percent = roundNumber.toDouble() / finalQuestions * 100.0
                    return percent
                }
            }

            val statusFilter = AppSettings.instance.isShowTips.let { if (it) QuestionPreparer.StatusFilter.SOME else QuestionPreparer.StatusFilter.NONE }
            val filterMuster = logic.getModeSelector()!!.computeCeiling()
            val rating = logic.getModeSelector()!!.chooseRatingFilter()
            // Remaining questions are the "new" ones that match the current tips filter, ceiling
            // and rating filter, so the total changes when the game mode changes.
            val nrRemainingQuestions = logic.getQuestionDb()!!.countQuestions("new", statusFilter, QuizConfig.ExclusionMode.ForCountQuery, filterMuster, rating)

            val nrPlayedQuestions = logic.getQuestionDb()!!.countDone()

            var total = nrRemainingQuestions + nrPlayedQuestions
            if (total > 0) {
                // The total is capped at RoundController.maxRoundNumber. If more questions were played
                // than that cap, 99.9 is returned.
                if (total > RoundController.maxRoundNumber) {
                    // Example: 600 remaining plus 500 done is 1100, capped to 1000, giving 50.0;
                    // 1200 done with none remaining is capped to 1000 and returns 99.9.
                    total = RoundController.maxRoundNumber
                }
                var percent = (nrPlayedQuestions * 1.0 / total) * 100.0
                if (nrPlayedQuestions > total) {
                    return 99.9
                }
                AppUtils.logDebug("nlmd nrRemainingQuestions $nrRemainingQuestions")
                AppUtils.logDebug("nlmd nrPlayedQuestions $nrPlayedQuestions")
                AppUtils.logDebug("nlmd number_played_bystatus " + AppSettings.instance.roundNumber)
                AppUtils.logDebug("nlmd total $total")
                AppUtils.logDebug("nlmd percent $percent")
                // These resets run only on the counting path, and only zero is ever written.
                storeLastPercent(0)
                storeLastLevel(0)
                if (percent < 0) {
                    percent = 0.0
                }
                return AppUtils.roundDouble(percent, decimalCornerCount)
            }
            return 0.0
        }

        /**
         * Formats percentage with a leading space for display
         */
        fun formatPercent(logic: GameLogic, decimalCornerCount: Int): String {
            // The value is always computed with one decimal; decimalCornerCount only controls how
            // it is displayed below.
            val percentNumber = computePercent(logic, 1)
            if (percentNumber == 0.0) {
                return ""
            }
            // Small values keep more precision so the display does not read as zero; for example
            // 0.05 shows as " 0.05 %".
            if (percentNumber < 0.1) {
                val perc = AppUtils.roundDouble(percentNumber, 2)
                AppUtils.logDebug("jjj percent < 0.5: $perc")
                return " $perc %"
            }
            if (percentNumber < 5) {
                val perc = AppUtils.roundDouble(percentNumber, 1)
                return " $perc %"
            }

            // Capped so that the display never reads 100 % while any question is left.
            val percent = if (percentNumber > 99.9) 99.9 else percentNumber

            if (decimalCornerCount == 0) {
                // Example: 73.46 with decimalCornerCount 0 becomes " 73 %".
                var formattedValue = percent.roundToInt()
                return " $formattedValue %"
            }
            val perc = AppUtils.roundDouble(percent, decimalCornerCount)
            // Formatted in the device locale, so the decimal separator follows the user's
            // language.
            return " " + NumberFormat.getNumberInstance(Locale.getDefault()).format(perc) + " %"
        }

        /**
         * Lives in the companion object, so it is shared by all banners rather than kept per
         * instance.
         */
        private var lastPercent = 0
        fun storeLastPercent(lastPercent: Int) {
            this.lastPercent = lastPercent
        }

        private var lastLevel = 0
        fun storeLastLevel(lastLevel: Int) {
            this.lastLevel = lastLevel
        }
    }
}
