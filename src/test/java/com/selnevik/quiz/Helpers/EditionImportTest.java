/*
 * Runs both sides of the data transfer between the light and Pro editions in one process. The
 * light side stores two levels, a rating of 1350 and a question counter of 420, runs
 * UserDataSender, and the last broadcast sent is captured. Preferences are then cleared and the
 * rating set to 800, so the Game started next acts as a fresh Pro install. The captured intent is
 * sent first from another installed package, which must import nothing, and then from the app
 * itself. After that, the levels, rating, times played and header text must match the light
 * values.
 */
package com.selnevik.quiz.Helpers;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import app.category.LevelStats;
import app.core.AppPreferences;
import app.core.AppSettings;
import app.core.QuizDatabase;

import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The light edition answers the Pro edition's first-start request (UserDataSender builds the
 * broadcast), and the Pro edition's MyDataTransferReceiver imports the level stats and rating.
 */
@RunWith(RobolectricTestRunner.class)
public class EditionImportTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        host.AppStart.startProviders();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void lightEditionDataBroadcastImportsLevelsAndRating() throws Exception {
        // The light edition's progress: two finished levels, rating 1350, 420 questions played.
        QuizDatabase light = new QuizDatabase(app).open();
        // The arguments are, in order: level, average Elo, intra-level high score, end-of-level
        // score, total end score and number played.
        light.insertLevel(level(1, 1210, 35, 40, 40, 3));
        light.insertLevel(level(2, 1290, 28, 31, 71, 5));
        AppSettings.INSTANCE.setUserRating(1350);
        new AppPreferences(app).setQuestionCounter(420);
        new UserDataSender(app, new MyDataTransferSender()).invoke();
        // This export string is read after invoke, and it is the exact value the Pro side must
        // hold after the import.
        String lightLevels = light.getUserDataForPro();
        light.close();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is taken: the answer that invoke sent.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.example.quizPro.sendUpdatePro", answer.getAction());

        // The Pro edition on a fresh install: its own database and preferences, rating 800.
        app.getSharedPreferences("MyPrefs", 0).edit().clear().commit();
        AppSettings.INSTANCE.setUserRating(800);
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        idle();
        assertTrue(new AppPreferences(app).getTimesPlayed() < 420);
        QuizDatabase pro = new QuizDatabase(app).open();
        // An empty export shows the Pro side starts with no level records.
        assertEquals("", pro.getUserDataForPro());

        // Another installed app sends the same broadcast: it holds no transfer permission, so
        // nothing is imported (and the edition's own, later, still is).
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        // The broadcast is sent from the other package's context, so the receiver sees a sender
        // without the transfer permission.
        app.createPackageContext(other.packageName, 0).sendBroadcast(answer);
        idle();
        // A real wait follows the idling, because the successful import below is only seen after
        // real-time polling.
        Thread.sleep(1000);
        assertEquals("", pro.getUserDataForPro());
        assertTrue(new AppPreferences(app).getTimesPlayed() < 420);

        app.sendBroadcast(answer);
        idle();
        // Polls up to 50 times with 100 ms sleeps, about 5 s, for the imported levels to appear.
        for (int i = 0; i < 50 && pro.getUserDataForPro().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(lightLevels, pro.getUserDataForPro());
        assertEquals(1350, AppSettings.INSTANCE.getRatingLevel());
        assertEquals(420, new AppPreferences(app).getTimesPlayed());
        // The header text has to show the imported rating too, not only AppSettings.
        assertTrue(((TextView) game.findViewById(R.id.txtRating)).getText().toString().contains("1350"));
    }

    /**
     * Builds a LevelStats whose setters take the parameters in the order they are listed.
     */
    private static LevelStats level(int level, int elo, int intra, int end, int total, int played) {
        LevelStats ls = new LevelStats();
        ls.setLevel(level);
        ls.setAverageElo(elo);
        ls.setIntraLevelHighScore(intra);
        ls.setEndOfLevelScore(end);
        ls.setTotalEndScore(total);
        ls.setNumberPlayedIL(played);
        return ls;
    }

    private static void idle() {
        // 10 steps of 500 ms give 5 s of looper time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
