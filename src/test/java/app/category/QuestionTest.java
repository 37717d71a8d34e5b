/*
 * Robolectric test that parses a server JSON record with Question.FACTORY.fromJson, upserts it
 * into QuizDatabase and reads it back by cloud id. It reads the row first as stored plainly under
 * the test host, then after rewriting its text columns in each ciphered form. assertReadsAsSent
 * checks that every read gives back the same texts, category and rating, plus the defaults the
 * read applies.
 */
package app.category;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.core.Cipher;
import app.core.QuizDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A server record becomes a Question, is stored as QuestionLoader stores it, and reads back from the store. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    @Before // each test is a process of its own: no open helper of an earlier one
    public void newProcess() {
        // Drops any helper an earlier test left open, so each test opens its database afresh.
        QuizDatabase.Companion.resetHelper();
    }

    @Test
    public void serverRecordStoredReadsBackAsSentInEveryStoredForm() throws Exception {
        JSONObject json = new JSONObject()
                .put("_id", 5001).put("Category", "Physics").put("Question", " What is the unit of force? ")
                .put("CorrectAnswer", "Newton").put("WA1", "Joule").put("WA2", "Pascal").put("WA3", "Watt")
                .put("rating", 900).put("Language", "eng").put("region", "").put("flags", "")
                .put("timesUpdated", 3).put("wikiLink", "https://en.wikipedia.org/wiki/Newton_(unit)")
                .put("searchTerm", "Newton unit").put("parentLangID", 5001).put("percentCorrect", -1)
                .put("dateGT", "2024-01-01 00:00:00").put("imgTitleQ", "").put("attribute", 0);
        Question sent = Question.FACTORY.fromJson(json);
        assertEquals(5001, sent.getCloudId());
        // fromJson trims the spaces around the question text.
        assertEquals("What is the unit of force?", sent.getQuestion()); // trimmed
        // The JSON's searchTerm becomes searchText, and parentLangID becomes the parent language
        // id.
        assertEquals("Newton unit", sent.getSearchText());
        assertEquals(5001, sent.getParentLangId());

        QuizDatabase db = new QuizDatabase(RuntimeEnvironment.getApplication()).open();
        db.upsertQuestion(sent); // plain here: Game.isTestRun() skips the cipher under this host
        assertReadsAsSent(db.getQuestionByCloudId(5001), sent);

        // A device stores it ciphered (upsertQuestion's isEncrypted 4 and 5 forms); fromCursor reads it back.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(db.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int form : new int[] {4, 5}) {
            ContentValues cv = new ContentValues();
            for (String[] col : new String[][] {{"Question", sent.getQuestion()}, {"CorrectAnswer", sent.getCorrectAnswer()},
                    {"WA1", sent.getWrongAnswer1()}, {"WA2", sent.getWrongAnswer2()}, {"WA3", sent.getWrongAnswer3()},
                    {"wikiLink", sent.getWikiLink()}}) {
                // Form 4 stores the six text columns through encryptA and form 5 through encryptB;
                // isEncrypted is set to the form number alongside them.
                cv.put(col[0], form == 4 ? Cipher.INSTANCE.encryptA(col[1]) : Cipher.INSTANCE.encryptB(col[1]));
            }
            cv.put("isEncrypted", form);
            // Each rewrite is followed by a read through the normal query, which must give back
            // the original texts.
            raw.update("MC_Questions", cv, "cloud_id = 5001", null);
            assertReadsAsSent(db.getQuestionByCloudId(5001), sent);
        }
        raw.close();
    }

    private static void assertReadsAsSent(Question read, Question sent) {
        assertEquals(sent.getQuestion(), read.getQuestion());
        assertEquals("Newton", read.getCorrectAnswer());
        assertEquals(java.util.List.of("Joule", "Pascal", "Watt"),
                java.util.List.of(read.getWrongAnswer1(), read.getWrongAnswer2(), read.getWrongAnswer3()));
        assertEquals(sent.getWikiLink(), read.getWikiLink());
        assertEquals("Physics", read.getCategory());
        assertEquals(900, read.getRating());
        // A stored question reads back with local status new.
        assertEquals("new", read.getLocalStatus());
        assertEquals(50, read.getPercentCorrect()); // a negative percentage reads as 50
        assertEquals(10, read.getTimesUpdated()); // and fewer than 10 updates as 10
    }
}
