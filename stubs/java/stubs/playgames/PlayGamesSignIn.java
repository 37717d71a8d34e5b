package stubs.playgames;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for Google Play Games (sign-in, achievements, leaderboards, friends), which is not
 * rebuilt here: the player is never signed in, so nothing is submitted, shown or loaded.
 */
public final class PlayGamesSignIn {

    public PlayGamesSignIn(Activity activity) {
    }

    /** Not signed in. */
    public boolean isAuthenticated() {
        return false;
    }

    /** Answers "not signed in". */
    public void signIn(Consumer<Boolean> onResult) {
        onResult.accept(false);
    }

    public void submitScore(String leaderboardId, long score) {
    }

    public void unlock(String achievementId) {
    }

    /** Nothing to show while signed out. */
    public boolean showAchievements() {
        return false;
    }

    public boolean showLeaderboard(String leaderboardId) {
        return false;
    }

    /** Friends as [Google id, name] pairs: none while signed out. */
    public void loadFriends(Consumer<List<String[]>> onLoaded) {
        onLoaded.accept(Collections.emptyList());
    }
}
