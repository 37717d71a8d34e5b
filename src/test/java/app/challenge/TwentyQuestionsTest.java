package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static host.ModeTaps.ROWS;
import static host.ModeTaps.TEXTS;
import static host.ModeTaps.slotOf;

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
 * overlay, the answers logged; a time-out counts as wrong; Back forfeits.
 */
@RunWith(RobolectricTestRunner.class)
public class TwentyQuestionsTest {

    @Test
    public void twentyAnswersEndTheRoundWithTheRightCountAndAreLogged() throws Exception {
        Game game = ModeTaps.launch();
        ModeTaps.chooseMode(game, R.string.TwentyQuestions);
        startedAt(game);
        int right = 0;
        for (int i = 1; i <= 20; i++) {
            assertEquals(i + "/20", counter(game));
            right += answer(game, i % 3 != 0);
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
        startedAt(game);
        // No answer to the first question: its 12 s run out, and the second is shown.
        ModeTaps.idle(11500);
        assertEquals("1/20", counter(game));
        ModeTaps.idle(1000);
        assertEquals("2/20", counter(game));
        for (int i = 2; i <= 20; i++) {
            answer(game, true);
        }
        LinearLayout overlay = game.getGameLogic().getStatsLayout();
        assertEquals("19 " + game.getString(R.string.OutOf) + " 20 (95%)",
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

    /** Waits for the round's first question (fetched off the main thread). */
    private static void startedAt(Game game) throws InterruptedException {
        for (int t = 0; t < 250 && !counter(game).endsWith("/20"); t++) {
            Thread.sleep(20);
            ModeTaps.idle(0);
        }
        assertEquals("1/20", counter(game));
    }

    /** Taps the right answer or a wrong one; returns 1 for a right one. */
    private static int answer(Game game, boolean right) throws InterruptedException {
        Thread.sleep(410); // presses within 400 ms of the last are not taken
        ModeTaps.idle(410);
        // The rows are read just before the tap, as a finger aims at what the screen shows then.
        Question q = game.getGameLogic().getCurrentQuestion();
        int slot = slotOf(game, q.getCorrectAnswer());
        game.findViewById(ROWS[right ? slot : (slot + 1) % 4]).performClick();
        return right ? 1 : 0;
    }

    private static String counter(Game game) {
        return ((TextView) game.findViewById(R.id.txtChallengeCount)).getText().toString();
    }
}
