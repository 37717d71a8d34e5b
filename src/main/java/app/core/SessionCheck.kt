package app.core

import com.selnevik.quiz.MGame.GameLogic

/**
 * Run on every start of the game screen (GameLogic.onStartGame). The start itself is already
 * counted by GameStartup (AppPreferences.incrementStartCount, read back as getStartCount), and the
 * preferences hold nothing else per session, so there is nothing more to record here.
 */
class SessionCheck(private val logic: GameLogic, private val prefs: AppPreferences) {

    fun run() {
    }
}
