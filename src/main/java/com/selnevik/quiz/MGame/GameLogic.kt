/*
 * Runs one quiz screen for a Game activity: it picks the next question, shows it, checks the
 * tapped answer, updates the player's rating and queues background sync work. Control cycles
 * through advanceToNextQuestion, which takes a question from QuestionPreparer or from the active
 * challenge manager, then questionFromCache, which draws it and shuffles the answers into four
 * slots. answerQuestion, through canAnswer, compares the tapped slot with answerSlot, then posts
 * colour animations on the main looper that end in onAnswerSettled or finishRound, and those call
 * advanceToNextQuestion again. Most members are null until onCreateGame has run and are
 * dereferenced with !!, so the activity must call onCreateGame first, and it must pair onStartGame
 * with onStopGame because those register and unregister two broadcast receivers. The shared state
 * that ties these steps together is currentQuestion, currentGameMode, needsNewQuestion,
 * isAnswering and answerSlot.
 */
package com.selnevik.quiz.MGame

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.work.Data
import com.bumptech.glide.Glide
import com.selnevik.quiz.Game
import com.selnevik.quiz.Helpers.SyncWorker
import com.selnevik.quiz.SuperUser.CreateQuestions
import com.selnevik.quizPro.R
import app.core.AdHelper
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.core.FetchConfig
import app.core.GameLogicHelper
import app.core.QuestionPreloader
import app.core.QuizDatabase
import app.core.RemoteQuizClient
import app.core.Scheduler
import app.core.SessionCheck
import app.core.SoundPlayer
import app.dialog.ConfirmRegionDialog
import app.dialog.ImgLicenceDialog
import app.friends.FriendsController
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.quiz.QuestionLoader
import app.category.AchievementHandler
import app.category.Answer
import app.category.AnswerCounter
import app.category.AnswerRecord
import app.category.Category
import app.category.Friend
import app.category.ProgressMeter
import app.category.Question
import app.category.RoundController
import app.category.SeekState
import app.category.DisplayMode
import app.challenge.ChallengeMatch
import app.challenge.ChallengeSession
import app.challenge.SeekController
import app.challenge.WeeklyChallengeManager
import app.ui.BlobLayer
import app.ui.BlobBackground
import app.ui.FadeHelper
import app.ui.ItemsDialog
import app.ui.BlobLayerView
import app.ui.ResultTextViews
import app.banner.CategoriesHolder
import app.banner.ProgressBanner

/**
 * Holds all game state for one Game activity, and the activity's lifecycle callbacks must be
 * forwarded to the onCreateGame, onStartGame, onResumeGame, onPauseGame, onStopGame and
 * onDestroyGame methods.
 */
class GameLogic(private val activity: Game) {
    /**
     * Rebuilt by assignAnswerViews for every text question: it records which answer index (0 =
     * correct, 1 to 3 = wrong) each of the four text views shows, and getAnswerResult and
     * showAnswerFeedback read the mapping back.
     */
    private var answerViews: ResultTextViews? = null
    /**
     * Set by markRefreshNeeded each time a question is drawn; onStartGame then redraws
     * currentQuestion instead of advancing to a new one.
     */
    private var needsRefresh = false
    private var challengeSearch: CategoriesHolder? = null
    private var feedbackOpened = false
    private var friendsPanel: FriendsController? = null
    /**
     * True from answerQuestion until questionFromCache draws the next question. canAnswer rejects
     * taps while it is set unless the game show allows another answer, and loadNextQuestion uses
     * it to decide whether the learn dialog shows the current question or the last logged one.
     */
    private var isAnswering = false
    private var multiplayer: SeekController? = null
    private var soundPlayer: SoundPlayer? = null
    private var answerLocked = false
    /**
     * Slots hidden by fillAnswerOptions. Holds at most two, and never the correct one.
     */
    private var shownOptions: MutableList<Int>? = null
    private var pendingDelay = 0
    private var backgroundLayer: BlobLayer? = null
    private var learnDialog: LearnDialog? = null
    /**
     * True from onCreateGame until advanceToNextQuestion first gets past the progress-banner
     * check, so the very first question can never be replaced by the banner.
     */
    private var isFirstRound = false
    private var updateRatingReceiver: UpdateRatingBCReceiver? = null
    private var offlineMatchReceiver: OfflineMatchReceiver? = null
    private var playGames: AchievementHandler? = null
    private var weeklyChallengeManager: WeeklyChallengeManager? = null
    private var twentyQuestionsManager: ChallengeSession? = null
    private var playGamesInteractive = false
    private var userSettings: AppPreferences? = null
    private var tutorial: QuestionLoader? = null
    private var questionDb: QuizDatabase? = null
    /**
     * Counts calls to fetchUpdatedQuestionsIfIsTime, which uses it to let superusers fetch only on
     * every fifth call.
     */
    private var fetchCounter = 0
    private var previousRenderer: BlobLayer? = null
    private var offlineMatch: ChallengeMatch? = null
    private var answerHandler: AnswerRecord? = null
    private var achievementsManager: RemoteQuizClient? = null
    /**
     * Counts calls to doBackgroundWorkIfIsTime; the periodic rating and distribution checks run
     * only when it is a multiple of 3.
     */
    private var doBackgroundTicks = 0
    private var gameShowController: RoundController? = null
    private var gameScreen: GameScreen? = null
    private var modeSelector: QuestionPreparer? = null
    private var selectedCategory: Category.BroadCategory? = null
    private var resetDialog: GameDialogs? = null
    private var overlayOpen = false
    private var timeHelper: QuestionPreloader? = null
    private var backgroundTimer: Scheduler? = null
    private var googlePlayEnabled = false
    private var currentQuestion: Question? = null
    /**
     * Works as a stop flag in fast mode: when it is false, advanceToNextQuestion only sets it to
     * true and returns, leaving the answered question on screen. The start* methods set it to true
     * before advancing so that their first call is not swallowed. canAnswer also leaves the answer
     * buttons enabled while it is true.
     */
    private var needsNewQuestion = false
    /**
     * The 1-based slot (1 to 4) of the correct text answer, written by assignAnswerViews. It stays
     * 0 until the first text question is drawn, and image-answer questions take their slot from
     * the image views instead.
     */
    private var answerSlot = 0
    private var previousQuestion: Question? = null
    /**
     * Set by onReturnFromMatch and cleared by advanceToNextQuestion once it gets past the
     * progress-banner check.
     */
    private var matchEnded = false
    var isFriendsShown = false
    val act: Game get() = activity
    val statsLayout: LinearLayout? get() = gameScreen?.statsLayout
    var fromMainMenu = false

    /**
     * Streak counter: onCorrect and onWrong update it, and its correct count drives the answer
     * sound, the number of background blobs and the streak leaderboard submission. onCreateGame
     * replaces it with a fresh instance, as can setGameStats.
     */
    private var gameStats = ProgressMeter()
    /**
     * Its show() can take over the next-question step in endless mode; see advanceToNextQuestion.
     */
    private val uiHelper = ProgressBanner(this)
    private var logicHelper = GameLogicHelper(this)
    private var language = "eng"

    /**
     * Swallows every uncaught exception from coroutines in both scopes, so a failing database or
     * network call inside launch ends that coroutine without any report.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. onDestroyGame cancels
     * both scopes, and anything launched after that never runs.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob() + exceptionHandler)
    private val defaultScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + exceptionHandler)

    private var currentGameMode = GameMode.Endless

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, so GameLogic
     * has to be constructed while the activity is being created. Whatever the result code, the
     * callback reloads the question that was being edited.
     */
    private var syncLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onEditResult() }

    /**
     * Every question drawn by questionFromCache is appended here, redraws included;
     * goBackInHistory reads the second-to-last entry.
     */
    private var history = mutableListOf<Question?>()
    /**
     * -1 until setLastSelection is called.
     */
    private var lastSelection = -1

    /**
     * Throws if it is invoked before onCreateGame has created the game screen. AnswerRecord calls
     * it on its background thread, so the header update is posted to the UI thread.
     */
    private var refreshCallback: (Any?) -> Unit = {
        getActivity().runOnUiThread { getGameScreen()!!.getHeader().updateRatingText(true) }
    }

    /**
     * Recomputed by updateDifficulty after each correct answer and passed to the background to
     * choose the kind of blob to add.
     */
    private var difficulty = Difficulty.Medium

    /**
     * After the launched activity returns, re-checks weekly-challenge achievements. This relies on
     * onCreateGame having created weeklyChallengeManager.
     */
    private var achievementsLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { weeklyChallengeManager!!.checkAchievements() }

    /**
     * Derives the friends-button state from up to 500 friend matches. Any unfinished match gives
     * WaitingForUser at once. Otherwise any match where the two sides have not both answered gives
     * MatchCanBeStarted, and an empty list or all-finished matches give WaitingForFriends. For
     * example, [both answered, one side missing] gives MatchCanBeStarted, and adding an unfinished
     * match anywhere gives WaitingForUser. The database query runs on the calling thread and only
     * the header update is posted to the UI thread.
     */
    private var syncCallback: (Any?) -> Unit = {
        AppUtils.logDebug("hhh onDoneSyncOfflineMatches")
        val offlineMatches = getQuestionDb()!!.getFriendMatches(500)
        var status = MatchStatus.WaitingForFriends
        for (match in offlineMatches) {
            if (match.hasUnfinishedMatch()) {
                status = MatchStatus.WaitingForUser
                break
            }
            if (!match.bothAnswered()) {
                status = MatchStatus.MatchCanBeStarted
            }
        }
        getActivity().runOnUiThread {
            getGameScreen()?.getHeader()?.setFriendsState(status)
        }
    }

    /**
     * Marks the chosen answer red right away. In an active game show it only tells the controller
     * and returns, leaving the reveal and the next round to RoundController. Otherwise it reveals
     * the correct answer after wrongBtnDelay and calls finishRound after endRoundDelay; fast mode
     * fixes these at 200 and 220 ms.
     */
    private fun showWrongAnswerAnimation(
        btn: View?,
        txt: TextView?,
        imgBtn: View?
    ) {
        val a: Runnable =
            if (imgBtn != null) {
                AppUtils.logDebug("getRunnableWrongRedImgBtn")
                getRedViewRunnable(imgBtn)
            } else getWrongAnswerRunnable(btn, txt)

        // Image answers reveal the correct image tile and text answers recolour the correct row.
        // The target view is looked up now, when the runnable is built, not when it runs.
        val b = if (imgBtn != null) getGreenViewRunnable() else getAnswerRunnable()

        val c = Runnable { finishRound() }

        var btnDelay1 = AppSettings.wrongBtnDelay()
        var btnDelay2 = AppSettings.endRoundDelay()

        if (AppSettings.isFastMode()) {
            btnDelay1 = 200
            btnDelay2 = 220
        }

        val handler = Handler(Looper.getMainLooper())
        // A 0 ms delay still runs after the current main-thread message, so the red marking
        // appears only after handleWrongAnswer has returned.
        handler.postDelayed(a, 0)

        // in the game show the controller continues the round itself
        if (gameShowController != null && gameShowController!!.isActive()) {
            gameShowController?.onAnswered()
            gameShowController?.setWaiting(true)
            return
        }

        handler.postDelayed(b, btnDelay1.toLong())
        handler.postDelayed(c, btnDelay2.toLong())
    }

    /**
     * Colours the image tile green at once, then after correctAnswerDelay (20 ms in fast mode)
     * hands over to onAnswerSettled.
     */
    private fun animateCorrectButton(imgBtn: View?) {
        AppUtils.logDebug("ANIMATE BTN ANSWEr CORRECT")
        val a = Runnable { showGreenButton(imgBtn) }
        val b = Runnable { runCorrectAnimationStep(this) }

        var correctDelay1 = AppSettings.correctAnswerDelay()
        if (AppSettings.isFastMode()) {
            correctDelay1 = 20
        }

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(a, 0)
        handler.postDelayed(b, correctDelay1.toLong())
    }

    /**
     * Called from a main-looper Handler, so runOnUiThread runs the block immediately rather than
     * queueing it.
     */
    private fun runCorrectAnimationStep(logic: GameLogic) {
        logic.activity.runOnUiThread {
            finishCorrectAnimation(logic)
        }
    }

    /**
     * Passes the user rating, which evaluateSuccess has already updated, as the value that
     * updateDifficulty compares the question rating against.
     */
    private fun finishCorrectAnimation(logic: GameLogic) {
        logic.onAnswerSettled(AppSettings.getUserRating())
    }

    private fun showGreenButton(imgBtn: View?) {
        imgBtn?.visibility = View.VISIBLE
        imgBtn?.setBackgroundResource(R.color.img_answer_green)
    }

    /**
     * Text-answer counterpart of animateCorrectButton: it recolours the row and text, then settles
     * the answer after the same delay.
     */
    private fun animateRightAnswer(
        corrRootView: View?,
        corrTextView: TextView?
    ) {
        val a = Runnable { applyCorrectColors(corrRootView, this, corrTextView) }
        val b = Runnable { runCorrectAnimationStep(this) }

        var correctDelay1 = AppSettings.correctAnswerDelay()
        if (AppSettings.isFastMode()) {
            correctDelay1 = 20
        }

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(a, 0)
        handler.postDelayed(b, correctDelay1.toLong())
    }

    private fun applyCorrectColors(
        answerLLRoot: View?,
        logic: GameLogic,
        txt: TextView?
    ) {
        // Both views are optional; a null one is skipped. gameScreen must already exist.
        if (answerLLRoot != null) answerLLRoot.setBackgroundResource(logic.gameScreen!!.getCorrectBackground())
        if (txt != null) txt.setTextColor(logic.gameScreen!!.getCorrectTextColor())
    }

    /**
     * Matches the chosen label against the localized mode names, so it only works with strings
     * taken from the same resources, as showModeChooser does. The previous category and prefetched
     * questions are cleared first. Category does not change currentGameMode here, because
     * startCategoryGame sets it once a category is picked, and a label that matches nothing leaves
     * the mode unchanged.
     */
    private fun selectGameMode(gameType: String) {
        AppUtils.logDebug("onClickSelectMode")
        modeSelector?.reset()
        selectedCategory = null
        gameScreen!!.getHeader().hideCategoryMode()

        if (gameType == activity.getString(R.string.NormalMode)) {
            currentGameMode = GameMode.Endless
        } else if (gameType == activity.getString(R.string.Seek)) {
            currentGameMode = GameMode.Multiplayer
            startSeek()
        } else if (gameType == activity.getString(R.string.Category)) {
            startCategorySelect()
        } else if (gameType == activity.getString(R.string.GameShow)) {
            currentGameMode = GameMode.GameShow
            gameShowController?.restart()
        } else if (gameType == activity.getString(R.string.TwentyQuestions)) {
            currentGameMode = GameMode.TwentyQuestions
            twentyQuestionsManager?.start()
        }
    }

    /**
     * Runs off the main thread. It submits the answered count and rating to the achievement
     * handler, marks the question "done" in the database and updates the progress banner. The
     * answered count comes from the region counter when region stats are on.
     */
    private fun recordAnswerStats(questionId: Long, correct: Boolean) {
        defaultScope.launch {
            if (playGames != null) {
                var answeredCount = AppSettings.totalAnswered().value()
                if (AppSettings.useRegionStats()) {
                    answeredCount = AppSettings.regionAnswered().value()
                }
                playGames?.submitAnsweredCount(answeredCount, userSettings)
                playGames?.submitRating(AppSettings.getRatingLevel(), userSettings)
                playGames?.checkAnsweredAchievements(answeredCount, userSettings)

                // milestones of games played
                if (AppSettings.getTimesPlayed() in 500 until 510 ||
                    AppSettings.getTimesPlayed() in 1000 until 1010 ||
                    AppSettings.getTimesPlayed() in 2500 until 2510 ||
                    AppSettings.getTimesPlayed() in 5000 until 5010 ||
                    AppSettings.getTimesPlayed() in 10000 until 10020
                ) {
                    playGames?.unlockMilestone(AppSettings.getTimesPlayed())
                }
            }
            // Skipped when the database is missing or already closed, for example after the
            // activity has torn it down.
            if (questionDb != null && questionDb!!.isDatabaseOpen()) {
                questionDb!!.updateQuestionStatus("done", questionId, correct)
            }
            uiHelper.update()
        }

        // Any positive count passes, since every integer is divisible by 1. The high-score dialog
        // then appears at most once, when more than 98.0 percent of answers are correct.
        if (AppSettings.getTimesPlayedNew() > 0 && AppSettings.getTimesPlayedNew() % 1 == 0) {
            defaultScope.launch {
                if (!userSettings!!.wasHighScoreShown()) {
                    val percentCorrect = ProgressBanner.computePercent(this@GameLogic, 1)
                    if (percentCorrect > 98.0) {
                        GameDialogs.showHighScore(userSettings!!, percentCorrect)
                    }
                }
            }
        }
    }

    private fun getGreenViewRunnable(): Runnable {
        val view = getAnswerViewForCurrent()
        return Runnable { setViewGreen(view) }
    }

    private fun setViewGreen(img_btn: View?) {
        img_btn?.visibility = View.VISIBLE
        img_btn?.setBackgroundResource(R.color.img_answer_green)
    }

    /**
     * Does the database query on the calling thread, so it is launched from fetchQuestionsDelayed.
     * Superusers, or languages with more than 1000 questions, skip setup. Otherwise it flags setup
     * as pending and queues a SyncWorker job with SET_UP_DATABASE. For example, a count of 1000
     * queues the job and 1001 returns.
     */
    private fun checkSetupDatabase() {
        if (AppSettings.isSuperUser()) {
            return
        }
        val mCount = questionDb!!.countByLanguage(AppSettings.getLanguage())
        AppUtils.logDebug("COUNT $mCount")
        if (mCount > 1000) {
            return
        }
        AppSettings.setDatabaseSetupPending(true)

        val data = Data.Builder()
        data.putBoolean("SET_UP_DATABASE", true)
        SyncWorker.enqueue(activity, data, "setUpDatabase")
    }

    /**
     * Resolves the correct row from answerSlot now; for slot 0 or any value outside 1 to 4 the
     * runnable does nothing.
     */
    private fun getAnswerRunnable(): Runnable {
        val corrRootView: View?
        val corrTextView: TextView?

        when (answerSlot) {
            1 -> {
                corrTextView = gameScreen!!.getAnswerText1()
                corrRootView = gameScreen!!.getAnswerRoot1()
            }
            2 -> {
                corrTextView = gameScreen!!.getAnswerText2()
                corrRootView = gameScreen!!.getAnswerRoot2()
            }
            3 -> {
                corrTextView = gameScreen!!.getAnswerText3()
                corrRootView = gameScreen!!.getAnswerRoot3()
            }
            4 -> {
                corrTextView = gameScreen!!.getAnswerText4()
                corrRootView = gameScreen!!.getAnswerRoot4()
            }
            else -> {
                corrTextView = null
                corrRootView = null
            }
        }
        return Runnable { applyCorrectColors(corrRootView, this, corrTextView) }
    }

    /**
     * Builds an AnswerRecord from the rating before this answer and stores the rating returned by
     * evaluateFail at once, so finishRound and the header later read the new value. The animation
     * is started only after that, and screen-reader users hear the correct answer text.
     */
    private fun handleWrongAnswer(
        answerBtn: View?,
        answerText: TextView?,
        img_btn: View?
    ) {
        soundPlayer!!.playSound(SoundPlayer.SoundType.FAIL)

        answerHandler = AnswerRecord(currentQuestion, AppSettings.getUserRating(), questionDb, userSettings, refreshCallback)
        AppSettings.setUserRating(answerHandler!!.evaluateFail(this))

        saveAnswer(false)

        answerLocked = true

        showWrongAnswerAnimation(answerBtn, answerText, img_btn)

        defaultScope.launch {
            AppSettings.addAnswer(currentQuestion?.getCategory(), AnswerCounter.AnswerType.Wrong)
        }

        announceForAccessibility(currentQuestion?.getCorrectAnswer())
    }

    private fun getRedViewRunnable(img_btn: View?): Runnable {
        return Runnable { setViewRed(img_btn) }
    }

    private fun setViewRed(img_btn: View?) {
        img_btn?.visibility = View.VISIBLE
        img_btn?.setBackgroundResource(R.color.img_answer_red)
    }

    /**
     * Also refreshes the superuser debug line for the question that was just drawn.
     */
    private fun markRefreshNeeded() {
        needsRefresh = true
        showQuestionDetails()
    }

    private fun getWrongAnswerRunnable(
        answerBtn: View?,
        answerText: TextView?
    ): Runnable {
        val logic = this
        return Runnable { applyWrongTextColors(answerBtn, logic, answerText) }
    }

    /**
     * Needs a non-null currentQuestion, which canAnswer has already checked on the answerQuestion
     * path.
     */
    private fun saveAnswer(correct: Boolean) {
        recordAnswerStats(currentQuestion!!.getCloudId(), correct)
    }

    private fun applyWrongTextColors(
        answerLLRoot: View?,
        logic: GameLogic,
        txt: TextView?
    ) {
        if (answerLLRoot != null) answerLLRoot.setBackgroundResource(logic.gameScreen!!.getWrongBackground())
        if (txt != null) txt.setTextColor(logic.gameScreen!!.getWrongTextColor())
    }

    /**
     * Uses a band of ±130 around newProgress, with strict comparisons. At 1500, a question rated
     * 1640 is Hard, 1630 is Medium, 1370 is Medium and 1360 is Easy.
     */
    private fun updateDifficulty(newProgress: Double) {
        difficulty = when {
            currentQuestion!!.getRating() > newProgress + 130 -> Difficulty.Hard
            currentQuestion!!.getRating() < newProgress - 130 -> Difficulty.Easy
            else -> Difficulty.Medium
        }
    }

    /**
     * Does nothing for an invalid message or when accessibility is off. From API 30 on, the event
     * is built with its constructor instead of the deprecated obtain().
     */
    private fun announceForAccessibility(message: String?) {
        if (!AppUtils.isValidString(message)) return
        val am = activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        if (am != null && am.isEnabled) {
            val event: AccessibilityEvent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            } else {
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            }
            event.className = GameLogic::class.java.name
            event.packageName = activity.packageName
            event.text.add(message)
            am.sendAccessibilityEvent(event)
        }
    }

    /**
     * Re-reads the question by its cloud id off the main thread and redraws it on the main scope.
     * If the question is no longer found, the screen stays as it was.
     */
    private fun onEditResult() {
        if (currentQuestion != null) {
            defaultScope.launch {
                val edited = questionDb?.getQuestionByCloudId(currentQuestion!!.getCloudId())
                if (edited != null) {
                    mainScope.launch {
                        currentQuestion = edited
                        questionFromCache(QuestionUpdateMode.Force)
                    }
                }
            }
        }
    }

    /**
     * Besides checking, it queues the rating upload, and it returns true only when a job was
     * queued. The sent time is saved before the skip flag and the 2400.0 cap are tested, so those
     * cases also restart the waiting period. A rating of exactly 2400.0 is still sent, and regions
     * above 1 never are.
     */
    private fun isRatingAllowed(): Boolean {
        if (AppSettings.isSuperUser()) {
            return false
        }
        if (AppUtils.isBetaBuild()) {
            return false
        }
        if (AppSettings.getRegion() > 1) {
            return false
        }
        if (userSettings!!.allQuestionsGoneThroughOnce()) {
            AppUtils.logDebug("SSS sendRatingUpdate areAllQuestionsGoneThroughOnce")
            return false
        }
        if (!userSettings!!.isRatingsSendDue()) {
            AppUtils.logDebug("SSS isTimeForSendRatings")
            return false
        }

        userSettings!!.saveRatingsSentTime()

        if (AppSettings.skipRatingUpdate()) {
            return false
        }

        if (AppSettings.getUserRating() > 2400.0) {
            return false
        }

        AppUtils.logDebug("SSS SEND RATING UPDATE")
        val data = Data.Builder()
        data.putBoolean("UPDATE_RATINGS", true)
        data.putDouble("USER_RATING", AppSettings.getRatingLevel().toDouble())
        AppUtils.logDebug("SSS SEND RATING UPDATE II ")

        SyncWorker.enqueue(activity, data, "sendRatingUpdate")

        return true
    }

    // puts the correct answer and the three wrong ones on random positions
    private fun assignAnswerViews() {
        // Each slot gets an answer index 0 to 3 that is not yet in array, redrawing on collisions,
        // so all four indices are used exactly once and answerSlot is always set. For example,
        // draws 2, then 2 again redrawn to 0, then 3 give slot 1 wrong answer 2 and slot 2 the
        // correct answer (answerSlot = 2). Slot 3 gets wrong answer 3 and slot 4 is left with
        // wrong answer 1. The loop for slot 4 ends only when randomInRange returns the one index
        // still unused.
        val array = ArrayList<Int>()

        answerViews = ResultTextViews()
        var `in` = AppUtils.randomInRange(0, 3)
        array.add(`in`)

        when (`in`) {
            0 -> {
                answerSlot = 1
                gameScreen!!.getAnswerText1()!!.text = currentQuestion!!.getCorrectAnswer()
            }
            1 -> gameScreen!!.getAnswerText1()!!.text = currentQuestion!!.getWrongAnswer1()
            2 -> gameScreen!!.getAnswerText1()!!.text = currentQuestion!!.getWrongAnswer2()
            3 -> gameScreen!!.getAnswerText1()!!.text = currentQuestion!!.getWrongAnswer3()
        }

        // Binding the view together with its index and slot lets getSlotState and getViewFor map a
        // tap or a verdict back to a view.
        answerViews!!.bindView(gameScreen!!.getAnswerText1(), `in`, 1)

        while (array.contains(`in`)) {
            `in` = AppUtils.randomInRange(0, 3)
        }

        array.add(`in`)

        when (`in`) {
            0 -> {
                answerSlot = 2
                gameScreen!!.getAnswerText2()!!.text = currentQuestion!!.getCorrectAnswer()
            }
            1 -> gameScreen!!.getAnswerText2()!!.text = currentQuestion!!.getWrongAnswer1()
            2 -> gameScreen!!.getAnswerText2()!!.text = currentQuestion!!.getWrongAnswer2()
            3 -> gameScreen!!.getAnswerText2()!!.text = currentQuestion!!.getWrongAnswer3()
        }

        answerViews!!.bindView(gameScreen!!.getAnswerText2(), `in`, 2)

        while (array.contains(`in`)) {
            `in` = AppUtils.randomInRange(0, 3)
        }

        array.add(`in`)

        when (`in`) {
            0 -> {
                answerSlot = 3
                gameScreen!!.getAnswerText3()!!.text = currentQuestion!!.getCorrectAnswer()
            }
            1 -> gameScreen!!.getAnswerText3()!!.text = currentQuestion!!.getWrongAnswer1()
            2 -> gameScreen!!.getAnswerText3()!!.text = currentQuestion!!.getWrongAnswer2()
            3 -> gameScreen!!.getAnswerText3()!!.text = currentQuestion!!.getWrongAnswer3()
        }

        answerViews!!.bindView(gameScreen!!.getAnswerText3(), `in`, 3)

        while (array.contains(`in`)) {
            `in` = AppUtils.randomInRange(0, 3)
        }

        array.add(`in`)

        when (`in`) {
            0 -> {
                answerSlot = 4
                gameScreen!!.getAnswerText4()!!.text = currentQuestion!!.getCorrectAnswer()
            }
            1 -> gameScreen!!.getAnswerText4()!!.text = currentQuestion!!.getWrongAnswer1()
            2 -> gameScreen!!.getAnswerText4()!!.text = currentQuestion!!.getWrongAnswer2()
            3 -> gameScreen!!.getAnswerText4()!!.text = currentQuestion!!.getWrongAnswer3()
        }

        answerViews!!.bindView(gameScreen!!.getAnswerText4(), `in`, 4)
    }

    /**
     * Moves the database count in checkSetupDatabase off the main thread.
     */
    private fun fetchQuestionsDelayed() {
        defaultScope.launch {
            checkSetupDatabase()
        }
    }

    /**
     * Shown to superusers only: "database version // new count // total non-weekly // Q: question
     * rating", plus today's log count. The database queries run on the caller's thread, which is
     * the main thread when called from questionFromCache.
     */
    private fun showQuestionDetails() {
        if (currentQuestion == null) return
        if (!AppSettings.isSuperUser()) return

        val countAll = questionDb!!.countNonWeekly()
        val countNew = questionDb!!.countByStatus("new")
        val question_details = "${questionDb!!.getDbVersion()} // $countNew // $countAll"
        val details = "$question_details // Q: ${currentQuestion!!.getRating()}"

        gameScreen?.getDebugInfo()?.getDetailsView()?.text = details

        val today = " TODAY: ${questionDb!!.countLogsToday()}"

        gameScreen?.getDebugInfo()?.getTodayView()?.text = today
    }

    /**
     * Runs on the default scope, from onClickLearn. While an answer is in progress the current
     * question is used; otherwise the most recently logged question is used. If the cursor is null
     * it returns without any message. An open active panel is dismissed instead of opening the
     * dialog, and when no question is found the user gets a short toast.
     */
    private fun loadNextQuestion() {
        var q: Question? = null
        if (isAnswering) {
            q = currentQuestion
        } else {
            val c = questionDb!!.getLatestLogs(1) ?: return
            if (c.count > 0) {
                val id = c.getLong(c.getColumnIndex("question_id"))
                q = questionDb!!.getQuestionByCloudId(id)
            }
            c.close()
        }

        if (!AppSettings.wasLearnUsed()) {
            AppSettings.setLearnUsed(true)
            userSettings!!.markLearnHintShown()
        }

        if (backgroundTimer?.getActivePanel()?.isShown() == true) {
            backgroundTimer?.getActivePanel()?.dismiss()
            return
        }
        needsNewQuestion = true
        if (q != null) {
            val logic = this
            val myQ: Question = q
            activity.runOnUiThread {
                showQuestionOnUi(logic, myQ)
            }
        } else {
            val logic = this
            activity.runOnUiThread {
                showLearnFirstToast(logic)
            }
        }
    }

    private fun showQuestionOnUi(logic: GameLogic, myQ: Question) {
        LearnDialog.show(logic.activity, myQ)
    }

    private fun showLearnFirstToast(logic: GameLogic) {
        Toast.makeText(
            logic.activity,
            logic.activity.getString(R.string.BtnLearnAnswerQuestionFirst),
            Toast.LENGTH_SHORT
        )
            .show()
    }

    /**
     * Counts the correct answer, derives the difficulty and adds a matching background blob. It
     * refreshes the rating unless a weekly challenge is running, then gives the next step to
     * multiplayer if it has a rated result, else to the game show controller, else advances at
     * once. The advance passes lazy_update = true, so the progress banner may take this turn.
     */
    private fun onAnswerSettled(correctnessScore: Double) {
        gameStats.onCorrect()
        updateDifficulty(correctnessScore)
        backgroundLayer!!.addBlobForDifficulty(difficulty, gameStats.getCorrectCount())

        if (answerHandler != null && !weeklyChallengeManager!!.isActive()) {
            gameScreen!!.refreshRating()
        }
        if (multiplayer!!.hasRatedResult()) {
            multiplayer!!.showCorrectResult()
        } else if (currentGameMode == GameMode.GameShow) {
            gameShowController?.answer(true)
        } else {
            advanceToNextQuestion(0, true)
        }
    }

    /**
     * imgIdIn is the 1-based tapped slot. Image answers are looked up in the image views' own
     * result mapping and text answers in answerViews.
     */
    private fun getAnswerResult(imgIdIn: Int, currentAnswerEnabled: Boolean): Answer.Verdict? {
        val sa: Answer.Verdict?

        if (currentAnswerEnabled) {
            sa = gameScreen?.getImageAnswers()?.getResultViews()!!.getSlotState(imgIdIn)
        } else {
            sa = answerViews!!.getSlotState(imgIdIn)
        }
        return sa
    }

    /**
     * Wrong-answer counterpart of onAnswerSettled: it drops the last blob, always refreshes the
     * rating text, hands the next step to the same three handlers and finally shows the explain
     * hint.
     */
    private fun finishRound() {
        gameStats.onWrong()
        backgroundLayer!!.removeLastBlob()

        if (answerHandler != null && !weeklyChallengeManager!!.isActive()) {
            gameScreen!!.refreshRating()
        }
        gameScreen!!.getHeader().updateRatingText(true)

        if (multiplayer!!.hasRatedResult()) {
            multiplayer!!.showWrongResult()
        } else if (currentGameMode == GameMode.GameShow) {
            gameShowController?.answer(false)
        } else {
            advanceToNextQuestion(0, true)
        }

        gameScreen!!.getHeader().showExplainHint()
    }

    /**
     * Runs 200 ms after showAnswerFeedback has flashed the row with the selected background.
     */
    private fun restoreAnswerColor(txt: View, logic: GameLogic) {
        txt.setBackgroundResource(logic.gameScreen!!.getCorrectBackground())
    }

    /**
     * Always uses the image-answer slot, so it is only meaningful for image-answer questions. A
     * slot outside 1 to 4 gives null.
     */
    private fun getAnswerViewForCurrent(): View? {
        val `in` = getCurrentAnswerSlot(true)
        var b: View? = null
        when (`in`) {
            1 -> b = gameScreen!!.getImageAnswer1()
            2 -> b = gameScreen!!.getImageAnswer2()
            3 -> b = gameScreen!!.getImageAnswer3()
            4 -> b = gameScreen!!.getImageAnswer4()
        }
        return b
    }

    /**
     * Shows what an opponent or replay answered. A Correct verdict flashes the correct row for 200
     * ms and then leaves it green, a TimeOut shows the multiplayer timeout once, and any other
     * verdict marks the row holding that answer. The marked row is the parent of the answer text
     * and must be a LinearLayout.
     */
    fun showAnswerFeedback(correctAnswer: Answer?) {
        if (correctAnswer == null) return
        if (correctAnswer.getVerdict() == Answer.Verdict.Correct) {
            val currentAnswerEnabled = currentQuestion != null && currentQuestion!!.isImageReverse()
            val `in` = getCurrentAnswerSlot(currentAnswerEnabled)
            var corrRootView: View? = null
            var corrTextView: TextView? = null
            when (`in`) {
                1 -> {
                    corrTextView = gameScreen!!.getAnswerText1()
                    corrRootView = gameScreen!!.getAnswerRoot1()
                }
                2 -> {
                    corrTextView = gameScreen!!.getAnswerText2()
                    corrRootView = gameScreen!!.getAnswerRoot2()
                }
                3 -> {
                    corrTextView = gameScreen!!.getAnswerText3()
                    corrRootView = gameScreen!!.getAnswerRoot3()
                }
                4 -> {
                    corrTextView = gameScreen!!.getAnswerText4()
                    corrRootView = gameScreen!!.getAnswerRoot4()
                }
            }
            if (corrTextView != null) {
                // Each branch that sets the text view also sets the root, so the root is non-null
                // here.
                val corrRootView2: View = corrRootView!!
                corrRootView2.setBackgroundResource(gameScreen!!.getSelectedBackground())
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ restoreAnswerColor(corrRootView2, this) }, 200L)
            }
        } else if (correctAnswer.getVerdict() == Answer.Verdict.TimeOut) {
            if (!multiplayer!!.isTimeOutShown()) {
                multiplayer?.showTimeOut()
            }
        } else {
            val `in` = answerViews!!.getViewFor(correctAnswer.getVerdict())
            if (`in` != null) {
                val corrLLRootView = `in`.parent as LinearLayout
                if (AppSettings.useAltColors()) {
                    corrLLRootView.setBackgroundResource(gameScreen!!.getMarkedBackground())
                } else {
                    corrLLRootView.setBackgroundResource(gameScreen!!.getMarkedBackground())
                }
            }
        }
    }

    /**
     * Image-answer questions keep their correct slot in the image views; text questions use
     * answerSlot.
     */
    private fun getCurrentAnswerSlot(currentAnswerEnabled: Boolean): Int {
        val currentAnswerSlot: Int
        if (currentAnswerEnabled) {
            currentAnswerSlot = gameScreen!!.getImageAnswers()!!.getCorrectSlot()
        } else {
            currentAnswerSlot = answerSlot
        }
        return currentAnswerSlot
    }

    /**
     * For text answers the parent row and the text are recoloured; otherwise the image tile is
     * made visible and green.
     */
    private fun highlightCorrectAnswer(
        corrTextView: TextView?,
        logic: GameLogic,
        corrView: View?
    ) {
        if (corrTextView != null) {
            val corrRootView = corrTextView.parent as LinearLayout?
            corrRootView?.setBackgroundResource(logic.gameScreen!!.getCorrectBackground())
            corrTextView.setTextColor(logic.gameScreen!!.getCorrectTextColor())
        } else {
            if (corrView != null) {
                corrView.visibility = View.VISIBLE
                corrView.setBackgroundResource(R.color.img_answer_green)
            }
        }
    }

    /**
     * Replaces everything inside llGame with the portrait or landscape layout. Views held by
     * GameScreen must be bound again afterwards, as handleConfigChange does with initViews.
     */
    private fun inflateGameLayout() {
        val wrapper = activity.findViewById<View>(R.id.llGame) as LinearLayout
        wrapper.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        val screenView: View = if (AppUtils.isLandscape(activity)) {
            inflater.inflate(R.layout.include_game_land_constr, null)
        } else {
            inflater.inflate(R.layout.include_game_constr, null)
        }
        wrapper.addView(
            screenView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    /**
     * The timer is stopped even when no match is active; everything after that runs only for an
     * active match. With startNextRound the game returns to endless mode, advances, and shows the
     * overlay for 300 ms. Resetting the multiplayer views is skipped while the activity is
     * finishing.
     */
    private fun endGameMode(startNextRound: Boolean) {
        multiplayer?.stopTimer()
        if (!multiplayer!!.isActive()) return
        multiplayer?.setActive(false)
        SeekState.clear(userSettings)
        refreshRatingHeader()
        currentGameMode = GameMode.Endless
        if (startNextRound) {
            needsNewQuestion = true
            advanceToNextQuestion(0, true)
            showGameOverlay(false, 300)
        }
        if (!activity.isFinishing) {
            multiplayer?.reset()
            multiplayer?.refreshViews()
            gameScreen?.getHeader()?.showStandardMode()
        }
    }

    /**
     * Only in endless mode. After more than 8 plays without a chosen region, the region dialog is
     * offered and the preload is skipped; for example, at play 9 with no region,
     * showRegionDialogIfNeeded runs instead of the preload.
     */
    private fun maybeShowEndlessAd() {
        if (currentGameMode == GameMode.Endless) {
            if (AppSettings.getTimesPlayed() > 8) {
                if (!userSettings!!.isRegionSelected()) {
                    showRegionDialogIfNeeded()
                    return
                }
            }
            timeHelper?.preload(null)
        }
    }

    /**
     * Creates the controller once and reuses it on later opens.
     */
    private fun createFriendsPanel() {
        if (friendsPanel == null) {
            friendsPanel = FriendsController(this)
        }
        friendsPanel?.show(true)
    }

    /**
     * Passes lazy_update = false so that the progress banner cannot take over a delayed retry.
     */
    private fun retryLoadQuestion(logic: GameLogic, paddon_time: Int) {
        logic.advanceToNextQuestion(paddon_time, false)
    }

    /**
     * The loader is kept so that onStartGame can check whether it is still running.
     */
    private fun startQuestionLoader() {
        QuestionLoader(this).also { tutorial = it }.startLoading()
    }

    fun getTimeHelper(): QuestionPreloader? {
        return timeHelper
    }

    fun getLastSelection(): Int {
        return lastSelection
    }

    fun getInfoLayout(): LinearLayout? {
        return gameScreen?.infoLayout
    }

    fun getInfoView(): View? {
        return gameScreen?.infoView
    }

    fun clearAnswerViews() {
        gameScreen?.clearAnswerTexts()
    }

    fun getOfflineMatch(): ChallengeMatch? {
        return offlineMatch
    }

    /**
     * Returns true when the press was consumed. Each layer is closed in turn, in this order:
     * weekly challenge, learn details, twenty questions (game, then result popup), offline match
     * (game, then result popup), friends panel, menu, multiplayer match, category search, game
     * show. Returns false only when none of these is open and the mode is not Category; leaving a
     * multiplayer match also starts the next endless round.
     */
    fun onBackPressed(): Boolean {
        if (weeklyChallengeManager != null && weeklyChallengeManager!!.isActive()) {
            weeklyChallengeManager?.close()
            return true
        }
        if (learnDialog?.getDetailsPanel()?.isShown() == true) {
            learnDialog?.getDetailsPanel()?.close()
            return true
        }
        if (twentyQuestionsManager != null) {
            if (twentyQuestionsManager!!.isActive()) {
                twentyQuestionsManager?.close()
                gameScreen?.getHeader()?.animateTopButtons(0)
                return true
            }
            if (twentyQuestionsManager!!.getResultPopup()?.isVisible == true) {
                twentyQuestionsManager!!.getResultPopup()!!.hide()
                return true
            }
        }
        if (offlineMatch != null) {
            if (offlineMatch!!.isActive()) {
                offlineMatch?.close()
                gameScreen?.getHeader()?.animateTopButtons(0)
                return true
            }
            if (offlineMatch!!.getResultPopup()?.isVisible == true) {
                offlineMatch!!.getResultPopup()!!.hide()
                return true
            }
        }
        if (friendsPanel != null && friendsPanel!!.isShown()) {
            friendsPanel?.close(true)
            gameScreen?.getHeader()?.animateTopButtons(0)
            return true
        }
        if (gameScreen!!.isMenuOpen()) {
            gameScreen!!.closeMenu()
        } else if (multiplayer!!.isActive()) {
            endGameMode(true)
        } else {
            if (challengeSearch != null && challengeSearch!!.isShown()) {
                challengeSearch!!.hide()
                return true
            }
            if (gameShowController?.isTimerRunning() == true) {
                gameShowController?.cancelTimer()
                endGameShow()
            } else if (currentGameMode == GameMode.GameShow) {
                endGameShow()
            } else {
                if (currentGameMode != GameMode.Category) {
                    return false
                }
                endCategoryMode()
            }
        }
        return true
    }

    /**
     * setChallengeMatch must have created offlineMatch, since the OfflineMatch branch of
     * advanceToNextQuestion dereferences it.
     */
    fun startOfflineMatch() {
        AppUtils.logDebug("xxx GAME startOfflineMatch ")
        offlineMatch?.getResultPopup()?.hide()
        currentGameMode = GameMode.OfflineMatch
        modeSelector!!.reset()
        gameScreen!!.showModeHeader()
        needsNewQuestion = true
        backgroundLayer!!.onResume()
        friendsPanel?.close(false)
        advanceToNextQuestion(0, true)
    }

    fun getSyncCallback(): (Any?) -> Unit {
        return syncCallback
    }

    fun endCategoryMode() {
        modeSelector!!.reset()
        selectedCategory = null
        currentGameMode = GameMode.Endless
        gameScreen!!.getHeader().hideCategoryMode()
        needsNewQuestion = true
        advanceToNextQuestion(0, true)
    }

    /**
     * Reuses the single ChallengeMatch: it swaps in the friend, clears replay mode, then loads the
     * match data.
     */
    fun setChallengeMatch(player: Friend, match: ChallengeMatch?) {
        if (offlineMatch == null) {
            offlineMatch = ChallengeMatch(this, player)
        }
        offlineMatch?.friend = player
        offlineMatch?.setReplay(false)
        offlineMatch?.load(match)
    }

    fun getLogicHelper(): GameLogicHelper {
        return logicHelper
    }

    /**
     * Moved off the main thread because loadNextQuestion queries the database.
     */
    fun onClickLearn() {
        defaultScope.launch {
            loadNextQuestion()
        }
    }

    /**
     * Builds a new category holder on every call.
     */
    fun startCategorySelect() {
        challengeSearch = CategoriesHolder(this, null)
        challengeSearch!!.show()
    }

    fun getModeSelector(): QuestionPreparer? {
        return modeSelector
    }

    fun onClickFriends() {
        AppUtils.logDebug("onClickFriends " + friendsPanel?.isShown())
        if (friendsPanel != null && friendsPanel?.isShown() == true) {
            AppUtils.logDebug("IS ACTIVE")
            friendsPanel?.close(true)
        } else {
            AppUtils.logDebug("IS NOT ACTIVE")
            createFriendsPanel()
        }
    }

    /**
     * selectGameMode compares against the same localized strings, so the chosen index maps back to
     * the mode.
     */
    fun showModeChooser() {
        val strings = arrayOf(
            activity.getString(R.string.Seek),
            activity.getString(R.string.Category),
            activity.getString(R.string.GameShow),
            activity.getString(R.string.TwentyQuestions)
        )
        ItemsDialog.show(activity, null, strings, { which -> onModeChosen(strings, which) }, true)
    }

    private fun onModeChosen(strings: Array<String>, which: Int) {
        selectGameMode(strings[which])
    }

    fun getLearnDialog(): LearnDialog? {
        return learnDialog
    }

    /**
     * In beta builds with a real login it opens question feedback. Otherwise, if the achievement
     * handler exists and is not signed in, it signs in and passes this method as the first
     * callback, so the check runs again after sign-in. In any other case nothing happens.
     */
    fun onClickQuestionFeedback() {
        if (AppUtils.isBetaBuild()) {
            if (!AppSettings.hasSkippedLogin() && !AppSettings.isAnonymous()) {
                feedbackOpened = true
                AppUtils.openQuestionFeedback(activity, currentQuestion)
                return
            }
        }
        if (playGames != null && !playGames!!.isSignedIn()) {
            playGames!!.signIn({ onClickQuestionFeedback() }, null)
        }
    }

    /**
     * Setting needsNewQuestion before advancing keeps the fast-mode stop in advanceToNextQuestion
     * from swallowing this first call; the same pattern is used by the other start methods.
     */
    fun startTwentyQuestions() {
        currentGameMode = GameMode.TwentyQuestions
        modeSelector!!.reset()
        gameScreen!!.showModeHeader()
        needsNewQuestion = true
        backgroundLayer!!.onResume()
        advanceToNextQuestion(0, true)
    }

    fun getCurrentQuestion(): Question? {
        return currentQuestion
    }

    /**
     * An ongoing search or match is ended first if it can be cancelled; otherwise the call is
     * ignored. On the first use without a Play Games connection it signs in interactively and
     * returns, and that sign-in's success callback calls startSeek again. The header's standard
     * mode is restored after 12 s whether or not a match was found.
     */
    fun startSeek() {
        if (multiplayer!!.isSearching() || multiplayer!!.isActive()) {
            if (!multiplayer!!.canCancel()) {
                return
            }
            multiplayer!!.stopTimer()
            multiplayer!!.endRound(false)
        }
        if (!userSettings!!.isGooglePlayGamesInitiated()) {
            if (playGames != null && !playGames!!.isConnected()) {
                userSettings!!.setGooglePlayGamesInitiated(true)
                initPlayGames(true)
                return
            }
        }
        userSettings!!.markMultiplayerPressed()
        if (!multiplayer!!.startSearch(true)) {
            return
        }
        isTimeForFetch()
        gameScreen?.getHeader()?.disableMultiplayerButton()
        gameScreen?.getHeader()?.updateFriendStatus("", false)
        Handler(Looper.getMainLooper()).postDelayed({ gameScreen!!.getHeader().showStandardMode() }, 12000L)
        multiplayer!!.friendWaiting = true
    }

    fun startWeeklyChallenge() {
        currentGameMode = GameMode.WeeklyChallenge
        modeSelector!!.reset()
        gameScreen!!.showModeHeader()
        needsNewQuestion = true
        backgroundLayer!!.onResume()
        advanceToNextQuestion(0, true)
    }

    fun getAchievementsManager(): RemoteQuizClient? {
        return achievementsManager
    }

    fun resumeBackground() {
        backgroundLayer!!.setPaused(false)
    }

    fun isOverlayOpen(): Boolean {
        return overlayOpen
    }

    /**
     * Leaving fast mode clears the stop and answering flags. A theme change rebuilds the
     * background and views, and review mode refreshes the rating display and requests the
     * distribution that matches the timer setting. Region and language changes are handled last.
     */
    fun updateAfterSettings() {
        AppUtils.logDebug("rrr updateAfterSettings")
        if (!AppSettings.isFastMode()) {
            needsNewQuestion = true
            isAnswering = false
        }
        AppUtils.logDebug("updateAfterSettings wasThemeChanged: " + AppSettings.wasThemeChanged())
        if (AppSettings.wasThemeChanged()) {
            AppSettings.setThemeChanged(false)
            initBackground()
            gameScreen?.initViews()
            gameScreen?.refreshLayout()
        }
        if (AppSettings.isReviewMode()) {
            gameScreen?.refreshRating()
            gameScreen?.getHeader()?.applyColorTheme()
            gameScreen?.getHeader()?.applyTypeface()
            gameScreen?.getHeader()?.updateRatingBars(AppSettings.getUserRating())
            if (AppSettings.isShowTimer()) {
                achievementsManager?.requestProgScoreDistribution(null)
            } else {
                achievementsManager?.requestAverageRating(null, true)
            }
        }
        checkRegionChanged()
        gameScreen?.getHeader()?.updateMatchPoints()
        gameScreen?.getHeader()?.scheduleOverlapCheck(true)
    }

    fun getLanguage(): String {
        return language
    }

    /**
     * The new layout has to be inflated before initViews binds it. The current question is redrawn
     * with Force so that its images load into the new views; without a valid question it advances
     * instead. The open menu or friends panel is rebuilt 100 ms later, and multiplayer restores
     * its state last.
     */
    fun handleConfigChange(newConfig: Configuration) {
        AppUtils.logDebug("onConfigurationChanged")
        inflateGameLayout()
        gameScreen!!.initViews()
        multiplayer!!.onConfigChanged()
        modeSelector?.resetPrepareImage()

        val question = currentQuestion
        if (question != null) {
            if (AppUtils.isValidString(question.getQuestion())) {
                questionFromCache(QuestionUpdateMode.Force)
            } else {
                advanceToNextQuestion(0, true)
            }
        } else {
            advanceToNextQuestion(0, true)
        }

        if (currentGameMode == GameMode.Endless && AppSettings.getTimesPlayed() > 0) {
            gameScreen!!.getHeader().showRating()
        }

        if (gameScreen!!.isMenuOpen()) {
            gameScreen!!.collapseMenu()
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ gameScreen!!.refreshLayout() }, 100L)
        } else {
            if (friendsPanel != null && friendsPanel?.isShown() == true) {
                friendsPanel?.close(false)
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ friendsPanel?.show(true) }, 100L)
            }
        }

        multiplayer!!.restoreAfterConfig()
    }

    fun getAchievementsLauncher(): ActivityResultLauncher<Intent> {
        return achievementsLauncher
    }

    fun setBackgroundTheme(id: Int) {
        backgroundLayer!!.setLevel(id)
    }

    /**
     * Joker that hides two wrong slots. It draws random slots 1 to 4, skips the correct slot and
     * duplicates, and stops after two, giving up after 10000 draws. For example, with correct slot
     * 3, the draws 3, 1, 1, 4 hide slots 1 and 4.
     */
    fun fillAnswerOptions() {
        shownOptions = ArrayList()
        for (i in 0..9999) {
            val eh = AppUtils.randomInRange(1, 4)
            val imageAnswers = currentQuestion != null && currentQuestion!!.isImageReverse()
            if (eh != getCurrentAnswerSlot(imageAnswers)) {
                if (!shownOptions!!.contains(eh)) {
                    shownOptions!!.add(eh)
                    gameScreen!!.hideAnswer(eh)
                }
            }
            if (shownOptions!!.size >= 2) break
        }
    }

    fun refreshRatingHeader() {
        gameScreen!!.getHeader().updateRatingText(true)
    }

    /**
     * Each flag is cleared before its fetch is queued, so one change triggers exactly one refetch.
     * A region change also reloads ratings and restarts prefetching.
     */
    fun checkRegionChanged() {
        AppUtils.logDebug("rrr check region changed: " + AppSettings.wasRegionChanged())
        if (AppSettings.wasRegionChanged()) {
            AppSettings.setRegionChanged(false)
            fetchRegionalQuestions()
            fetchFreshRatings(true)
            modeSelector?.reset()
            modeSelector?.launchPrefetch()
        }
        if (AppSettings.isAltLanguageChanged()) {
            AppSettings.setAltLanguageChanged(false)
            fetchAltLanguageQuestions()
        }
    }

    fun onPauseGame() {
        gameScreen?.setPaused(true)
        pauseBackground()
    }

    /**
     * After this, coroutines launched on either scope no longer run, including loadStats and the
     * answer statistics.
     */
    fun onDestroyGame() {
        modeSelector?.reset()
        mainScope.coroutineContext.cancel()
        defaultScope.coroutineContext.cancel()
    }

    /**
     * The "new" counter grows only when the question's local status is "new" at the moment of
     * answering.
     */
    fun updateTimesPlayed() {
        AppSettings.setTimesPlayed(AppSettings.getTimesPlayed() + 1)

        if (currentQuestion?.getLocalStatus() == "new") {
            AppSettings.setTimesPlayedNew(AppSettings.getTimesPlayedNew() + 1)
        }
        AppUtils.logDebug("nlmd updateTimesPlayed number_played_bystatus: " + AppSettings.getTimesPlayedNew())
        userSettings!!.recordPlay(this, true)
    }

    /**
     * The licence dialog opens only when the question has a valid attribution name.
     */
    fun showImageLicence() {
        if (currentQuestion == null) return
        val licenceText = currentQuestion!!.getAttributionText()
        val attributor = currentQuestion!!.getAttributionName()
        val licenceLink = currentQuestion!!.getLicenseUrl()
        if (AppUtils.isValidString(attributor)) {
            showLicenceDialog(licenceText, attributor, licenceLink)
        }
    }

    fun endGameShow() {
        modeSelector!!.reset()
        currentGameMode = GameMode.Endless
        needsNewQuestion = true
        advanceToNextQuestion(0, true)
        gameScreen!!.getHeader().showStandardMode()
    }

    fun handleIntent(intent: Intent) {
        handleAppLinkIntent(intent)
    }

    /**
     * Rating is evaluated and stored before the animation starts. Unlike the wrong path, the game
     * show is only notified here; onAnswerSettled later reports the answer to it.
     */
    fun onCorrectAnswer(
        answerBtn: View?,
        answerText: TextView?,
        img_btn: View?
    ) {
        AppUtils.logDebug("correctAnswer")
        soundPlayer!!.playAnswerSound(gameStats.getCorrectCount())

        answerHandler = AnswerRecord(currentQuestion, AppSettings.getUserRating(), questionDb, userSettings, refreshCallback)
        AppSettings.setUserRating(answerHandler!!.evaluateSuccess(this))

        AppUtils.logDebug("newUserRating " + AppSettings.getUserRating())
        saveAnswer(true)
        if (img_btn != null) {
            animateCorrectButton(img_btn)
        } else {
            animateRightAnswer(answerBtn, answerText)
        }

        gameShowController?.onAnswered()

        defaultScope.launch {
            AppSettings.addAnswer(currentQuestion?.getCategory(), AnswerCounter.AnswerType.Correct)
        }

        announceForAccessibility(activity.getString(R.string.ResultCorrect))
    }

    fun releaseBackground() {
        backgroundLayer!!.clearBlobs()
    }

    /**
     * Order matters here. Preferences, the opened database and the managers must exist before
     * setUpConfig, and returning false there ends creation with gameScreen, multiplayer and the
     * rest still null. setContentView must come before inflateGameLayout. applyStartFlags can also
     * end creation before the background timer starts.
     */
    fun onCreateGame(bundle: Bundle?) {
        val startup = GameStartup()
        startup.applyIntentExtras(this, activity.intent)

        userSettings = AppPreferences(activity)
        questionDb = QuizDatabase(activity)
        questionDb!!.open()
        achievementsManager = RemoteQuizClient(activity)
        weeklyChallengeManager = WeeklyChallengeManager(this)
        timeHelper = QuestionPreloader(this)

        if (!startup.setUpConfig(this, userSettings!!, activity.intent)) {
            return
        }
        // an invite link is accepted once the preferences and, on a first start, the copied
        // database it writes to are there
        handleAppLinkIntent(activity.intent)

        if (AppUtils.isBetaBuild()) backgroundTimer = Scheduler(this)

        if (AppSettings.hasGameModes()) twentyQuestionsManager = ChallengeSession(this)

        loadStats()

        activity.setContentView(R.layout.game)

        inflateGameLayout()

        // Starts each created screen with a fresh streak.
        gameStats = ProgressMeter()

        if (AppSettings.hasGameModes()) gameShowController = RoundController(this)

        modeSelector = QuestionPreparer(this, questionDb!!)

        resetDialog = GameDialogs(this)

        initBackground()

        GameScreen(this).also { gameScreen = it }.getHeader().applyColorTheme()
        gameScreen!!.getHeader().applyTypeface()

        if (AppUtils.isPlayGamesInstalled(activity)) {
            playGames = AchievementHandler(this)
        }
        playGames?.init()

        multiplayer = SeekController(this)
        soundPlayer = SoundPlayer(activity, userSettings!!)
        isFirstRound = true
        needsNewQuestion = true

        if (!startup.applyStartFlags(this, userSettings!!, activity.intent)) {
            return
        }
        backgroundTimer?.start()
    }

    /**
     * Starts at most one job per call and returns true when it did. Question updates come first.
     * Then come the one-time regional, attribute and image fetches, which return false even though
     * a job was queued. On every third call (ticks 3, 6, 9 and so on) it tries the rating upload,
     * fresh ratings, score and rating distributions and the weekly data, in that order. The
     * attribute flag is set as soon as its job is queued.
     */
    fun doBackgroundWorkIfIsTime(): Boolean {
        AppUtils.logDebug("rrr doBackgroundWorkIfIsTime " + userSettings!!.wereRegionalQuestionsFetchedOnce())
        doBackgroundTicks++
        if (fetchUpdatedQuestionsIfIsTime()) {
            AppUtils.logDebug("rrr doBackgroundWorkIfIsTime fetchUpdatedQuestionsIfIsTime")
            return true
        }
        if (userSettings?.wereRegionalQuestionsFetchedOnce() == false) {
            AppUtils.logDebug("rrr doBackgroundWorkIfIsTime doFetchRegionalQuestions")
            fetchRegionalQuestions()
        } else if (userSettings?.wereAttributesFetchedOnce() == false) {
            fetchAttributesFromServer()
            userSettings?.setAttributesFetchedOnce(true)
        } else if (userSettings?.wereImagesFetchedOnce() == false) {
            fetchImageQuestionsOnly()
        } else if (doBackgroundTicks % 3 == 0) {
            if (isRatingAllowed()) {
                return true
            }
            if (fetchFreshRatingsIfIsTime(false)) {
                AppUtils.logDebug("rrr fetchFreshRatingsFromServer ")
                return true
            }
            if (AppSettings.isShowTimer() && userSettings?.isProgScoreDistributionFetchDue() == true) {
                achievementsManager?.requestProgScoreDistribution(null)
                return true
            }
            if (userSettings?.isRatingDistributionFetchDue() == true) {
                achievementsManager?.requestAverageRating(null, true)
                return true
            }
            if (userSettings?.isWeeklyFetchDue() == true) {
                achievementsManager?.requestAverageRating(null, false)
                return true
            }
        }
        return false
    }

    fun fetchAltLanguageQuestions() {
        AppUtils.logDebug("rrr doFetchAltLanguageQuestions")
        val data = Data.Builder()
        data.putBoolean("FETCH_ALT1", true)
        SyncWorker.enqueue(activity, data, "fetchAltLanguageQuestions")
    }

    /**
     * After a pause it asks for a new question only if one was being answered. Otherwise the
     * streak is reset.
     */
    fun onResumeGame() {
        AppUtils.logDebug("[[[ ON RESUME")
        if (gameScreen!!.isPaused()) {
            needsNewQuestion = gameScreen!!.wasAnswering()
        } else {
            gameStats.reset()
            backgroundLayer!!.onResume()
        }

        gameScreen!!.setPaused(false)
        backgroundLayer!!.onResume()
    }

    fun fetchAttributesFromServer() {
        AppUtils.logDebug("rrr fetchAttributesFromServer")
        val data = Data.Builder()
        data.putBoolean("FETCH_ATTRIBUTES", true)
        SyncWorker.enqueue(activity, data, "fetchAttributesFromServer")
    }

    fun getSelectedSlot(): Int {
        return lastSelection
    }

    /**
     * Both receivers are registered as not exported, so only broadcasts from this app reach them;
     * onStopGame must unregister them. An active multiplayer match is ended without a new round.
     * What to show next is then chosen: the pending reset dialog, a resumed weekly challenge, a
     * redraw of the current question, or a new question. In beta builds nothing is shown while the
     * first-time loader is still running.
     */
    fun onStartGame() {
        AppUtils.logDebug("ON START")
        loadStats()

        SessionCheck(this, userSettings!!).run()

        updateRatingReceiver = UpdateRatingBCReceiver()
        offlineMatchReceiver = OfflineMatchReceiver()

        val filter = IntentFilter()
        filter.addAction("com.selnevik.quiz.updateRatingPro")
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        ContextCompat.registerReceiver(activity, updateRatingReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val matchFilter = IntentFilter()
        matchFilter.addAction(activity.packageName + "OFFLINE_MATCH_UPDATE")
        matchFilter.addCategory(Intent.CATEGORY_DEFAULT)
        ContextCompat.registerReceiver(activity, offlineMatchReceiver, matchFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        if (userSettings!!.isGooglePlayGamesInitiated()) {
            playGames!!.signIn(null, null)
        }

        if (multiplayer != null) {
            if (multiplayer!!.isActive()) {
                endGameMode(false)
            }
        }

        feedbackOpened = false
        uiHelper.refreshBanner()
        AppSettings.loadSoundEffectsSetting(activity)

        if (userSettings != null && userSettings!!.isQuestionsResetPending()) {
            AppUtils.logDebug("Consts pendingShowDialogQuestionsReset")
            resetDialog?.showQuestionsReset(false)
        } else {
            if (!AppUtils.isBetaBuild() || tutorial == null || !tutorial!!.isRunning()) {
                if (AppUtils.isBetaBuild() && googlePlayEnabled) {
                    weeklyChallengeManager?.resume()
                } else {
                    if (needsRefresh && currentQuestion != null) {
                        if (currentQuestion?.isDisplayable() == true) {
                            questionFromCache(QuestionUpdateMode.Force)
                        }
                    } else {
                        advanceToNextQuestion(0, true)
                    }
                }
            }
        }

        if (friendsPanel != null && friendsPanel?.isShown() == true) friendsPanel?.refresh(false)
    }

    fun fetchFreshRatings(fetchAll: Boolean) {
        val data = Data.Builder()
        data.putBoolean("FETCH_FRESH_RATINGS", true)
        data.putBoolean("FETCH_ALL", fetchAll)
        SyncWorker.enqueue(activity, data, "fetchFreshRatings")
    }

    fun getSoundPlayer(): SoundPlayer? {
        return soundPlayer
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this must follow onStartGame. Glide's disk cache may only be cleared off the main thread,
     * which is why it runs on the default scope.
     */
    fun onStopGame() {
        activity.unregisterReceiver(updateRatingReceiver)
        activity.unregisterReceiver(offlineMatchReceiver)

        soundPlayer?.stopSound()
        endGameMode(false)
        weeklyChallengeManager?.close()
        gameScreen?.stopAnimations()

        if (gameScreen != null && !gameScreen!!.isPaused()) {
            defaultScope.launch {
                Glide.get(activity).clearDiskCache()
            }
        }
    }

    fun fetchImageQuestionsOnly() {
        AppUtils.logDebug("rrr doFetchImageQuestionsOnly")
        val data = Data.Builder()
        data.putBoolean("UPDATE_QUESTIONS_FROM_SERVER", true)
        data.putBoolean("IMAGES_ONLY_QUESTIONS", true)
        SyncWorker.enqueue(activity, data, "fetchImagesOnly")
    }

    fun getGameStats(): ProgressMeter {
        return gameStats
    }

    fun fetchRegionalQuestions() {
        AppUtils.logDebug("rrr doFetchRegionalQuestions")
        val data = Data.Builder()
        if (AppSettings.isSuperUser()) {
            data.putBoolean("SUPERUSER", true)
        }
        data.putBoolean("UPDATE_QUESTIONS_FROM_SERVER", true)
        data.putBoolean("REGIONAL_QUESTIONS", true)
        SyncWorker.enqueue(activity, data, "fetchRegionalQuestions")
    }

    fun getWeeklyChallengeManager(): WeeklyChallengeManager? {
        return weeklyChallengeManager
    }

    fun resetTimer() {
        gameScreen!!.resetTimer()
    }

    fun updateQuestionsFromServer() {
        val data = Data.Builder()
        if (AppSettings.isSuperUser()) {
            data.putBoolean("SUPERUSER", true)
        }
        data.putBoolean("UPDATE_QUESTIONS_FROM_SERVER", true)
        SyncWorker.enqueue(activity, data, "updateQuestionsFromServer")
    }

    /**
     * Shows the second-to-last entry, and questionFromCache appends it again, so repeated calls
     * switch between the last two questions. For example, [A, B] shows A and becomes [A, B, A],
     * and the next call shows B.
     */
    fun goBackInHistory() {
        val h = history.size
        if (h > 1) {
            this.currentQuestion = history[h - 2]
            questionFromCache(QuestionUpdateMode.Force)
        }
    }

    /**
     * The loading text is hidden, then faded in over 500 ms on the next frame unless
     * illustration_correct is set; the timer view fades in over the given time.
     */
    fun showGameOverlay(illustration_correct: Boolean, time: Int) {
        resetTimer()
        gameScreen!!.prepareResult(illustration_correct)
        gameScreen!!.getLoadingText()!!.visibility = View.GONE

        if (!illustration_correct) {
            gameScreen!!.getLoadingText()!!.post {
                FadeHelper.showWithFadeInThen(gameScreen!!.getLoadingText(), 500) { _: Any? -> }
            }
        }

        FadeHelper.showWithFadeInThen(gameScreen!!.getTimerView(), time) { _: Any? -> }
    }

    /**
     * A non-null img_btn means an image-answer question. canAnswer may consume the tap itself in
     * challenge modes. The tapped slot is then compared with the correct one, for example
     * answerSlot 2 and slot 2 tapped is correct. After that multiplayer gets the verdict, the play
     * is counted, background work is started and the jokers are disabled.
     */
    fun answerQuestion(imgIdIn: Int, answerBtn: View?, answerText: TextView?, img_btn: View?) {
        if (!canAnswer(imgIdIn, img_btn != null)) {
            return
        }

        isAnswering = true

        backgroundLayer!!.onStateChanged(gameStats)

        if (AppSettings.isSuperUser() && currentQuestion!!.getEditId() != -1) {
            achievementsManager!!.requestPostQuestion(currentQuestion, true, true, false, null)
        }

        if (answerBtn != null) answerBtn.setBackgroundResource(gameScreen!!.getSelectedBackground())

        if (img_btn != null) img_btn.setBackgroundResource(gameScreen!!.getSelectedBackground())

        if (imgIdIn == getCurrentAnswerSlot(img_btn != null)) {
            onCorrectAnswer(answerBtn, answerText, img_btn)
        } else {
            handleWrongAnswer(answerBtn, answerText, img_btn)
        }

        val a = getAnswerResult(imgIdIn, img_btn != null)
        if (a != null) {
            multiplayer!!.onAnswerGiven(a)
        }

        updateTimesPlayed()

        defaultScope.launch {
            doBackgroundWorkIfIsTime()
        }

        gameScreen?.setJokersEnabled(false)
        gameScreen?.getHeader()?.showExplainButton()
    }

    /**
     * Until all fresh ratings have been fetched it always queues a partial fetch. After that,
     * non-superusers wait for a start count of at least 2, and everyone waits until a fetch is
     * due.
     */
    fun fetchFreshRatingsIfIsTime(fetchAll: Boolean): Boolean {
        if (!userSettings!!.wereAllFreshRatingsFetched()) {
            fetchFreshRatings(false)
            return true
        }
        if (!AppSettings.isSuperUser()) {
            if (userSettings!!.getStartCount() < 2) {
                return false
            }
        }
        if (!userSettings!!.isFreshRatingsNeeded()) {
            return false
        }
        AppUtils.logDebug("XXX START FETCH FRESH RATINGS")
        fetchFreshRatings(fetchAll)
        return true
    }

    /**
     * Weekly challenge and twenty questions hand the answer to their manager and return false, so
     * the endless rating path never runs for them; an offline replay does the same. A normal
     * offline match records and saves the answer, then continues with the checks below. Answers
     * and jokers are disabled before the remaining checks, so a tap rejected by them still
     * disables the buttons, except during an active game show or while needsNewQuestion is set.
     */
    fun canAnswer(imgIdIn: Int, currentAnswerEnabled: Boolean): Boolean {
        when (currentGameMode) {
            GameMode.WeeklyChallenge -> {
                if (weeklyChallengeManager != null && !weeklyChallengeManager!!.canAnswer()) return false
                val a = getAnswerResult(imgIdIn, currentAnswerEnabled)
                weeklyChallengeManager?.answer(currentQuestion, a)
                return false
            }
            GameMode.TwentyQuestions -> {
                if (twentyQuestionsManager != null && !twentyQuestionsManager!!.canAnswer()) return false
                val a = getAnswerResult(imgIdIn, currentAnswerEnabled)
                twentyQuestionsManager?.answer(currentQuestion, a)
                return false
            }
            GameMode.OfflineMatch -> {
                val a = getAnswerResult(imgIdIn, currentAnswerEnabled)
                if (offlineMatch != null && offlineMatch!!.isReplay()) {
                    if (offlineMatch != null && !offlineMatch!!.canAnswer()) return false
                    offlineMatch?.answerReplay(currentQuestion, a)
                    return false
                }
                offlineMatch?.answer(currentQuestion, a)
                offlineMatch?.saveProgress()
                gameScreen?.getHeader()?.updateFriendStatus(offlineMatch?.getScoreText(currentQuestion) ?: "", true)
            }
            else -> {}
        }
        if (!needsNewQuestion) {
            if (gameShowController == null || !gameShowController!!.isActive()) {
                gameScreen?.disableAnswers()
                gameScreen?.disableJokers()
            } else {
                AppUtils.logDebug("hhh do not disable AB")
            }
        } else {
            AppUtils.logDebug("hhh do not disable AB")
        }

        if (isAnswering && (gameShowController == null || !gameShowController!!.allowsAnswer())) {
            AppUtils.logDebug("IS ANSWERING RETURN")
            return false
        }
        if (multiplayer != null && multiplayer!!.isActive() &&
            multiplayer != null && multiplayer!!.isAnswerLocked()
        ) return false
        if (currentQuestion == null) {
            AppUtils.logDebug("HANDLE ANSWER Q IS NULL !!!!!!!!")
            return false
        }
        return true
    }

    /**
     * Only VIEW intents carrying a valid invite query parameter are acted on, by accepting that
     * friend code.
     */
    fun handleAppLinkIntent(appLinkIntent: Intent) {
        val appLinkAction = appLinkIntent.action
        val appLinkData = appLinkIntent.data
        AppUtils.logDebug("±±± handleAppLinkIntent appLinkAction: $appLinkAction")
        if (Intent.ACTION_VIEW == appLinkAction) {
            AppUtils.logDebug("±±± handleAppLinkIntent ACTION_VIEW: ")

            val code = appLinkData?.getQueryParameter("invite")
            AppUtils.logDebug("±±± handleAppLinkIntent code: $code")
            if (AppUtils.isValidString(code)) {
                Friend.acceptFriendCode(this, code!!)
            }
        }
    }

    /**
     * Non-superusers fetch only when the RTL ratings update is due. For superusers the counter is
     * incremented first, so calls 1, 6, 11 and so on fetch and the calls in between return false.
     */
    fun fetchUpdatedQuestionsIfIsTime(): Boolean {
        fetchCounter++

        if (!AppSettings.isSuperUser()) {
            if (!userSettings!!.isRtlRatingsUpdateDue()) {
                return false
            }
        }

        // superusers only fetch on every fifth call
        if (AppSettings.isSuperUser() && fetchCounter % 5 != 1) {
            return false
        }
        AppUtils.logDebug("rrr DO fetchUpdatedQuestionsIfIsTime")
        updateQuestionsFromServer()
        return true
    }

    fun setPendingDelay(pending: Int) {
        this.pendingDelay = pending
    }

    /**
     * The dialog is marked as opened before it is shown and cannot be cancelled. When it finishes,
     * region changes are applied before onDone runs.
     */
    fun showRegionDialog(onDone: (() -> Unit)?) {
        userSettings?.markRegionDialogOpened()
        val dialog = ConfirmRegionDialog()
        dialog.setOnDone {
            checkRegionChanged()
            onDone?.invoke()
        }
        dialog.isCancelable = false
        dialog.show(activity.supportFragmentManager, ConfirmRegionDialog.getDialogTag())
    }

    fun setGooglePlayEnabled(enabled: Boolean) {
        this.googlePlayEnabled = enabled
    }

    fun getProgressBanner(): ProgressBanner {
        return uiHelper
    }

    fun setQuestionDb(questionDb: QuizDatabase?) {
        this.questionDb = questionDb
    }

    fun getActivity(): Game {
        return activity
    }

    fun setCurrentGameMode(mode: GameMode) {
        this.currentGameMode = mode
    }

    fun getFetchConfig(): FetchConfig? {
        return null
    }

    /**
     * Re-derives whether any match is still waiting to be sent, then returns to endless mode.
     */
    fun onReturnFromMatch() {
        matchEnded = true
        if (gameScreen != null) {
            val pending = questionDb!!.getPendingSendMatches().size
            AppSettings.setHasPending(pending > 0)
            gameScreen!!.getHeader().resetFriendsState()
            gameScreen!!.getHeader().updateMatchPoints()
        }
        currentGameMode = GameMode.Endless
        resumeBackground()
    }

    /**
     * A question with valid text replaces the current one, keeps the old one as previousQuestion
     * and is drawn with Force. Otherwise multiplayer is switched off and the screen is left as it
     * is.
     */
    fun setCurrentQuestion(question: Question?) {
        if (question != null && AppUtils.isValidString(question.getQuestion())) {
            question.setForced(true)
            previousQuestion = currentQuestion
            this.currentQuestion = question
            resetTimer()
            questionFromCache(QuestionUpdateMode.Force)
        } else {
            multiplayer!!.setActive(false)
        }
    }

    fun getBackground(): BlobLayer? {
        return backgroundLayer
    }

    fun showTimerAnimation(duration: Int) {
        if (duration > 0) {
            FadeHelper.showWithFadeIn(gameScreen!!.getTimerView(), duration)
        } else {
            gameScreen?.getTimerView()?.visibility = View.GONE
        }
    }

    fun getAnswerViews(): ResultTextViews? {
        return answerViews
    }

    fun closeMenuIfOpen() {
        if (gameScreen!!.isMenuOpen()) {
            gameScreen!!.closeMenu()
        }
    }

    fun setLearnDialog(dialog: LearnDialog?) {
        this.learnDialog = dialog
    }

    fun getUserSettings(): AppPreferences? {
        return userSettings
    }

    fun showStats() {
        gameScreen!!.showStats()
    }

    /**
     * Only swaps the question; nothing is redrawn.
     */
    fun setCurrent(mFetchQuestion: Question?) {
        this.currentQuestion = mFetchQuestion
    }

    /**
     * Runs the highlight right away on the caller's thread.
     */
    fun highlightCorrect() {
        var corrTextView: TextView? = null
        var corrView: View? = null
        if (currentQuestion != null && currentQuestion!!.isImageReverse()) {
            corrView = getAnswerViewForCurrent()
        } else {
            corrTextView = answerViews!!.getViewFor(Answer.Verdict.Correct) as TextView?
        }
        val logic = this
        Runnable { highlightCorrectAnswer(corrTextView, logic, corrView) }.run()
    }

    fun setAchievementsManager(achievementsManager: RemoteQuizClient?) {
        this.achievementsManager = achievementsManager
    }

    fun getAnswerSlot(): Int {
        return answerSlot
    }

    fun setOverlayOpen(open: Boolean) {
        this.overlayOpen = open
    }

    fun getDefaultScope(): CoroutineScope {
        return defaultScope
    }

    /**
     * The old layer is paused, cleared and kept in previousRenderer before the new one is chosen:
     * BlobLayerView for the Light theme and BlobBackground otherwise.
     */
    fun initBackground() {
        AppUtils.logDebug("INIT BACKGROUND")
        backgroundLayer?.onPause()
        backgroundLayer?.clearBlobs()
        previousRenderer = backgroundLayer
        backgroundLayer = if (AppSettings.getTheme() == DisplayMode.Light) {
            BlobLayerView(activity, AppSettings.isPhoneLayout())
        } else {
            BlobBackground(activity, AppSettings.isPhoneLayout())
        }
        backgroundLayer!!.onDestroy()
        backgroundLayer!!.updateBackground()
    }

    fun setLanguage(lang: String) {
        this.language = lang
    }

    fun getMainScope(): CoroutineScope {
        return mainScope
    }

    /**
     * Does nothing without an achievement handler or Play services. Interactive sign-in retries
     * startSeek on success and starts a search on failure; non-interactive sign-in passes no
     * callbacks.
     */
    fun initPlayGames(interactive: Boolean) {
        if (playGames == null) {
            return
        }
        if (!AppUtils.isPlayServicesAvailable(activity)) {
            return
        }
        AppUtils.logDebug("jhj INIT GOOGLE PLAY GAMES")
        var onConnected: ((Any?) -> Unit)? = {
            AppUtils.logDebug("jhj INIT GOOGLE PLAY GAMES ON CONNCECTED")
            startSeek()
        }
        var onFailure: ((Any?) -> Unit)? = {
            AppUtils.logDebug("jhj INIT GOOGLE PLAY GAMES ON FAILURE")
            getMultiplayer()?.startSearch(interactive)
        }
        if (!interactive) {
            onConnected = null
            onFailure = null
        }
        playGamesInteractive = interactive
        playGames!!.signIn(onConnected, onFailure)
    }

    fun setLastSelection(i: Int) {
        this.lastSelection = i
    }

    fun getSelectedCategory(): Category.BroadCategory? {
        return selectedCategory
    }

    fun getNeedsNewQuestion(): Boolean {
        return needsNewQuestion
    }

    fun setGameStats(stats: ProgressMeter) {
        this.gameStats = stats
    }

    fun getBackgroundTimer(): Scheduler? {
        return backgroundTimer
    }

    /**
     * Compares whole minutes since the last server update with the interval minus 10. With a
     * 60-minute interval, 51 minutes gives true and 50 gives false. Without preferences the last
     * time is 0, so the result is true.
     */
    fun isTimeForFetch(): Boolean {
        val lastFetch: Long = userSettings?.getLastServerUpdateTime() ?: 0L
        return (System.currentTimeMillis() - lastFetch) / 60000L > FetchConfig.intervalMinutes() - 10
    }

    fun setNeedsNewQuestion(needsNewQuestion: Boolean) {
        this.needsNewQuestion = needsNewQuestion
    }

    fun getPendingDelay(): Int {
        return pendingDelay
    }

    fun setWeeklyChallengeManager(manager: WeeklyChallengeManager?) {
        this.weeklyChallengeManager = manager
    }

    fun getFriendsPanel(): FriendsController? {
        return friendsPanel
    }

    /**
     * Reads the rating and answer counts from the database off the main thread, then updates the
     * header on the main scope. The safe calls cover the first run from onCreateGame, before
     * gameScreen exists.
     */
    fun loadStats() {
        defaultScope.launch {
            AppSettings.setUserRating(questionDb!!.getLastUserRating())
            AppSettings.setAnsweredCount(questionDb!!.countDone())
            AppSettings.totalAnswered().update(questionDb!!.getTotalCount())
            AppSettings.regionAnswered().update(questionDb!!.getRegionStats(AppSettings.getLanguage(), AppSettings.getCountry()).getMisses())
            mainScope.launch {
                gameScreen?.getHeader()?.updateRatingText(true)
            }
        }
    }

    /**
     * Returns true only if the dialog was shown. It is blocked during a multiplayer search or
     * match, once a region is chosen or the dialog was ever opened, during setup, and while a
     * scheduler panel is visible.
     */
    fun showRegionDialogIfNeeded(): Boolean {
        if (multiplayer != null && multiplayer!!.isSearching()) return false
        if (multiplayer != null && multiplayer!!.isActive()) return false
        if (userSettings!!.isRegionSelected()) {
            return false
        }
        if (userSettings!!.wasRegionDialogOpened()) {
            return false
        }
        if (AppSettings.isRegionDialogShown() || AppSettings.isSetupRunning()) {
            return false
        }
        if (backgroundTimer?.getInfoPanel()?.isShown() == true) {
            return false
        }
        if (backgroundTimer?.getActivePanel()?.isShown() == true) {
            return false
        }
        showRegionDialog(null)
        return true
    }

    fun getGameScreen(): GameScreen? {
        return gameScreen
    }

    fun showLicenceDialog(licenceText: String, attributor: String, licenceLink: String) {
        val dialog = ImgLicenceDialog()
        dialog.setLicence(attributor, licenceText, licenceLink)
        dialog.show(activity.supportFragmentManager, ImgLicenceDialog.getDialogTag())
    }

    fun getGameShowController(): RoundController? {
        return gameShowController
    }

    /**
     * Central step that picks and draws the next question. Many screens call it after an answer or
     * a mode change, and it may stop early for the fast-mode pause, the progress banner or a
     * finished challenge.
     */
    fun advanceToNextQuestion(time_waited: Int, lazy_update: Boolean) {
        GameDialogs.checkDialogs(this)
        backgroundTimer?.onNextQuestion()

        // The fast-mode stop: the first call after an answer only arms needsNewQuestion and leaves
        // the solved question on screen. Challenge modes are exempt.
        if (AppSettings.isFastMode() && !needsNewQuestion) {
            val mode = currentGameMode
            if (mode != GameMode.WeeklyChallenge && mode != GameMode.TwentyQuestions && mode != GameMode.OfflineMatch) {
                needsNewQuestion = true
                if (userSettings != null && !userSettings!!.wasStopAfterQuestionHintShown()) {
                    Toast.makeText(activity, activity.getString(R.string.HintStopAfterQuestion), Toast.LENGTH_LONG).show()
                    userSettings!!.markStopHintShown()
                }
                return
            }
        }

        needsNewQuestion = false
        if (gameStats.getCorrectCount() >= 3) {
            playGames?.submitStreak(gameStats.getCorrectCount())
        }
        resetTimer()

        // Outside the game-mode build and without ad-free, an ad is shown on every even play
        // count, for example plays 2, 4 and 6.
        if (!AppSettings.hasGameModes() && !AppSettings.isAdFree() &&
            AppSettings.getTimesPlayed() > 0 && AppSettings.getTimesPlayed() % 2 == 0
        ) {
            AdHelper(this).show()
        }

        if (matchEnded) {
            AppSettings.getTimesPlayed()
        }

        // In endless mode the progress banner may take this turn. That cannot happen during a
        // search, on the first round, on a non-lazy retry or while a questions reset is pending.
        if (currentGameMode == GameMode.Endless) {
            if (!multiplayer!!.isSearching() && lazy_update && !isFirstRound &&
                !userSettings!!.isQuestionsResetPending() && uiHelper.show()
            ) {
                if (gameScreen!!.isMenuOpen()) {
                    gameScreen!!.collapseMenu()
                }
                return
            }
        }

        matchEnded = false

        // Challenge modes take questions from their manager and finish it when it runs out. An
        // inactive offline match and every other mode use QuestionPreparer.
        if (currentGameMode == GameMode.WeeklyChallenge && weeklyChallengeManager!!.isActive()) {
            currentQuestion = weeklyChallengeManager!!.nextQuestion()
            if (currentQuestion == null) {
                weeklyChallengeManager!!.finish()
                return
            }
        } else if (currentGameMode == GameMode.TwentyQuestions && twentyQuestionsManager!!.isActive()) {
            currentQuestion = twentyQuestionsManager!!.nextQuestion()
            if (currentQuestion == null) {
                twentyQuestionsManager!!.finish()
                return
            }
        } else if (currentGameMode == GameMode.OfflineMatch) {
            if (offlineMatch!!.isActive()) {
                currentQuestion = offlineMatch!!.nextQuestion()
                if (currentQuestion == null) {
                    offlineMatch!!.finish()
                    return
                }
            } else {
                currentQuestion = modeSelector!!.nextQuestion()
            }
        } else {
            currentQuestion = modeSelector!!.nextQuestion()
        }

        isFirstRound = false

        // Retries without a question run immediately up to paddon_time 5, so there are five quick
        // attempts. While a download is running it then retries every 2 s. If the first-start
        // database copy failed, it queues the setup check; in any other case the screen is left as
        // it is.
        val paddon_time = time_waited + 1

        if (currentQuestion != null && AppUtils.isValidString(currentQuestion!!.getQuestion())) {
            questionFromCache(getUpdateMode())
            AppSettings.setDatabaseSetupPending(false)

            if (currentGameMode != GameMode.WeeklyChallenge) {
                if (!gameScreen!!.isMenuOpen()) {
                    if (friendsPanel != null && !friendsPanel!!.isShown()) {
                        gameScreen!!.getHeader().showRating()
                        gameScreen!!.getHeader().showMatchPoints()
                    }
                }
            }

            // The progress banner counts toward 10 steps.
            uiHelper.setMaxProgress(10)

            if (!multiplayer!!.isSearching() && currentGameMode == GameMode.Endless) {
                weeklyChallengeManager!!.updateBanner()
            }

            if (userSettings!!.isQuestionsResetPending() && currentGameMode == GameMode.Endless) {
                AppUtils.logDebug("Consts pendingShowDialogQuestionsReset II")
                resetDialog?.showQuestionsReset(false)
            }

            if (AppSettings.isFastMode()) {
                gameScreen?.getSolutionsView()?.reset()
            }
            return
        }

        // no question found: retry a few times, then wait for the download
        if (paddon_time < 5) {
            advanceToNextQuestion(paddon_time, true)
        } else if (AppSettings.isDownloadingQuestions()) {
            AppUtils.logDebug("LOOPER $paddon_time")
            gameScreen!!.getLoadingText()!!.text = activity.getString(R.string.Loading)
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ retryLoadQuestion(this, paddon_time) }, 2000L)
        } else if (Game.databaseCopyFailed()) {
            AppUtils.logDebug("fetchQuestionsIfDatabaseCopyAtFirstStartFailed")
            fetchQuestionsDelayed()
        }
    }

    fun getPlayGames(): AchievementHandler? {
        return playGames
    }

    fun setTimerProgress(i: Int) {
        gameScreen!!.setTimerProgress(i)
    }

    /**
     * Active challenge questions are always drawn with Force; everything else uses BG.
     */
    fun getUpdateMode(): QuestionUpdateMode {
        if (currentGameMode == GameMode.WeeklyChallenge && weeklyChallengeManager!!.isActive()) {
            return QuestionUpdateMode.Force
        }
        if (currentGameMode == GameMode.TwentyQuestions && twentyQuestionsManager!!.isActive()) {
            return QuestionUpdateMode.Force
        }
        if (currentGameMode == GameMode.OfflineMatch && offlineMatch!!.isActive()) {
            return QuestionUpdateMode.Force
        }
        return QuestionUpdateMode.BG
    }

    /**
     * Returns true only when the first-time loader was started. A failed database copy queues the
     * setup check instead.
     */
    fun loadQuestionsFirstTimeIfNeeded(): Boolean {
        AppSettings.setDatabaseSetupPending(false)
        if (Game.databaseCopyFailed()) {
            AppUtils.logDebug("fetchQuestionsIfDatabaseCopyAtFirstStartFailed")
            fetchQuestionsDelayed()
            return false
        }
        if (userSettings!!.getLastQuestionLoad() == 0L) {
            AppUtils.logDebug("startLoadQuestionsFirstTime")
            startQuestionLoader()
            return true
        }
        AppUtils.logDebug("loadQuestionsFirstTime FALSE")
        return false
    }

    fun pauseBackground() {
        backgroundLayer!!.setPaused(true)
    }

    fun getQuestionDb(): QuizDatabase? {
        return this.questionDb
    }

    fun getSolutionsRoot(): View? {
        return gameScreen?.getSolutionsView()?.getRoot()
    }

    /**
     * Stores the category before advancing so that QuestionPreparer can read it through
     * getSelectedCategory.
     */
    fun startCategoryGame(category: Category.BroadCategory?) {
        selectedCategory = category
        currentGameMode = GameMode.Category
        modeSelector!!.reset()
        gameScreen!!.getHeader().showCategoryPanel(category)
        needsNewQuestion = true
        backgroundLayer!!.onResume()
        advanceToNextQuestion(0, true)
    }

    fun getCurrentGameMode(): GameMode {
        return currentGameMode
    }

    fun getSolutionsLeft(): LinearLayout? {
        return gameScreen?.getSolutionsView()?.getLeftColumn()
    }

    /**
     * Needs a current question; when the editor returns, onEditResult reloads that question.
     */
    fun openCreateQuestions() {
        val createQuestions = Intent(activity, CreateQuestions::class.java)
        createQuestions.putExtra("EDIT", true)
        createQuestions.putExtra("CLOUD_ID", currentQuestion!!.getCloudId())
        syncLauncher.launch(createQuestions)
    }

    fun getMultiplayer(): SeekController? {
        return multiplayer
    }

    fun getSolutionsRight(): LinearLayout? {
        return gameScreen?.getSolutionsView()?.getRightColumn()
    }

    /**
     * Draws currentQuestion. An open scheduler panel supplies its own question instead. Images are
     * loaded with Force, or when the question is still unanswered. Clearing isAnswering re-enables
     * answering. The answers are laid out last, and assignAnswerViews sets answerSlot, which
     * answerQuestion needs before any tap is checked.
     */
    private fun questionFromCache(priority: QuestionUpdateMode) {
        if (currentQuestion == null) return

        // a question shown in the active panel replaces the current one
        if (backgroundTimer?.getActivePanel()?.isShown() == true) {
            val panelQuestion = backgroundTimer?.getActivePanel()?.getQuestion()
            if (panelQuestion != null) {
                currentQuestion = panelQuestion
            }
        }

        if (currentQuestion != null && currentQuestion!!.isImage()) {
            if (priority == QuestionUpdateMode.Force ||
                (currentQuestion != null && !currentQuestion!!.isAnswered())
            ) {
                gameScreen?.loadImage(currentQuestion, priority)
            }
            gameScreen?.showImageLayout()
            if (currentQuestion != null && currentQuestion!!.hasImageTitle()) {
                gameScreen?.showImageSource(currentQuestion!!.getImgTitle())
            }
        } else if (currentQuestion != null && currentQuestion!!.isImageReverse()) {
            if (priority == QuestionUpdateMode.Force ||
                (currentQuestion != null && !currentQuestion!!.isAnswered())
            ) {
                gameScreen?.loadImageAnswers(currentQuestion!!, priority)
            }
            gameScreen?.showQuestion(currentQuestion)
            gameScreen?.showImageAnswerLayout()
        } else {
            gameScreen?.showQuestion(currentQuestion)
            gameScreen?.showTextLayout()
        }

        isAnswering = false
        history.add(currentQuestion)
        markRefreshNeeded()

        if (currentQuestion != null && currentQuestion!!.isImageReverse()) {
            gameScreen!!.setupImageAnswers()
        } else {
            assignAnswerViews()
            gameScreen!!.setupTextAnswers()
        }
        maybeShowEndlessAd()
        backgroundTimer?.onQuestionShown()
    }

    /**
     * Reacts to the app's rating-update broadcast by refreshing the rating header and view on the
     * UI thread.
     */
    inner class UpdateRatingBCReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            AppUtils.logDebug("ON RECEIVE UpdateRatingBCReceiver")
            val logic = this@GameLogic
            getActivity().runOnUiThread {
                onRatingUpdate(logic)
            }
        }

        private fun onRatingUpdate(logic: GameLogic) {
            AppUtils.logDebug("onReceiveRating")
            logic.refreshRatingHeader()
            if (logic.getGameScreen() != null) {
                logic.getGameScreen()!!.refreshRating()
            }
        }
    }

    /**
     * When the friends panel is open it refreshes the panel from the server; otherwise, for a
     * logged-in user, it syncs matches and lets syncCallback update the friends button.
     */
    inner class OfflineMatchReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            AppUtils.logDebug("bbb ON RECEIVE OfflineMatchReceiver")
            if (getFriendsPanel() != null && getFriendsPanel()!!.isShown()) {
                getFriendsPanel()!!.fetchRemote()
                return
            }
            if (getUserSettings()?.isLoggedIn() == true) {
                getAchievementsManager()?.requestSyncWithServer(true, getSyncCallback())
            }
        }
    }

    /**
     * Gives other classes access to the private question-drawing and mode-selection steps.
     */
    companion object {
        fun runShowNextQuestion(logic: GameLogic, mode: QuestionUpdateMode) = logic.questionFromCache(mode)

        fun runSelectMode(logic: GameLogic, gameType: String) = logic.selectGameMode(gameType)
    }

    /**
     * Multiplayer is set by the Seek choice in selectGameMode and reset to Endless by endGameMode.
     */
    enum class GameMode {
        Endless, Category, Multiplayer, GameShow, WeeklyChallenge, TwentyQuestions, OfflineMatch
    }

    /**
     * Chosen by updateDifficulty from the rating gap between the question and the player.
     */
    enum class Difficulty {
        Hard, Medium, Easy
    }

    /**
     * Force reloads images even for an answered question; BG loads them only for unanswered ones.
     */
    enum class QuestionUpdateMode {
        BG, Force
    }

    /**
     * Computed by syncCallback; WaitingForUser takes priority over MatchCanBeStarted.
     */
    enum class MatchStatus {
        WaitingForFriends, WaitingForUser, MatchCanBeStarted
    }
}
