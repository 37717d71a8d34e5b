/*
 * Plays endless mode in a Game activity. It clicks the right answer and then a wrong one, and
 * checks the row colours, AppSettings' rating and the on-screen rating. It then reads the
 * resulting Log rows from QuizDatabase. Next it destroys the activity, overwrites the in-memory
 * rating and progress, and resets the database helper, as a new process would start. A second Game
 * must restore the stored rating, and its next answer's progress must continue from the logged
 * one. progressAfter recomputes the expected progress with ScoreCalculator, so each newProgScore
 * is checked against the same scoring rules.
 */
package com.selnevik.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.ModeTaps.ROWS;
import static host.ModeTaps.TEXTS;
import static host.ModeTaps.slotOf;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.category.Question;
import app.core.AppSettings;
import app.core.QuizDatabase;
import app.core.ScoreCalculator;
import com.selnevik.quizPro.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.AppStart;
import host.ModeTaps;

/** Endless play from the start, as a user plays it: launch, answer right, answer wrong, restart. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Runs before each test, so no database helper or provider state is carried over from the
     * previous test.
     */
    @Before
    public void startProcess() throws Exception {
        QuizDatabase.Companion.resetHelper(); // a new process has no open helper of an earlier one
        AppStart.startProviders();
    }

    @Test
    public void endlessPlayRatesAnswersLogsThemAndKeepsTheRating() throws Exception {
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        settle();
        Game game = controller.get();

        // Right answer: it turns green and the rating rises, on screen too.
        Question first = shownQuestion(game);
        int right = slotOf(game, first.getCorrectAnswer());
        // The rating is read before the click, so the rise after settling can be compared against
        // it.
        double start = AppSettings.instance.getUserRating();
        game.findViewById(ROWS[right]).performClick();
        ModeTaps.idle(16); // a frame
        // The colour is checked one frame after the click, before settle moves on to the next
        // question and the rows are redrawn.
        assertEquals(game.getColor(R.color.answer_correct), colorOf(game.findViewById(ROWS[right])));
        settle();
        double afterRight = AppSettings.instance.getUserRating();
        assertTrue(afterRight > start);
        assertTrue(ratingText(game).startsWith(String.valueOf(AppSettings.instance.getRatingLevel())));

        // Wrong answer: it turns red, the right one is then shown green, the rating falls.
        Question second = shownQuestion(game);
        // A different cloud id shows that settle advanced to a new question after the right
        // answer.
        assertNotEquals(first.getCloudId(), second.getCloudId());
        int rightNow = slotOf(game, second.getCorrectAnswer());
        // (rightNow + 1) % 4 picks the next row and wraps 3 to 0, so it is never the right one.
        int wrong = (rightNow + 1) % 4;
        game.findViewById(ROWS[wrong]).performClick();
        ModeTaps.idle(16); // a frame
        assertEquals(game.getColor(R.color.answer_wrong), colorOf(game.findViewById(ROWS[wrong])));
        // Idling exactly wrongBtnDelay lets the delayed green mark on the right answer run before
        // the check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.instance.wrongBtnDelay()));
        assertEquals(game.getColor(R.color.answer_correct), colorOf(game.findViewById(ROWS[rightNow])));
        settle();
        double afterWrong = AppSettings.instance.getUserRating();
        assertTrue(afterWrong < afterRight);

        // Each answer is a Log row (written off the main thread), newest first.
        Cursor logs = logs(game, 2);
        assertEquals("FAIL", logs.getString(logs.getColumnIndexOrThrow("result")));
        assertEquals(second.getCloudId(), logs.getLong(logs.getColumnIndexOrThrow("question_id")));
        assertEquals(afterWrong, logs.getDouble(logs.getColumnIndexOrThrow("newUserRating")), 0.01);
        // The FAIL row's progress is kept both for the chain check below and as the base of the
        // answer after the restart.
        int progress = logs.getInt(logs.getColumnIndexOrThrow("newProgScore"));
        logs.moveToNext();
        assertEquals("SUCCESS", logs.getString(logs.getColumnIndexOrThrow("result")));
        assertEquals(first.getCloudId(), logs.getLong(logs.getColumnIndexOrThrow("question_id")));
        // The FAIL row's progress must equal the SUCCESS row's progress updated with outcome -1
        // and the second question's rating, so each row's score builds on the one before it.
        assertEquals(progress, progressAfter(logs.getInt(logs.getColumnIndexOrThrow("newProgScore")), -1, second));
        logs.close();

        // Restart: the process ends, its in-memory rating and progress with it; the new start
        // reads the rating back, and the next answer's progress goes on from the stored one.
        controller.pause().stop().destroy();
        // These overwrite the values kept in memory. If the restart did not read the rating back
        // from storage, the assertion below would see 800.
        AppSettings.instance.setUserRating(800.0);
        AppSettings.instance.getPracticeStats().setScore(0);
        // Without this, the second Game would reuse the first Game's open database helper instead
        // of opening one as a new process does.
        QuizDatabase.Companion.resetHelper();
        Game again = Robolectric.buildActivity(Game.class).setup().get();
        settle();
        assertEquals(afterWrong, AppSettings.instance.getUserRating(), 0.01);
        assertTrue(ratingText(again).startsWith(String.valueOf(AppSettings.instance.getRatingLevel())));
        Question third = shownQuestion(again);
        again.findViewById(ROWS[slotOf(again, third.getCorrectAnswer())]).performClick();
        settle();
        logs = logs(again, 3);
        // The third answer's progress is built on the FAIL row's stored score, not on the 0 set in
        // memory before the restart.
        assertEquals(progressAfter(progress, 1, third), logs.getInt(logs.getColumnIndexOrThrow("newProgScore")));
        logs.close();
    }

    /**
     * Seeds a new ScoreCalculator with progress and applies one answer. Here outcome is 1 for a
     * right answer and -1 for a wrong one, and the question's rating is passed along.
     */
    private static int progressAfter(int progress, int outcome, Question q) {
        ScoreCalculator score = new ScoreCalculator();
        score.setScore(progress);
        score.update(outcome, q.getRating(), false, null);
        return score.getScore();
    }

    /** The Log, newest first, once it holds the given number of rows. */
    private static Cursor logs(Game game, int rows) throws InterruptedException {
        // getLatestLogs(10) asks for up to 10 rows, more than any count this test waits for.
        QuizDatabase db = new QuizDatabase(game).open();
        Cursor logs = db.getLatestLogs(10);
        // The loop polls up to 50 times with 100 ms sleeps, about 5 s of real time. The count
        // assertion then fails if the rows never arrive.
        for (int i = 0; i < 50 && logs.getCount() < rows; i++) {
            logs.close();
            Thread.sleep(100);
            logs = db.getLatestLogs(10);
        }
        assertEquals(rows, logs.getCount());
        return logs;
    }

    /** The question on screen, checked against the four answers shown. */
    private static Question shownQuestion(Game game) {
        Question q = game.getGameLogic().getCurrentQuestion();
        assertNotNull(q);
        assertEquals(q.getQuestion(), ((TextView) game.findViewById(R.id.txtQuestion)).getText().toString());
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int id : TEXTS) {
            shown.add(((TextView) game.findViewById(id)).getText().toString());
        }
        java.util.List<String> expected = java.util.Arrays.asList(q.getCorrectAnswer(),
                q.getWrongAnswer1(), q.getWrongAnswer2(), q.getWrongAnswer3());
        // Both containsAll calls together check the same four texts, whatever order the rows show
        // them in.
        assertTrue(shown + " vs " + expected, shown.containsAll(expected) && expected.containsAll(shown));
        return q;
    }

    private static int colorOf(View view) {
        // The cast fails if a row's background is anything other than a ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String ratingText(Game game) {
        return ((TextView) game.findViewById(R.id.txtRating)).getText().toString();
    }

    private static void settle() {
        // 20 steps of 500 ms give 10 s of looper time, enough for answer delays and background
        // loads to finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
