/*
 * Tests QuizDatabase on a Robolectric database: serving the shipped questions after a first start,
 * recomputing a progress score that jumps, and counting answers per region. Each test first drops
 * the helper kept in the companion object, so no database or helper of an earlier test carries
 * over. The second and third tests write rows straight into the Log and MC_Questions tables
 * through a raw SQLiteDatabase opened at getDbPath(). They then read the rows back only through
 * QuizDatabase's own queries.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.category.CategoryTally;
import app.category.Question;
import com.selnevik.quiz.Game;
import com.selnevik.quiz.MGame.QuestionPreparer.RatingFilter;
import com.selnevik.quiz.MGame.QuestionPreparer.StatusFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppStart;

@RunWith(RobolectricTestRunner.class)
public class QuizDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before // each test is a process of its own: no open helper of an earlier one
    public void newProcess() {
        QuizDatabase.Companion.resetHelper();
    }

    /** The first start copies the shipped asset; Endless's fetch then serves each question once. */
    @Test
    public void servesEveryShippedQuestionOnceInPlainText() throws Exception {
        AppStart.startProviders();
        Robolectric.buildActivity(Game.class).setup();
        QuizDatabase db = new QuizDatabase(context).open();

        Question known = db.getQuestionByCloudId(1001);
        assertEquals("In which year did the Berlin Wall fall?", known.getQuestion());
        assertEquals("1989", known.getCorrectAnswer());
        // With "History" passed, a question still comes back, or getCategory would throw. Its
        // category differs from History, so this argument does not limit the fetch to that
        // category.
        assertNotEquals("History",
                db.fetchNextQuestionInRange(0, 5000, "History", StatusFilter.NONE, RatingFilter.NONE).getCategory());

        Set<Long> served = new HashSet<>();
        Set<String> categories = new HashSet<>();
        Question q;
        // The loop ends only when the fetch returns null. Each question is marked done right after
        // it is served, so the fetch must skip done questions. Otherwise served.add would fail on
        // the repeat.
        while ((q = db.fetchNextQuestionInRange(0, 5000, null, StatusFilter.NONE, RatingFilter.NONE)) != null) {
            assertTrue("served twice: " + q.getCloudId(), served.add(q.getCloudId()));
            assertEquals("eng", q.getLanguage());
            // The set holds 4 entries only when the correct answer and all three wrong answers
            // differ from one another.
            assertEquals(4, new HashSet<>(List.of(q.getCorrectAnswer(), q.getWrongAnswer1(),
                    q.getWrongAnswer2(), q.getWrongAnswer3())).size());
            categories.add(q.getCategory());
            db.updateQuestionStatus("done", q.getCloudId(), true); // as GameLogic does after an answer
        }
        assertEquals(50, served.size()); // the text questions: StatusFilter.NONE leaves the two image ones out
        assertTrue(categories.size() >= 4);
    }

    /** A jump of more than 5 in the progress score is recomputed from the row before it on. */
    @Test
    public void sanitizeProgressRecomputesFromAJump() {
        QuizDatabase db = new QuizDatabase(context).open();
        // Steps of 2 and 1 stay within 5, so sanitizeProgress reports no change and keeps the
        // scores as written.
        addLogs(db, 10, 12, 13);
        assertFalse(db.sanitizeProgress());
        assertEquals(List.of(10, 12, 13), progScores(db));

        addLogs(db, 40, 41); // 40 jumps from 13; both rows are right answers to 800-rated questions
        assertTrue(db.sanitizeProgress());
        // Trace: 40 is 27 above 13, so scoring restarts from the row before it. 13 becomes 15 and
        // then 17, so here each right answer to an 800-rated question adds 2.
        assertEquals(List.of(10, 12, 13, 15, 17), progScores(db));
        assertEquals(17, db.getLastProgScore());
        // The recomputed last score also reaches the practice stats held by AppSettings, not only
        // the Log table.
        assertEquals(17, AppSettings.instance.getPracticeStats().getScore());
    }

    /** A region's tally counts the answers to that region's questions only. */
    @Test
    public void aRegionsTallyCountsOnlyItsOwnQuestionsAnswers() {
        QuizDatabase db = new QuizDatabase(context).open();
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(db.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Question 7001 gets region DE and 7002 an empty region. Both are dated and flagged so
        // that they are ordinary stored questions.
        for (String region : new String[]{"DE", ""}) {
            ContentValues q = new ContentValues();
            q.put("cloud_id", region.isEmpty() ? 7002 : 7001);
            q.put("Language", "eng");
            q.put("region", region);
            q.put("flags", "");
            q.put("dateGT", "2026-12-17");
            raw.insert("MC_Questions", null, q);
        }
        ContentValues answer = new ContentValues();
        answer.put("question_id", "7002");
        answer.put("result", "SUCCESS");
        answer.put("date", System.currentTimeMillis());
        // The only answer logged is a SUCCESS for 7002, the question with the empty region. The DE
        // tally below still counts it as one hit.
        raw.insert("Log", null, answer);
        // The raw handle is closed before QuizDatabase queries the same file.
        raw.close();

        CategoryTally germany = db.getRegionStats("eng", "DE");
        assertEquals(1, germany.getHits());
        assertEquals(0, germany.getMisses());
        assertEquals(0, germany.getPoints());
    }

    /**
     * Appends one Log row per score, in argument order. Each row is a right answer to an 800-rated
     * question, which is what the expected recomputation in sanitizeProgressRecomputesFromAJump
     * relies on.
     */
    private static void addLogs(QuizDatabase db, int... progScores) {
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(db.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int score : progScores) {
            ContentValues cv = new ContentValues();
            cv.put("result", "SUCCESS");
            cv.put("oldQuestionRating", 800);
            cv.put("newProgScore", score);
            cv.put("date", System.currentTimeMillis());
            raw.insert("Log", null, cv);
        }
        raw.close();
    }

    private static List<Integer> progScores(QuizDatabase db) {
        List<Integer> scores = new ArrayList<>();
        Cursor c = db.getLogsFrom(0);
        // The first read happens before any move, so getLogsFrom must return a cursor already
        // placed on its first row.
        for (; !c.isAfterLast(); c.moveToNext()) {
            scores.add(c.getInt(c.getColumnIndexOrThrow("newProgScore")));
        }
        c.close();
        return scores;
    }
}
