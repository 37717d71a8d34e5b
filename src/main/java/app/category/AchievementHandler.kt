package app.category

import app.core.AppPreferences
import app.core.AppUtils
import com.selnevik.quiz.MGame.GameLogic
import stubs.playgames.PlayGamesSignIn

/**
 * The app's wrapper round Google Play Games: sign-in, achievements, leaderboards and the friends
 * list. Every submission needs a signed-in player; signed out, nothing is sent.
 */
class AchievementHandler(private val logic: GameLogic) {

    private val games = PlayGamesSignIn(logic.getActivity())
    private var signedIn = false

    /** Picks up a sign-in that is already in place, without asking the player. */
    fun init() {
        signedIn = games.isAuthenticated()
    }

    fun isSignedIn(): Boolean = signedIn

    fun isConnected(): Boolean = signedIn && games.isAuthenticated()

    fun signIn(onConnected: ((Any?) -> Unit)?, onFailure: ((Any?) -> Unit)?) {
        games.signIn { ok ->
            signedIn = ok
            AppUtils.logDebug("jhj play games signed in: $ok")
            if (ok) onConnected?.invoke(null) else onFailure?.invoke(null)
        }
    }

    fun submitAnsweredCount(count: Int, prefs: AppPreferences?) {
        if (!signedIn) return
        games.submitScore(LEADERBOARD_ANSWERED, count.toLong())
    }

    fun submitRating(points: Int, prefs: AppPreferences?) {
        if (!signedIn) return
        games.submitScore(LEADERBOARD_RATING, points.toLong())
    }

    fun checkAnsweredAchievements(count: Int, prefs: AppPreferences?) {
        if (!signedIn) return
        for (step in ANSWERED_STEPS) {
            if (count >= step) games.unlock("achievement_answered_$step")
        }
    }

    /** Games played: GameLogic calls it within ten games past 500, 1000, 2500, 5000 and 10000. */
    fun unlockMilestone(timesPlayed: Int) {
        if (!signedIn) return
        for (step in PLAYED_STEPS) {
            if (timesPlayed >= step) games.unlock("achievement_played_$step")
        }
    }

    fun submitStreak(streak: Int) {
        if (!signedIn) return
        games.submitScore(LEADERBOARD_STREAK, streak.toLong())
    }

    fun onLevelStarted(level: Int) {
        if (!signedIn) return
        games.unlock("achievement_level_$level")
    }

    fun submitMatchResult(match: MultiplayerMatch?, prefs: AppPreferences?) {
        if (!signedIn || prefs == null) return
        games.submitScore(LEADERBOARD_MATCH_POINTS, prefs.matchPoints.toLong())
    }

    fun showAchievements() {
        if (!signedIn) return
        games.showAchievements()
    }

    /** False when the board could not be shown (signed out), so the caller can sign in first. */
    fun showProgressLeaderboard(): Boolean = signedIn && games.showLeaderboard(LEADERBOARD_ANSWERED)

    fun showRatingLeaderboard(): Boolean = signedIn && games.showLeaderboard(LEADERBOARD_RATING)

    /**
     * Stores the player's Play Games friends as friends, then calls onDone; signed out, onDone
     * runs at once.
     */
    fun fetchFriendsList(onDone: () -> Unit) {
        if (!signedIn) {
            onDone()
            return
        }
        games.loadFriends { players ->
            val db = logic.getQuestionDb()
            for (player in players) {
                val friend = Friend()
                friend.setGoogleId(player[0])
                friend.setName(player[1])
                db?.insertOrUpdateFriend(friend, false)
            }
            onDone()
        }
    }

    companion object {
        private const val LEADERBOARD_ANSWERED = "leaderboard_answered"
        private const val LEADERBOARD_RATING = "leaderboard_rating"
        private const val LEADERBOARD_STREAK = "leaderboard_streak"
        private const val LEADERBOARD_MATCH_POINTS = "leaderboard_match_points"
        private val ANSWERED_STEPS = intArrayOf(100, 500, 1000, 5000, 10000)
        private val PLAYED_STEPS = intArrayOf(500, 1000, 2500, 5000, 10000)
    }
}
