/*
 * Waits briefly, then re-runs image attribution alignment on the main scope with the attempt count
 * incremented.
 */
package com.selnevik.quiz.MGame

import android.graphics.drawable.Drawable
import app.category.Question
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun imageRetryLoop(
    position: Int,
    screen: GameScreen,
    drawable: Drawable,
    question: Question
) {
    // Attempt 0 waits 50 ms and later attempts wait 100 ms. For example, position 2 waits 100 ms
    // and then retries with 3, and a negative position skips the delay.
    if (position == 0) {
        delay(50)
    } else if (position > 0) {
        delay(100)
    }
    screen.logic.getMainScope().launch { screen.alignImageAttribution(drawable, question, position + 1) }
}
