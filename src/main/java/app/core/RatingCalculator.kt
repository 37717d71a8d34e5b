package app.core

import kotlin.math.pow

/**
 * The Elo change of one answer: the player meets the question as an opponent rated by its own
 * rating. new = rating + k * (outcome - expected), expected = 1 / (1 + 10^((opponent - rating) / 400)),
 * outcome 1 for a right answer and 0 for a wrong one.
 */
object RatingCalculator {

    /** The k the Log rows store (its column defaults to 20). */
    val defaultKFactor = 20.0

    /**
     * Below level 5, where AnswerRecord starts a player at 1200, the steps are doubled so a new
     * rating settles fast; category mode (preferNormal) keeps the normal step. A question met
     * before (rated: seen, or repeated after a miss) or a weekly one whose solutions were shown
     * (headToHead) moves the rating by half.
     */
    fun calculate(
        rating: Double,
        opponent: Double,
        outcome: Double,
        level: Int,
        rated: Boolean,
        preferNormal: Boolean,
        headToHead: Boolean
    ): Double {
        val expected = 1.0 / (1.0 + 10.0.pow((opponent - rating) / 400.0))
        var k = defaultKFactor
        if (!preferNormal && level < 5) {
            k *= 2
        }
        if (rated || headToHead) {
            k /= 2
        }
        return rating + k * (outcome - expected)
    }
}
