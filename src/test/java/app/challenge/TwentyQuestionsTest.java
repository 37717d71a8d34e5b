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
