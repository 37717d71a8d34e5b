package com.selnevik.quiz.MGame

import android.os.Handler
import android.os.Looper
import app.banner.LevelIntroView
import app.category.AnswerRecord
import app.category.LevelStats
import app.category.ProgressMeter
import app.core.AppPreferences
import core.AppSettings
import app.core.AppUtils
import app.core.QuizDatabase
import app.dialog.EndOfQuestionsDialog
import kotlinx.coroutines.launch

class RoundController(val logic: GameLogic) {

    var startLevel = -1
        private set
    var endLevel = -1
    var dialogShowing = false

    fun startNextRound(animate: Boolean) {
        logic.gameScreen?.hideProgress()

        AppUtils.logDebug("Consts showDialogQuestionsReset")
        logic.modeSelector?.reset()
        // These resets undo the dark theme, reset-pending and fixed-endpoint state that
        // markAllQuestionsGone leaves behind.
        AppSettings.setDarkTheme(false)
        logic.settings?.questionsResetPending = false
        logic.settings?.fixedLevelEndpoint = -1
        logic.settings?.fixedLevelSetNew = false

        startLevel = AppSettings.getDifficulty()
        logic.playGames?.onLevelStarted(startLevel)

        val startRoundNumber = AppSettings.getRoundNumber()
        logic.backgroundScope.launch {
            logic.questionDb?.let {
                // saveProgress reads endLevel, so it is only called after this assignment.
                endLevel = it.getMaxIntraLevelScore(startLevel)
                saveProgress()
                logic.achievementsManager?.sendHighscore(endLevel, startRoundNumber, startLevel)
                finishGame()
            }
        }

        // The dialog waits until the delayed tiles have been shown
        val delay = if (animate) 3000L else 0L
        if (animate) {
            logic.gameScreen?.showDelayedTiles(3000L)
        }
        logic.gameScreen?.disableAnswerTouch()
        logic.gameScreen?.clearAnswerTouch()

        // Posted on the main looper so that the fragment dialog is shown from the UI thread after
        // the tile delay.
        Handler(Looper.getMainLooper()).postDelayed({
            showDialog()
        }, delay)
    }

    fun onDialogClosed() {
        restartRound()
    }

    fun finishGame() {
        recordRoundResult(logic)
        logic.modeSelector?.reset()
        logic.modeSelector?.launchPrefetch()
        logic.gameStats = ProgressMeter()
    }

    fun saveProgress() {
        logic.backgroundScope.launch {
            val stats = LevelStats().apply {
                level = startLevel
                averageElo = logic.questionDb!!.getAverageRatingForLevel(AppSettings.getDifficulty())
                intraLevelHighScore = endLevel
                totalEndScore = AppSettings.getPracticeStats().score
                endOfLevelScore = AppSettings.getExamStats().score
                numberPlayedIL = AppSettings.getRoundNumber()
            }
            logic.questionDb?.insertLevel(stats)
            logic.settings!!.incrementLevel()
        }
    }

    fun showDialog() {
        // Cleared before each dialog so that whichever of onDone or onDismiss fires first restarts
        // the round, and the other callback then does nothing.
        dialogShowing = false
        val dialog = EndOfQuestionsDialog().apply {
            val am = logic.achievementsManager
            if (am != null && am.getHighScore() > 0) {
                computePercentile(am.getHighScore(), am.getHighScoreRank())
            }
            onDone = {
                if (!dialogShowing) {
                    onDialogClosed()
                }
                dialogShowing = true
            }
            onDismiss = {
                if (!dialogShowing) {
                    onDialogClosed()
                }
                dialogShowing = true
            }
            level = startLevel
            highscore = endLevel
            setCancelable(true)
        }
        dialog.show(logic.activity.supportFragmentManager, EndOfQuestionsDialog.tag())
    }

    fun restartRound() {
        logic.achievementsManager?.setHighScore(-1)
        logic.achievementsManager?.setHighScoreRank(-1)
        logic.renderer?.resetLayer()
        logic.renderer?.addDarkBlob()
        logic.gameScreen?.hideHolder()
        logic.gameScreen?.init()
        LevelIntroView(logic, logic.gameScreen?.gameImageSet).show()
    }

    companion object {
        var maxRoundNumber = 1000

        fun checkEndlessCompletion(logic: GameLogic): Boolean {
            if (logic.gameMode != GameLogic.GameMode.Endless) return false
            val session = logic.session
            if (session != null && session.isOpponentWaiting()) return false
            if (!AppSettings.isEndlessCheckEnabled) return false
            if (AppSettings.isDarkTheme()) return false
            logic.backgroundScope.launch {
                val s = logic.settings!!
                if (s.wasFixedLevelSetNew()) {
                    val endpoint = logic.settings!!.fixedLevelEndpoint
                    // Only a positive endpoint counts, because -1 marks "no fixed endpoint" here,
                    // in startNextRound and in markAllQuestionsGone.
                    if (endpoint > 0 && AppSettings.getLevelNumber() >= endpoint) {
                        AppUtils.logDebug("Consts setAllQuestionsGoneThrough III ")
                        markAllQuestionsGone(true, logic.settings!!, logic.questionDb!!)
                    }
                }
                if (AppSettings.getRoundNumber() >= maxRoundNumber) {
                    logic.modeSelector?.setDone(true)
                    AppUtils.logDebug("Consts setAllQuestionsGoneThrough IV ")
                    markAllQuestionsGone(true, logic.settings!!, logic.questionDb!!)
                }
            }
            // Returns false on every path; the completion checks run in the background and act on
            // settings instead of on the caller.
            return false
        }

        fun recordRoundResult(logic: GameLogic) {
            // The round counter returns to 0 and every question returns to new before the play is
            // recorded.
            AppSettings.setRoundNumber(0)
            logic.questionDb?.resetAllToNew()
            AppSettings.getExamStats().streak = 0
            var rating = AppSettings.getUserRating()
            if (AppSettings.isRankingEnabled()) {
                // With ranking on, a rating above 1200 is lowered to 1200, so 1350 becomes 1200;
                // lower ratings are written back unchanged.
                if (AppSettings.getUserRating() > 1200) {
                    rating = 1200.0
                }
                AppSettings.setUserRating(rating)
            }
            val answerRecord = AnswerRecord(logic.currentQuestion, rating, logic.questionDb, logic.settings, null)
            answerRecord.result = AnswerRecord.Outcome.SUCCESS
            answerRecord.newRating = AppSettings.getUserRating()
            answerRecord.newQuestionRating = 0
            answerRecord.newProgScore = AppSettings.getPracticeStats().score
            answerRecord.serverCode = AppSettings.getDifficulty()
            logic.questionDb?.insertPlay(answerRecord)
        }

        fun markAllQuestionsGone(
            usesDarkStyle: Boolean,
            s: AppPreferences,
            db: QuizDatabase
        ) {
            AppUtils.logDebug("Consts setAllQuestionsGoneThrough")
            s.allQuestionsGoneThroughOnce = true
            s.roundInProgress = false
            // Clearing the endpoint keeps checkEndlessCompletion from matching the same endpoint
            // again.
            s.fixedLevelEndpoint = -1
            s.fixedLevelSetNew = false
            if (usesDarkStyle) {
                AppSettings.setDarkTheme(true)
                s.questionsResetPending = true
            }
        }

        fun adjustLevelEndpoint(s: AppPreferences, percentage: Double) {
            // Worked example: round 30 at 25 percent gives 30 / 0.25 = 120, so the endpoint sits
            // 90 levels past the current level number. A percentage of zero yields Infinity, which
            // toInt() turns into Int.MAX_VALUE before the cap below.
            var endpointLevel = (AppSettings.getRoundNumber() / (percentage / 100.0)).toInt()
            if (endpointLevel > maxRoundNumber) {
                endpointLevel = maxRoundNumber
            }
            val fixedEndpoint = AppSettings.getLevelNumber() + (endpointLevel - AppSettings.getRoundNumber())
            AppUtils.logDebug("ppp fixedEndpointByStatus $endpointLevel")
            AppUtils.logDebug("ppp setFixedLevelEndpoint $percentage")
            AppUtils.logDebug("ppp fixedLevelEndpoint $fixedEndpoint")
            s.fixedLevelEndpoint = fixedEndpoint
            s.fixedLevelSetNew = true
        }
    }
}
