package app.category

import app.core.AppPreferences

/**
 * The stored state of a live-match search, cleared when a match ends (GameLogic.endGameMode).
 */
object SeekState {
    @JvmStatic
    fun clear(prefs: AppPreferences?) {
        prefs?.clearSeekState()
    }
}
