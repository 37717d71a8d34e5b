/*
 * Ends a quiz round and starts the next one. startNextRound clears mode and preference flags and
 * records the starting difficulty. A background coroutine then reads the level high score,
 * schedules the end dialog on the main thread, saves level stats, submits the score and clears
 * round state through finishGame. Closing the dialog leads to restartRound, which rebuilds the
 * screen. Companion helpers keep a fixed level endpoint in preferences and mark all questions as
 * gone through.
 */
package com.selnevik.quiz.MGame

import android.os.Handler
import android.os.Looper
import app.banner.LevelIntroView
import app.category.AnswerRecord
import app.category.LevelStats
import app.category.ProgressMeter
import app.core.AppPreferences
import app.core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.dialog.EndOfQuestionsDialog
import kotlinx.coroutines.launch

class RoundController(val logic: GameLogic) {

    /**
     * Difficulty captured when startNextRound runs. It stays -1 before then.
     */
    var startLevel = -1
        private set
    /**
     * Set inside the coroutine from getMaxIntraLevelScore. saveProgress and the dialog read it
     * only after that assignment, since both are started later in the same block.
     */
    var endLevel = -1
    /**
     * Guards against onDialogClosed running twice, because both the done and dismiss callbacks can
     * fire for one dialog.
     */
    var dialogShowing = false

    fun startNextRound(animate: Boolean) {
        logic.getGameScreen()?.hideProgress()

        AppUtils.logDebug("Consts showDialogQuestionsReset")
        logic.getModeSelector()?.reset()
        AppSettings.setDarkTheme(false)
        logic.getUserSettings()?.setQuestionsResetPending(false)
        logic.getUserSettings()?.setFixedLevelEndpoint(-1)
        logic.getUserSettings()?.setFixedLevelSetNew(false)

        startLevel = AppSettings.getDifficulty()
        logic.getPlayGames()?.onLevelStarted(startLevel)

        val startRoundNumber = AppSettings.getRoundNumber()
        // Matches the showDelayedTiles duration below, so the dialog appears only after the tiles.
        val delay = if (animate) 3000L else 0L
        logic.getDefaultScope().launch {
            // With no question database nothing below runs: no dialog, no save and no finishGame.
            logic.getQuestionDb()?.let {
                endLevel = it.getMaxIntraLevelScore(startLevel)
                // Posted on the main looper so that the fragment dialog is shown from the UI thread
                // after the high score query and the tile delay.
                Handler(Looper.getMainLooper()).postDelayed({
                    showDialog()
                }, delay)
                saveProgress()
                logic.getAchievementsManager()?.sendHighscore(endLevel, startRoundNumber, startLevel)
                // Runs right away rather than after the dialog, so round counters are reset while
                // the dialog is still pending.
                finishGame()
            }
        }

        // The dialog waits until the delayed tiles have been shown
        if (animate) {
            logic.getGameScreen()?.showDelayedTiles(3000L)
        }
        // Answers cannot register while the round is being closed.
        logic.getGameScreen()?.disableAnswerTouch()
        logic.getGameScreen()?.clearAnswerTouch()
    }

    fun onDialogClosed() {
        restartRound()
    }

    fun finishGame() {
        recordRoundResult(logic)
        logic.getModeSelector()?.reset()
        logic.getModeSelector()?.launchPrefetch()
        logic.setGameStats(ProgressMeter())
    }

    fun saveProgress() {
        // Read before the coroutine starts, so the value is taken before finishGame sets the round
        // number to 0.
        val roundNumber = AppSettings.getRoundNumber()
        logic.getDefaultScope().launch {
            val stats = LevelStats().apply {
                level = startLevel
                // Uses the current difficulty rather than startLevel.
                averageElo = logic.getQuestionDb()!!.getAverageRatingForLevel(AppSettings.getDifficulty())
                intraLevelHighScore = endLevel
                totalEndScore = AppSettings.getPracticeStats().score
                endOfLevelScore = AppSettings.getExamStats().score
                numberPlayedIL = roundNumber
            }
            logic.getQuestionDb()?.insertLevel(stats)
            logic.getUserSettings()!!.incrementLevel()
        }
    }

    fun showDialog() {
        // Reset so that the first callback of this new dialog triggers the restart.
        dialogShowing = false
        val dialog = EndOfQuestionsDialog().apply {
            val am = logic.getAchievementsManager()
            // The percentile is computed only for a positive score. restartRound sets highScore to
            // -1, so the next dialog skips it unless a new score arrives.
            if (am != null && am.highScore > 0) {
                computePercentile(am.highScore, am.highScoreRank)
            }
            // Whichever of done or dismiss fires first restarts the round and sets the flag. The
            // later one is then ignored.
            setOnDone {
                if (!dialogShowing) {
                    onDialogClosed()
                }
                dialogShowing = true
            }
            setOnDismiss {
                if (!dialogShowing) {
                    onDialogClosed()
                }
                dialogShowing = true
            }
            setLevel(startLevel)
            setHighscore(endLevel)
            setCancelable(true)
        }
        dialog.show(logic.getActivity().supportFragmentManager, EndOfQuestionsDialog.getTag())
    }

    fun restartRound() {
        logic.getAchievementsManager()?.highScore = -1
        logic.getAchievementsManager()?.highScoreRank = -1
        logic.getBackground()?.resetLayer()
        logic.getBackground()?.addDarkBlob()
        logic.getGameScreen()?.hideHolder()
        logic.getGameScreen()?.init()
        // The intro is shown only after the screen has been reinitialised.
        LevelIntroView(logic, logic.getGameScreen()?.gameImageSet).show()
    }

    companion object {
        /**
         * Cap on the round number, shared by checkEndlessCompletion and adjustLevelEndpoint.
         */
        var maxRoundNumber = 1000

        /**
         * Always returns false. Any completion marking happens later in the launched coroutine.
         * The method exits early outside Endless mode, while an opponent waits, when the check is
         * disabled, or when dark theme is already on (markAllQuestionsGone sets it).
         */
        fun checkEndlessCompletion(logic: GameLogic): Boolean {
            if (logic.getCurrentGameMode() != GameLogic.GameMode.Endless) return false
            val session = logic.getMultiplayer()
            if (session != null && session.isOpponentWaiting()) return false
            if (!AppSettings.isEndlessCheckEnabled) return false
            if (AppSettings.isDarkTheme()) return false
            logic.getDefaultScope().launch {
                val s = logic.getUserSettings()!!
                if (s.wasFixedLevelSetNew()) {
                    val endpoint = logic.getUserSettings()!!.getFixedLevelEndpoint()
                    // A positive endpoint is required because -1 means unset.
                    if (endpoint > 0 && AppSettings.getLevelNumber() >= endpoint) {
                        AppUtils.logDebug("Consts setAllQuestionsGoneThrough III ")
                        markAllQuestionsGone(true, logic.getUserSettings()!!, logic.getQuestionDb()!!)
                    }
                }
                // For example, with a cap of 1000, round 1000 marks the mode done.
                if (AppSettings.getRoundNumber() >= maxRoundNumber) {
                    logic.getModeSelector()?.setDone(true)
                    AppUtils.logDebug("Consts setAllQuestionsGoneThrough IV ")
                    markAllQuestionsGone(true, logic.getUserSettings()!!, logic.getQuestionDb()!!)
                }
            }
            return false
        }

        fun recordRoundResult(logic: GameLogic) {
            AppSettings.setRoundNumber(0)
            logic.getQuestionDb()?.resetAllToNew()
            AppSettings.getExamStats().streak = 0
            var rating = AppSettings.getUserRating()
            // When ranking is on, a rating above 1200 is capped. For example, 1350 becomes 1200,
            // while 1100 stays as it is.
            if (AppSettings.isRankingEnabled()) {
                if (AppSettings.getUserRating() > 1200) {
                    rating = 1200.0
                }
                AppSettings.setUserRating(rating)
            }
            val answerRecord = AnswerRecord(logic.getCurrentQuestion(), rating, logic.getQuestionDb(), logic.getUserSettings(), null)
            answerRecord.result = AnswerRecord.Outcome.SUCCESS
            // Read back after the possible cap.
            answerRecord.newRating = AppSettings.getUserRating()
            answerRecord.newQuestionRating = 0
            answerRecord.newProgScore = AppSettings.getPracticeStats().score
            answerRecord.serverCode = AppSettings.getDifficulty()
            logic.getQuestionDb()?.insertPlay(answerRecord)
        }

        fun markAllQuestionsGone(
            usesDarkStyle: Boolean,
            s: AppPreferences,
            db: QuizDatabase
        ) {
            AppUtils.logDebug("Consts setAllQuestionsGoneThrough")
            s.setAllQuestionsGoneThroughOnce(true)
            s.setRoundInProgress(false)
            s.setFixedLevelEndpoint(-1)
            s.setFixedLevelSetNew(false)
            // The dark theme and pending reset set here are both cleared again by startNextRound.
            if (usesDarkStyle) {
                AppSettings.setDarkTheme(true)
                s.setQuestionsResetPending(true)
            }
        }

        fun adjustLevelEndpoint(s: AppPreferences, percentage: Double) {
            // For example, round 30 at 60 percent gives 30 / 0.6 = 50. With level number 100, the
            // endpoint is 100 + (50 - 30) = 120. With a positive round and 0 percent, the result
            // is infinity, which toInt turns into Int.MAX_VALUE, and the cap then reduces it to
            // maxRoundNumber.
            var endpointLevel = (AppSettings.getRoundNumber() / (percentage / 100.0)).toInt()
            if (endpointLevel > maxRoundNumber) {
                endpointLevel = maxRoundNumber
            }
            val fixedEndpoint = AppSettings.getLevelNumber() + (endpointLevel - AppSettings.getRoundNumber())
            AppUtils.logDebug("ppp fixedEndpointByStatus $endpointLevel")
            AppUtils.logDebug("ppp setFixedLevelEndpoint $percentage")
            AppUtils.logDebug("ppp fixedLevelEndpoint $fixedEndpoint")
            s.setFixedLevelEndpoint(fixedEndpoint)
            s.setFixedLevelSetNew(true)
        }
    }
}
