package com.selnevik.quiz.MGame

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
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

    /** Tells that every question was played, then starts the next round (level). */
    fun showQuestionsReset(animate: Boolean) {
        AlertDialog.Builder(logic.getActivity())
            .setMessage(R.string.QuestionsResetText)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> RoundController(logic).startNextRound(animate) }
            .show()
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
