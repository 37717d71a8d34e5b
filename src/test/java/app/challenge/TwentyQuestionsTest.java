package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selnevik.quiz.Game;
import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quizPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.ModeTaps;

/**
 * Twenty questions from the Mode chooser: Back forfeits the round.
 */
@RunWith(RobolectricTestRunner.class)
public class TwentyQuestionsTest {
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

    private static String counter(Game game) {
        return ((TextView) game.findViewById(R.id.txtChallengeCount)).getText().toString();
    }
}
