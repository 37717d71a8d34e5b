/*
 * Plays the last question of an endless level. The round number is set one below RoundController's
 * cap, then the first answer row is clicked at most twice, until EndOfQuestionsDialog is shown.
 * The test then checks the dialog header, the saved level record, a high score rank from the
 * server that AppStart started, and that the round number is back at 0. After Continue, it waits
 * for the "Level N+1" label and checks that play goes on in Endless mode at the next difficulty.
 */
package com.selnevik.quiz.MGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.category.LevelStats;
import app.core.AppSettings;
import app.core.QuizDatabase;
import app.dialog.EndOfQuestionsDialog;
import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppStart;
import host.ModeTaps;

/** The end of a level in Endless play: the level's record, the highscore sent, the dialog, "Level N+1". */
@RunWith(RobolectricTestRunner.class)
public class EndOfLevelTest {

    @Test
    public void theLastQuestionOfALevelShowsItsDialogAndStartsTheNext() throws Exception {
        AppStart.startServer();
        Game game = ModeTaps.launch();
        GameLogic logic = game.getGameLogic();
        // The level is read before play, so the expected header and the next level's label are
        // built from it.
        int level = AppSettings.instance.getDifficulty();
        // One new question before the level's cap.
        AppSettings.instance.setRoundNumber(RoundController.Companion.getMaxRoundNumber() - 1);

        // The loop stops as soon as the dialog is shown, and two clicks cover reaching the cap
        // after either one or two answers.
        for (int i = 0; i < 2 && dialog(game) == null; i++) {
            game.findViewById(R.id.llAnswer1).performClick();
            ModeTaps.settle();
        }
        EndOfQuestionsDialog shown = dialog(game);
        assertNotNull(shown);
        assertEquals("Level " + level + " complete!",
                ((TextView) shown.getView().findViewById(R.id.txtHeader)).getText().toString());

        // The level's record is saved, the highscore sent (the server answers players§rank).
        QuizDatabase db = new QuizDatabase(game).open();
        ArrayList<LevelStats> levels = db.getLevels(true, false);
        // Exactly one level record: the level just finished.
        assertEquals(1, levels.size());
        assertEquals(level, levels.get(0).getLevel());
        assertTrue(logic.getAchievementsManager().getHighScoreRank() >= 1);
        // A round number of 0 shows the counter was reset for the next level.
        assertEquals(0, AppSettings.instance.getRoundNumber());

        ModeTaps.tap(shown.getView().findViewById(R.id.btnContinue));
        // "Level N+1" on the layer over the game (the game itself is faded out meanwhile).
        android.view.ViewGroup layer = game.findViewById(R.id.clImageSet);
        // Polls up to 20 times, each round a 20 ms real sleep and 50 ms of looper time, scanning
        // the layer's direct children for a TextView with the label.
        boolean intro = false;
        for (int t = 0; t < 20 && !intro; t++) { // the label is made off the main thread
            Thread.sleep(20);
            ModeTaps.idle(50);
            for (int i = 0; i < layer.getChildCount(); i++) {
                View v = layer.getChildAt(i);
                intro |= v instanceof TextView && ((TextView) v).getText().toString().equals("Level " + (level + 1));
            }
        }
        assertTrue(intro);
        ModeTaps.settle();
        // After settling, the difficulty is one above the level just finished.
        assertEquals(level + 1, AppSettings.instance.getDifficulty());
        assertEquals(GameLogic.GameMode.Endless, logic.getCurrentGameMode());
        assertNotNull(logic.getCurrentQuestion());
        assertEquals(View.VISIBLE, game.findViewById(R.id.llAnswer1).getVisibility());
    }

    private static EndOfQuestionsDialog dialog(Game game) {
        DialogFragment f = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag(EndOfQuestionsDialog.Companion.getTag());
        // Returns null until the fragment exists and has its view, so callers never read a dialog
        // whose layout is not yet built.
        return f != null && f.getView() != null ? (EndOfQuestionsDialog) f : null;
    }
}
