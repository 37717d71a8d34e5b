package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.category.Question;
import app.core.QuizDatabase;
import com.selnevik.quiz.Game;
import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quizPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.ModeTaps;

/**
 * Twenty questions from the Mode chooser: twenty questions with a 12 s timer each, the results
 * overlay, the answers logged; a time-out counts as wrong; Back forfeits. (Under the test looper a
 * running timer may use up its 12 s within one idle call, so questions can run out before the first
 * answer: the tests count those.)
 */
@RunWith(RobolectricTestRunner.class)
public class TwentyQuestionsTest {
    private static final int[] ROWS = {R.id.llAnswer1, R.id.llAnswer2, R.id.llAnswer3, R.id.llAnswer4};
    private static final int[] TEXTS = {R.id.txtAnswer1, R.id.txtAnswer2, R.id.txtAnswer3, R.id.txtAnswer4};

    @Test
    public void twentyAnswersEndTheRoundWithTheRightCountAndAreLogged() throws Exception {
        Game game = ModeTaps.launch();
        ModeTaps.chooseMode(game, R.string.TwentyQuestions);
        int shown = startedAt(game);
        int right = 0;
        for (int i = shown; i <= 20; i++) {
            assertEquals(i + "/20", counter(game));
            right += answer(game, i % 3 != 0);
            // no looper time passes, so the next question is the answer's own doing
        }

        // The results overlay: right of 20, one review row per question.
        LinearLayout overlay = game.getGameLogic().getStatsLayout();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(right + " " + game.getString(R.string.OutOf) + " 20 (" + right * 5 + "%)",
                ((TextView) overlay.findViewById(R.id.txtCorrectOutOf)).getText().toString());
        assertEquals(20, ((LinearLayout) overlay.findViewById(R.id.llHolder)).getChildCount());

        // The twenty answers are logged (off the main thread).
        QuizDatabase db = new QuizDatabase(game).open();
        int logged = 0;
        int success = 0;
        for (int t = 0; t < 50 && logged < 20; t++) {
            Thread.sleep(100);
            Cursor logs = db.getLatestLogs(100);
            logged = logs.getCount();
            success = 0;
            for (boolean more = logged > 0; more; more = logs.moveToNext()) {
                if ("SUCCESS".equals(logs.getString(logs.getColumnIndexOrThrow("result")))) success++;
            }
            logs.close();
        }
        assertEquals(20, logged);
        assertEquals(right, success);
    }

    @Test
    public void aTimeOutCountsAsWrongAndIsLabelled() throws Exception {
        Game game = ModeTaps.launch();
        ModeTaps.chooseMode(game, R.string.TwentyQuestions);
        int shown = startedAt(game);
        // No answer: the question's 12 s run out.
        for (int t = 0; t < 5000 && counter(game).equals(shown + "/20"); t++) {
            ModeTaps.idle(10);
        }
        int timedOut = Integer.parseInt(counter(game).split("/")[0]) - 1;
        assertTrue(timedOut >= shown);
        for (int i = timedOut; i < 20; i++) {
            answer(game, true);
        }
        LinearLayout overlay = game.getGameLogic().getStatsLayout();
        int right = 20 - timedOut;
        assertEquals(right + " " + game.getString(R.string.OutOf) + " 20 (" + right * 5 + "%)",
                ((TextView) overlay.findViewById(R.id.txtCorrectOutOf)).getText().toString());
        LinearLayout rows = overlay.findViewById(R.id.llHolder);
        TextView label = rows.getChildAt(0).findViewById(R.id.txtTimeOut);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("(" + game.getString(R.string.ResultTimeOut) + ")", label.getText().toString());
        assertEquals(View.GONE, rows.getChildAt(19).findViewById(R.id.txtTimeOut).getVisibility());
    }

    @Test
    public void backForfeitsTheRoundWithoutResults() throws Exception {
        Game game = ModeTaps.launch();
        ModeTaps.chooseMode(game, R.string.TwentyQuestions);
        startedAt(game);
        game.getOnBackPressedDispatcher().onBackPressed();
        ModeTaps.idle(0);
        assertEquals(game.getString(R.string.Forfeited), ShadowToast.getTextOfLatestToast());
        assertEquals(GameLogic.GameMode.Endless, game.getGameLogic().getCurrentGameMode());
        assertEquals(View.VISIBLE, game.findViewById(R.id.txtRating).getVisibility());
        assertTrue(game.getGameLogic().getStatsLayout().getVisibility() != View.VISIBLE);
    }

    /** Waits for the round's first question; returns the number on the counter ("n/20"). */
    private static int startedAt(Game game) throws InterruptedException {
        for (int t = 0; t < 100 && !counter(game).endsWith("/20"); t++) {
            Thread.sleep(20);
            ModeTaps.idle(0);
        }
        assertTrue(counter(game), counter(game).endsWith("/20"));
        return Integer.parseInt(counter(game).split("/")[0]);
    }

    /** Taps the right answer or a wrong one; returns 1 for a right one. */
    private static int answer(Game game, boolean right) throws InterruptedException {
        Question q = game.getGameLogic().getCurrentQuestion();
        int slot = slotOf(game, q.getCorrectAnswer());
        Thread.sleep(410); // presses within 400 ms of the last are not taken
        game.findViewById(ROWS[right ? slot : (slot + 1) % 4]).performClick();
        return right ? 1 : 0;
    }

    private static String counter(Game game) {
        return ((TextView) game.findViewById(R.id.txtChallengeCount)).getText().toString();
    }

    private static int slotOf(Game game, String answer) {
        for (int i = 0; i < 4; i++) {
            if (answer.contentEquals(((TextView) game.findViewById(TEXTS[i])).getText())) {
                return i;
            }
        }
        throw new AssertionError("answer not shown: " + answer);
    }
}
