package app.category

import app.core.AppPreferences

/**
 * The stored state of a live-match search, cleared when a match ends (GameLogic.endGameMode).
 * AppPreferences stores no seek state (the search lives in SeekController), so nothing is cleared.
 */
object SeekState {
    @JvmStatic
    fun clear(prefs: AppPreferences?) {
    }
}
