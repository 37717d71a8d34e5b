package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.ModeTaps.ROWS;
import static host.ModeTaps.TEXTS;
import static host.ModeTaps.slotOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.WorkManagerImpl;

import app.category.AnswerRecord;
import app.category.AnswerRecord2;
import app.category.Question;
import app.core.AppPreferences;
import app.core.QuizDatabase;
import com.selnevik.quiz.ChallengeResultsAct;
import com.selnevik.quiz.Game;
import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quizPro.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppStart;
import host.ModeTaps;

/**
 * The weekly challenge from the home panel: the week's questions come from the server stand-in,
 * each answer is stored, the result is submitted and its rank shown, and the results screen
 * shows the answers, the leaderboard and the past weeks.
 */
@RunWith(RobolectricTestRunner.class)
public class WeeklyChallengeTest {
    private final String week = WeeklyChallengeManager.HELPERS.formatWeekDate(Calendar.getInstance());

    @Before
    public void server() throws Exception {
        AppStart.startServer();
        // a new process: no WorkManager (and its workers' context) of an earlier test
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            reset(WorkManagerImpl.class, name);
        }
        reset(AppInitializer.class, "sInstance");
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void theWeeksQuestionsArePlayedAndEachAnswerStored() throws Exception {
        Game game = launchWithWeek();
        int right = playWeek(game);

        List<AnswerRecord2> stored = new QuizDatabase(game).open().getWeeklyResults(week, true);
        assertEquals(count(game), stored.size());
        int success = 0;
        for (AnswerRecord2 a : stored) {
            success += a.getResult() == AnswerRecord.Outcome.SUCCESS ? 1 : 0;
        }
        assertEquals(right, success);
        AppPreferences prefs = new AppPreferences(game);
        assertEquals(right, prefs.getWeeklyResultCount(week));
        assertTrue(prefs.getWeeklyCompletedDates().contains(week));
        assertEquals(GameLogic.GameMode.Endless, game.getGameLogic().getCurrentGameMode());
    }

    @Test
    public void theSubmittedResultComesBackWithItsRankInThePopup() throws Exception {
        Game game = launchWithWeek();
        int right = playWeek(game);

        DialogFragment popup = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("WeeklyChallPrelimResults");
        assertNotNull(popup);
        View v = popup.requireView();
        int n = count(game);
        assertEquals(right + " " + game.getString(R.string.OutOf) + " " + n + " (" + right * 100 / n + "%)", text(v, R.id.txtCorrectOutOf));
        TextView rank = v.findViewById(R.id.txtRank);
        AppPreferences prefs = new AppPreferences(game);
        for (int t = 0; t < 50 && prefs.getWeeklyRank(week) < 1; t++) {
            Thread.sleep(50);
        }
        ModeTaps.idle(500);
        // the stand-in ranks every result sent for this week (other tests' too)
        int players = prefs.getWeeklyPlayerCount(week);
        assertTrue(players >= 1);
        assertTrue(rank.getText().toString(), rank.getText().toString().startsWith(prefs.getWeeklyRank(week) + ""));
        assertTrue(rank.getText().toString().contains(" " + game.getString(R.string.OutOf) + " " + players + " " + game.getString(R.string.OutOfPlayers)));
    }

    @Test
    public void theResultsScreenShowsAnswersLeaderboardAndPastWeeks() throws Exception {
        Game game = launchWithWeek();
        int right = playWeek(game);
        ModeTaps.settle();
        ((DialogFragment) game.getSupportFragmentManager().findFragmentByTag("WeeklyChallPrelimResults")).dismiss();

        // the weekly button of a played week offers its results
        ModeTaps.tap(game.findViewById(R.id.txtRating));
        ModeTaps.settle(); // the home panel opens
        ModeTaps.tap(game.findViewById(R.id.btnWeeklyChallenges));
        ModeTaps.tap(dialogView(game, "StartWeeklyChallenge").findViewById(R.id.btnStart));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ChallengeResultsAct.class.getName(), intent.getComponent().getClassName());
        ChallengeResultsAct act = Robolectric.buildActivity(ChallengeResultsAct.class, intent).setup().get();
        ViewPager2 pager = act.findViewById(R.id.pager);

        // Solutions: one review row per answer, and the sort button
        ViewGroup solutions = page(act, pager, 0).findViewById(R.id.llHolder);
        assertEquals(count(game) + 1, solutions.getChildCount());

        // Results: the stand-in's leaderboard (this player alone) and the own row
        View results = page(act, pager, 1);
        RecyclerView board = results.findViewById(R.id.recyclerView);
        for (int t = 0; t < 50 && (board.getAdapter() == null || board.getAdapter().getItemCount() == 0); t++) {
            Thread.sleep(50);
            ModeTaps.idle(100);
        }
        AppPreferences prefs = new AppPreferences(game);
        assertEquals(prefs.getWeeklyPlayerCount(week), board.getAdapter().getItemCount());
        View own = results.findViewById(R.id.llUserResultRow);
        assertEquals(View.VISIBLE, own.getVisibility());
        assertEquals(prefs.getWeeklyRank(week) + ".", text(own, R.id.txtRank));
        assertEquals(Math.round(right * 100f / count(game)) + "%", text(own, R.id.txtPercent));

        // Old results: this week under its year and month
        ViewGroup old = page(act, pager, 2).findViewById(R.id.llHolder);
        assertTrue(old.getChildCount() >= 2);
    }

    @Test
    public void theWeekDueIsTheOneStartedByTheLastSunday() {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 13); // a Sunday: its own week
        assertEquals("2026-12-13", WeeklyChallengeManager.HELPERS.formatWeekDate(day));
        day.set(2026, Calendar.DECEMBER, 19); // the Saturday after
        assertEquals("2026-12-13", WeeklyChallengeManager.HELPERS.formatWeekDate(day));
        day.set(2027, Calendar.JANUARY, 2); // a Saturday whose week began in the old year
        assertEquals("2026-12-27", WeeklyChallengeManager.HELPERS.formatWeekDate(day));
    }

    /** A fresh start once the stand-in's weekly questions are stored; one Endless answer fills the home panel's list. */
    private Game launchWithWeek() throws Exception {
        Game game = ModeTaps.launch();
        QuizDatabase db = new QuizDatabase(game).open();
        AppPreferences prefs = new AppPreferences(game);
        for (int t = 0; t < 100 && prefs.getDailyChallengeDate().isEmpty(); t++) {
            Thread.sleep(50);
            ModeTaps.idle(100);
        }
        assertTrue(db.getWeeklyQuestions("eng", week).size() >= 10);
        ModeTaps.tap(game.findViewById(R.id.llAnswer1));
        ModeTaps.settle();
        return game;
    }

    /** Home panel, weekly button, Start, then the week's questions answered (every third wrong); returns the right ones. */
    private int playWeek(Game game) throws Exception {
        ModeTaps.tap(game.findViewById(R.id.txtRating));
        ModeTaps.settle(); // the home panel opens
        ModeTaps.tap(game.findViewById(R.id.btnWeeklyChallenges));
        ModeTaps.tap(dialogView(game, "StartWeeklyChallenge").findViewById(R.id.btnStart));
        int right = 0;
        int n = count(game);
        for (int i = 1; i <= n; i++) {
            assertEquals(i + "/" + n, text(game.getWindow().getDecorView(), R.id.txtChallengeCount));
            Question q = game.getGameLogic().getCurrentQuestion();
            int slot = slotOf(game, q.getCorrectAnswer());
            boolean ok = i % 3 != 0;
            Thread.sleep(410); // presses within 400 ms of the last are not taken
            ModeTaps.tap(game.findViewById(ROWS[ok ? slot : (slot + 1) % 4]));
            right += ok ? 1 : 0;
        }
        return right;
    }

    /** The week's questions (ten from the stand-in; a question stored twice by two downloads at once counts twice). */
    private int count(Game game) {
        return new QuizDatabase(game).open().getWeeklyQuestions("eng", week).size();
    }

    private static View dialogView(Game game, String tag) throws InterruptedException {
        DialogFragment d = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag(tag);
        for (int t = 0; t < 50 && (d == null || d.getView() == null); t++) { // opened off the main thread
            Thread.sleep(50);
            ModeTaps.idle(100);
            d = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag(tag);
        }
        assertNotNull(tag, d);
        return d.requireView();
    }

    private static View page(ChallengeResultsAct act, ViewPager2 pager, int i) throws Exception {
        pager.setCurrentItem(i, false);
        ModeTaps.settle();
        return act.getSupportFragmentManager().findFragmentByTag("f" + i).requireView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
