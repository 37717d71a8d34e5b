package com.selnevik.quiz.MGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.QuestionSheetDialog;

import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import host.ModeTaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home panel (GameScreen2), opened by the header's rating button. */
@RunWith(RobolectricTestRunner.class)
public class HomePanelTest {

    @Test
    public void ratingButtonOpensChartsAndRecentQuestions() throws Exception {
        Game game = ModeTaps.launch();
        String played = ((TextView) game.findViewById(R.id.txtQuestion)).getText().toString();
        ModeTaps.tap(game.findViewById(R.id.llAnswer1));
        ModeTaps.settle();

        ModeTaps.tap(game.findViewById(R.id.txtRating));
        ModeTaps.settle();
        assertTrue(game.getGameLogic().getGameScreen().isMenuOpen());
        assertEquals(View.VISIBLE, game.findViewById(R.id.graph).getVisibility());
        ModeTaps.tap(game.findViewById(R.id.btnTabAllLevels));
        ModeTaps.settle();
        assertEquals(View.VISIBLE, game.findViewById(R.id.chartAllLevels).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.graph).getVisibility());

        LinearLayout recent = game.findViewById(R.id.llHolderRecentQuestions);
        assertEquals(1, recent.getChildCount());
        View row = recent.getChildAt(0);
        assertEquals(played, ((TextView) row.findViewById(R.id.txtQuestion)).getText().toString());

        ModeTaps.tap(row.findViewById(R.id.txtQuestion));
        ModeTaps.settle();
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag(QuestionSheetDialog.Companion.getTAG()));
    }
}
