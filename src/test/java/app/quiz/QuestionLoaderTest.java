package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import app.core.AppPreferences;
import app.core.QuizDatabase;
import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;
import host.AppStart;
import host.ModeTaps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The first-time question download, as GameLogic starts it when no questions were ever loaded. */
@RunWith(RobolectricTestRunner.class)
public class QuestionLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppStart.startProviders();
        AppStart.startServer();
        QuizDatabase.Companion.resetHelper(); // a new process: no database helper of an earlier test
        // a later start (no asset copy) with an empty question database
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putInt("NR_OF_STARTS", 1).commit();
    }

    @Test
    public void downloadsEveryBatchFromTheServerThenRestartsTheGame() throws Exception {
        // created only: the download runs while the first screen is built, and its language split closes
        // the database under a started game (the loader's own race, see the report)
        ActivityController<Game> game = Robolectric.buildActivity(Game.class).create();
        Intent restart = null;
        for (int i = 0; i < 100 && restart == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            restart = shadowOf(game.get()).getNextStartedActivity();
        }
        assertNotNull("the game restarts on the downloaded questions", restart);
        QuizDatabase db = new QuizDatabase(context);
        db.open();
        assertEquals(52, db.countByLanguage("eng"));
        assertEquals(1052L, new AppPreferences(context).getLastMaxId());
        Game next = Robolectric.buildActivity(Game.class, restart).setup().get();
        ModeTaps.settle(); // its first question is loaded off the main thread
        assertTrue(((TextView) next.findViewById(R.id.txtQuestion)).getText().length() > 0);
    }

    @Test
    public void withoutNetworkTellsSoAndFinishes() {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<Game> game = Robolectric.buildActivity(Game.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(context.getString(R.string.NoInternetConnection), ShadowToast.getTextOfLatestToast());
        assertTrue(game.get().isFinishing());
    }
}
