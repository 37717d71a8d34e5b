package com.selnevik.quiz.MGame

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.core.AppPreferences
import com.selnevik.quizPro.R

/**
 * GameLogic's dialogs: the "all questions gone through" notice that starts the next round
 * (MGame.RoundController), the pending end-of-questions check before each question, and the
 * one-time high-score message.
 */
class GameDialogs(private val logic: GameLogic) {

    init {
        current = this
    }

    /** Every question was played: the end of the level (its dialog), then the next round (level). */
    fun showQuestionsReset(animate: Boolean) {
        RoundController(logic).startNextRound(animate)
    }

    companion object {
        private var current: GameDialogs? = null

        /** Run before every question: the end-of-questions checks of Endless play. */
        @JvmStatic
        fun checkDialogs(logic: GameLogic) {
            RoundController.checkEndlessCompletion(logic)
        }

        /** Shown once, from a background thread, when more than 98 % are answered right. */
        @JvmStatic
        fun showHighScore(prefs: AppPreferences, percentCorrect: Double) {
            prefs.setHighScoreShown(true)
            val act = current?.logic?.getActivity() ?: return
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(act, act.getString(R.string.HighScoreText, percentCorrect), Toast.LENGTH_LONG).show()
            }
        }
    }
}
