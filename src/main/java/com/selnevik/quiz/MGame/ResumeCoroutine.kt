/*
 * Asks the game screen, when one exists, to refresh its button bar later.
 */
package com.selnevik.quiz.MGame

internal fun resumeCoroutine(logic: GameLogic) {
    logic.getGameScreen()?.refreshBtnBarLater()
}
