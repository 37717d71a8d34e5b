package app.core

import android.app.Activity
import com.selnevik.quizPro.R

/**
 * Words for a question's rating on the same scale as the user's (new players start at 1200).
 */
object RatingTracker {

    fun getDifficultyText(rating: Int, act: Activity): String {
        val level = when {
            rating < 1000 -> R.string.DifficultyVeryEasy
            rating < 1300 -> R.string.DifficultyEasy
            rating < 1600 -> R.string.DifficultyMedium
            rating < 1900 -> R.string.DifficultyHard
            else -> R.string.DifficultyVeryHard
        }
        return act.getString(R.string.DifficultyLabel) + ": " + act.getString(level) + " (" + rating + ")"
    }
}
