package app.core

import com.selnevik.quiz.MGame.GameLogic

/**
 * Run on every start of the game screen (GameLogic.onStartGame): counts the session, which
 * GameLogic reads back through getSessionCount (fresh ratings wait for the second session).
 */
class SessionCheck(private val logic: GameLogic, private val prefs: AppPreferences) {

    fun run() {
        prefs.incrementSessionCount()
    }
}
