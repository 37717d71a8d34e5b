/*
 * Redisplays the current question's text, and throws if the logic has no game screen.
 */
package com.selnevik.quiz.MGame

private class ResumeGameStep(private val logic: GameLogic) : (Unit) -> Unit {
    override fun invoke(value: Unit) {
        val screen = logic.getGameScreen()!!
        screen.setQuestionText(logic.getCurrentQuestion())
    }
}
