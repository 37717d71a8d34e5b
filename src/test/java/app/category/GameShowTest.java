/*
 * Robolectric tests of the game show mode. They cover climbing the fifteen-step prize ladder,
 * ending on a wrong answer, the result dialog in the info layout, the saved high score, and the
 * three lifelines each working once per show. Answers are given by finding which of the four rows
 * shows the current question's correct answer and clicking it, or clicking another visible row.
 * The looper is then settled.
 */
package app.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.core.AppPreferences;
import com.selnevik.quiz.Game;
import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quizPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ModeTaps;

/** The game show from the Mode chooser: the prize ladder, the lifelines, the result dialog, the highscore. */
@RunWith(RobolectricTestRunner.class)
public class GameShowTest {
    /**
     * Parallel arrays: for each answer slot 0 to 3, the row to click and the text view to read.
     */
    private static final int[] ROWS = {R.id.llAnswer1, R.id.llAnswer2, R.id.llAnswer3, R.id.llAnswer4};
    private static final int[] TEXTS = {R.id.txtAnswer1, R.id.txtAnswer2, R.id.txtAnswer3, R.id.txtAnswer4};
    /**
     * The score text expected after each right answer, index 0 for the first; the last entry is
     * the million that ends the show.
     */
    private static final String[] LADDER = {"100", "500", "1,000", "2,000", "3,000", "5,000", "7,000",
            "10,000", "20,000", "30,000", "50,000", "100,000", "250,000", "500,000", "1,000,000"};

    @Test
    public void aRightAnswerClimbsAStepAWrongOneEndsTheShowAndKeepsTheHighscore() throws Exception {
        Game game = ModeTaps.launch();
        ModeTaps.chooseMode(game, R.string.GameShow);
        assertEquals(GameLogic.GameMode.GameShow, game.getGameLogic().getCurrentGameMode());
        assertEquals("0", score(game));

        Question first = game.getGameLogic().getCurrentQuestion();
        answer(game, true);
        assertEquals("100", score(game));
        // A right answer also loads a new question, compared by cloud id, and opens no dialog.
        assertNotEquals(first.getCloudId(), game.getGameLogic().getCurrentQuestion().getCloudId());
        assertTrue(game.getGameLogic().getInfoLayout().getVisibility() != View.VISIBLE);

        answer(game, false);
        View dialog = game.getGameLogic().getInfoLayout();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals(game.getString(R.string.GameShowFailure), text(dialog, R.id.txtTitle));
        assertEquals("100", text(dialog, R.id.txtGameShowResult));
        // The high score saved is the prize reached before the miss, 100 here.
        assertEquals(100L, new AppPreferences(game).getHighScore());

        // Exit: back to Endless play with the rating header.
        ModeTaps.tap(dialog.findViewById(R.id.btnExitGameShow));
        ModeTaps.settle();
        assertEquals(GameLogic.GameMode.Endless, game.getGameLogic().getCurrentGameMode());
        assertEquals(View.VISIBLE, game.findViewById(R.id.txtRating).getVisibility());
    }

    @Test
    public void fifteenStepsClimbTheLadderToTheMillion() throws Exception {
        Game game = ModeTaps.launch();
        ModeTaps.chooseMode(game, R.string.GameShow);
        // After 15 right answers the score reaches 1,000,000 and the success dialog opens on its
        // own, with no wrong answer needed.
        for (int step = 0; step < 15; step++) {
            answer(game, true);
            assertEquals("step " + (step + 1), LADDER[step], score(game));
        }
        View dialog = game.getGameLogic().getInfoLayout();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals(game.getString(R.string.GameShowSuccess), text(dialog, R.id.txtTitle));
        assertEquals("1,000,000", text(dialog, R.id.txtGameShowResult));
        assertEquals(1000000L, new AppPreferences(game).getHighScore());
    }

    @Test
    public void eachLifelineWorksOncePerShow() throws Exception {
        Game game = ModeTaps.launch();
        ModeTaps.chooseMode(game, R.string.GameShow);

        // 50:50 hides two wrong answers, once.
        ModeTaps.tap(game.findViewById(R.id.btnFiftyFifty));
        assertEquals(2, visibleAnswers(game));
        // The right answer's row must be one of the two that remain.
        assertEquals(View.VISIBLE, game.findViewById(ROWS[rightSlot(game)]).getVisibility());
        answer(game, true);
        // The next question brings all four rows back, and a second 50:50 tap then hides nothing.
        assertEquals(4, visibleAnswers(game));
        ModeTaps.tap(game.findViewById(R.id.btnFiftyFifty));
        assertEquals(4, visibleAnswers(game));

        // Pass moves on to another question at the same step, once.
        long before = game.getGameLogic().getCurrentQuestion().getCloudId();
        ModeTaps.tap(game.findViewById(R.id.btnPass));
        ModeTaps.settle();
        long passedTo = game.getGameLogic().getCurrentQuestion().getCloudId();
        // Pass swaps the question without climbing, so the score stays at the 100 won by the
        // answer above.
        assertNotEquals(before, passedTo);
        assertEquals("100", score(game));
        ModeTaps.tap(game.findViewById(R.id.btnPass));
        ModeTaps.settle();
        // A second Pass does nothing: the same question remains.
        assertEquals(passedTo, game.getGameLogic().getCurrentQuestion().getCloudId());

        // Guess twice: a first wrong answer leaves the show running, the second try counts; once.
        ModeTaps.tap(game.findViewById(R.id.btnGuessTwice));
        // With Guess twice active, one wrong answer neither ends the show nor changes the
        // question, and the following right answer climbs to 500.
        answer(game, false);
        assertTrue(game.getGameLogic().getInfoLayout().getVisibility() != View.VISIBLE);
        assertEquals(passedTo, game.getGameLogic().getCurrentQuestion().getCloudId());
        answer(game, true);
        assertEquals("500", score(game));
        // A second Guess twice tap gives no extra try, so the next wrong answer opens the result
        // dialog and the controller stops being active.
        ModeTaps.tap(game.findViewById(R.id.btnGuessTwice));
        answer(game, false);
        assertEquals(View.VISIBLE, game.getGameLogic().getInfoLayout().getVisibility());
        assertFalse(game.getGameLogic().getGameShowController().isActive());
    }

    private static void answer(Game game, boolean right) throws InterruptedException {
        int slot = rightSlot(game);
        if (!right) {
            // A wrong answer is the next visible row after the right one, wrapping from 3 to 0,
            // and rows hidden by 50:50 are skipped. For example, with the right answer in slot 3
            // and slot 0 hidden, the click goes to slot 1. The loop ends as long as one other row
            // is visible.
            do {
                slot = (slot + 1) % 4;
            } while (game.findViewById(ROWS[slot]).getVisibility() != View.VISIBLE);
        }
        game.findViewById(ROWS[slot]).performClick();
        ModeTaps.settle();
    }

    private static int rightSlot(Game game) {
        String answer = game.getGameLogic().getCurrentQuestion().getCorrectAnswer();
        for (int i = 0; i < 4; i++) {
            // The slot is found by comparing text, so the helper does not depend on how the
            // answers were laid out; contentEquals compares the String with the view's
            // CharSequence.
            if (answer.contentEquals(((TextView) game.findViewById(TEXTS[i])).getText())) {
                return i;
            }
        }
        // Fails the test when no slot shows the correct answer.
        throw new AssertionError("answer not shown: " + answer);
    }

    private static int visibleAnswers(Game game) {
        int n = 0;
        for (int id : ROWS) {
            if (game.findViewById(id).getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    private static String score(Game game) {
        return ((TextView) game.findViewById(R.id.txtGameShowScore)).getText().toString();
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }
}
