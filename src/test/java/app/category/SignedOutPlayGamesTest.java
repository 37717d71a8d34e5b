/*
 * Robolectric test that makes Play Games appear installed by registering launcher activities for
 * two packages. It then drives Game through real touch events. Returning from a match with points
 * shows the header's match-points button, and tapping it leaves AchievementHandler present but
 * signed out. An answer tap after that still moves to the next question. The tap and idle helpers
 * dispatch MotionEvents at a view's centre and advance the main looper.
 */
package app.category;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.core.AppPreferences;

import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play Games is on the device but the player is not signed in: the header's match-points button
 * asks AchievementHandler to sign in, the stand-in refuses, and the game goes on answering.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedOutPlayGamesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        host.AppStart.startProviders();
        app = RuntimeEnvironment.getApplication();
        // Each entry makes a CATEGORY_LAUNCHER query for that package resolve, which is how the
        // package shows as present on the device.
        installLauncher("com.google.android.play.games");
        installLauncher("com.google.android.gms");
    }

    @Test
    public void refusedSignInFromMatchPointsLeavesGamePlayable() {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        idle();
        // Back from a match that earned points: the header shows the match-points button.
        new AppPreferences(app).setMatchPoints(12);
        game.getGameLogic().onReturnFromMatch();
        idle();
        View matchPoints = game.findViewById(R.id.btnMatchPoints);
        // A non-zero width means the button was laid out, so a tap at its centre lands on it.
        assertTrue(matchPoints.isShown() && matchPoints.getWidth() > 0);

        tap(matchPoints);
        idle();
        AchievementHandler playGames = game.getGameLogic().getPlayGames();
        assertNotNull(playGames);
        // The sign-in was refused: the handler exists but reports no sign-in.
        assertFalse(playGames.isSignedIn());

        TextView question = game.findViewById(R.id.txtQuestion);
        String before = question.getText().toString();
        tap(game.findViewById(R.id.llAnswer1));
        idle();
        // Any change in the question text shows the answer was taken and play went on.
        assertNotEquals(before, question.getText().toString());
    }

    private void installLauncher(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
    }

    private static void tap(View view) {
        int[] at = new int[2];
        // The coordinates are in window space, the same space the root view's dispatchTouchEvent
        // uses. The event therefore hits whatever is drawn at the view's centre, overlays
        // included.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.getRootView().dispatchTouchEvent(down);
        // The looper runs 100 ms between down and up, matching the up event's time, so the press
        // reads as a short tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0);
        view.getRootView().dispatchTouchEvent(up);
    }

    private static void idle() {
        // Ten 500 ms steps advance the main looper by five seconds in all, letting delayed posts
        // and animations finish.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
