package app.core

import com.selnevik.quiz.Game
import com.selnevik.quiz.MGame.GameLogic

/**
 * Records when the question database was filled, so that GameLogic.loadQuestionsFirstTimeIfNeeded
 * starts the first-time download only while nothing was ever loaded. On a first start the copied
 * asset counts (load(false)); on later starts a database that holds questions counts, e.g. after
 * the first-time download restarted the game.
 */
class QuestionLoader(private val logic: GameLogic, private val cfg: AppPreferences) {

    fun load(checkDatabase: Boolean = true) {
        if (cfg.getLastQuestionLoad() != 0L || !Game.enabled) return
        if (checkDatabase && logic.getQuestionDb()!!.countByLanguage(AppSettings.getLanguage()) == 0) return
        cfg.setLastQuestionLoad(System.currentTimeMillis())
    }
}
