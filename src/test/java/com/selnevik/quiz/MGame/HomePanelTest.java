/*
 * Checks the home panel opened from the header's rating text, and what the question sheet and
 * feedback dialogs do for a question that is not stored. The first test plays one answer and opens
 * the panel. It then switches from the current-level chart to the all-levels chart, finds the
 * played question as the only recent row, and taps it to open a QuestionSheetDialog. The second
 * test shows both dialogs for cloud id 999999 and expects neither fragment to remain after
 * settling.
 */
package com.selnevik.quiz.MGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.category.Question;
import app.dialog.QuestionSheetDialog;
import app.quiz.FeedbackDialog;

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
        // The question text is read before answering, because the answer brings the next question
        // onto the screen.
        String played = ((TextView) game.findViewById(R.id.txtQuestion)).getText().toString();
        ModeTaps.tap(game.findViewById(R.id.llAnswer1));
        ModeTaps.settle();

        ModeTaps.tap(game.findViewById(R.id.txtRating));
        ModeTaps.settle();
        assertTrue(game.getGameLogic().getGameScreen().isMenuOpen());
        assertEquals(View.VISIBLE, game.findViewById(R.id.graph).getVisibility());
        // Switching tabs hides the current-level chart and shows the all-levels chart in its
        // place.
        ModeTaps.tap(game.findViewById(R.id.btnTabAllLevels));
        ModeTaps.settle();
        assertEquals(View.VISIBLE, game.findViewById(R.id.chartAllLevels).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.graph).getVisibility());

        LinearLayout recent = game.findViewById(R.id.llHolderRecentQuestions);
        // One answer played gives exactly one recent row.
        assertEquals(1, recent.getChildCount());
        View row = recent.getChildAt(0);
        assertEquals(played, ((TextView) row.findViewById(R.id.txtQuestion)).getText().toString());

        ModeTaps.tap(row.findViewById(R.id.txtQuestion));
        ModeTaps.settle();
        // The sheet is found by its TAG, so this fails if tapping the row shows it under any other
        // tag.
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag(QuestionSheetDialog.Companion.getTAG()));
    }

    /** A question's sheet or report asked for a question that is not stored closes at once. */
    @Test
    public void aSheetOrReportForAQuestionNotStoredClosesAtOnce() throws Exception {
        Game game = ModeTaps.launch();
        QuestionSheetDialog sheet = new QuestionSheetDialog();
        Bundle args = new Bundle();
        // The sheet takes the id of the question it shows from the q_cloudID argument.
        args.putLong("q_cloudID", 999999L);
        sheet.setArguments(args);
        sheet.show(game.getSupportFragmentManager(), QuestionSheetDialog.Companion.getTAG());
        Question missing = new Question();
        missing.setCloudId(999999L);
        FeedbackDialog.Companion.showFeedbackDialog(game, missing);
        ModeTaps.settle();
        // Both are looked up by tag, so a dialog that dismissed itself is no longer found under
        // it.
        assertNull(game.getSupportFragmentManager().findFragmentByTag(QuestionSheetDialog.Companion.getTAG()));
        assertNull(game.getSupportFragmentManager().findFragmentByTag(FeedbackDialog.Companion.getTag()));
    }
}
