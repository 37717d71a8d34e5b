/*
 * Reloads the current question from the database by cloud id, then shows it in BG mode on the UI
 * thread.
 */
package com.selnevik.quiz.MGame

internal fun loadBackgroundCoroutine(logic: GameLogic) {
    val db = logic.getQuestionDb()!!
    val cloudId = logic.getCurrentQuestion()!!.getCloudId()
    logic.setCurrent(db.getQuestionByCloudId(cloudId))
    logic.getActivity().runOnUiThread { GameLogic.runShowNextQuestion(logic, GameLogic.QuestionUpdateMode.BG) }
}
