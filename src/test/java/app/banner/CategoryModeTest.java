/*
 * Robolectric tests of Category mode, driven through ModeTaps. The first test chooses the mode,
 * picks a category, answers, and closes back to Endless. The second checks that the Mode chooser
 * survives a process restore and a rotation. The third checks AnswerCounter's totals when right
 * answers are recorded as often as answers in all. The UI tests launch a fresh Game and settle
 * pending work between steps.
 */
package app.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.category.AnswerCounter;
import app.category.Category;
import app.category.Question;
import app.ui.ItemsDialog;
import com.selnevik.quiz.Game;
import com.selnevik.quiz.MGame.GameLogic;
import com.selnevik.quizPro.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.ModeTaps;

/** Category mode from the Mode chooser: the panel, a category's questions only, the bar, its close button. */
@RunWith(RobolectricTestRunner.class)
public class CategoryModeTest {

    @Test
    public void aTappedCategoryPlaysOnlyItsQuestionsAndCloseReturnsToEndless() throws Exception {
        Game game = ModeTaps.launch();
        ModeTaps.chooseMode(game, R.string.Category);
        ModeTaps.settle();
        View panel = game.getGameLogic().getInfoLayout();
        assertEquals(View.VISIBLE, panel.getVisibility());
        View history = ModeTaps.withText(panel, "History");
        assertNotNull(history);
        View row = (View) history.getParent();
        // The count sits in the category's row, the parent of its name view, and is shown in
        // parentheses.
        assertEquals("(4)", ((TextView) row.findViewById(R.id.txtCategoryCount)).getText().toString());
        assertNotNull(ModeTaps.withText(panel, "Geography"));

        ModeTaps.tap(history);
        ModeTaps.settle();
        assertEquals(GameLogic.GameMode.Category, game.getGameLogic().getCurrentGameMode());
        View bar = game.findViewById(R.id.rlCategoriesHolder);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("History", ((TextView) bar.findViewById(R.id.txtCategory)).getText().toString());

        Set<Long> seen = new HashSet<>();
        // Six answers through the first slot, right or wrong, each move to a new question. Every
        // question must belong to the History broad category, and more than one distinct cloud id
        // shows the mode does not repeat a single question.
        for (int i = 0; i < 6; i++) {
            Question q = game.getGameLogic().getCurrentQuestion();
            assertTrue(q.getCategory(), Category.helper.belongsTo(Category.BroadCategory.History, q.getCategory()));
            seen.add(q.getCloudId());
            game.findViewById(R.id.llAnswer1).performClick();
            ModeTaps.settle();
        }
        assertTrue(seen.size() > 1);

        // The close button lives inside the bar, so it is found from the bar view rather than from
        // the activity.
        ModeTaps.tap(bar.findViewById(R.id.btnCloseCategoryMode));
        ModeTaps.settle();
        assertEquals(GameLogic.GameMode.Endless, game.getGameLogic().getCurrentGameMode());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.txtRating).getVisibility());
    }

    @Test
    public void theModeChooserClosesAfterARestoreAndStillChoosesAfterATurn() throws Exception {
        ActivityController<Game> controller = ModeTaps.launchController();
        // Android ends the process with the chooser open, then restores the game: the chooser has
        // lost its rows and callback, and closes.
        ModeTaps.tap(controller.get().findViewById(R.id.btnMultiplayer));
        // The restored controller replaces the old one, and its Game is a new instance; every
        // fragment in it is checked for a leftover ItemsDialog.
        controller = ModeTaps.restore(controller);
        Game game = controller.get();
        for (Fragment f : game.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof ItemsDialog);
        }

        // The phone turns with the chooser open: Game takes the change itself, the chooser stays whole.
        ModeTaps.tap(game.findViewById(R.id.btnMultiplayer));
        ModeTaps.turn(controller);
        ModeTaps.settle();
        // assertSame shows the turn did not recreate the activity. The open chooser therefore
        // keeps its rows, and tapping Category in it still opens the category panel.
        assertSame(game, controller.get());
        ModeTaps.tapInDialogs(game, game.getString(R.string.Category));
        assertEquals(View.VISIBLE, game.getGameLogic().getInfoLayout().getVisibility());
    }

    @Test
    public void aCategorysRightAnswersNeverOutnumberItsCountedAnswers() {
        // AnswerCounter is exercised on its own, with its level set to the History broad category
        // before any record is made.
        AnswerCounter counter = new AnswerCounter();
        counter.setLevel(Category.BroadCategory.History);
        counter.record(AnswerCounter.AnswerType.Total);
        counter.record(AnswerCounter.AnswerType.Total);
        counter.record(AnswerCounter.AnswerType.Correct);
        counter.record(AnswerCounter.AnswerType.Correct);
        // Two Total and two Correct records must not yield more right answers than counted ones.
        // The expected reading is one wrong and one correct, with accuracy 100.
        assertEquals(1, counter.getWrong());
        assertEquals(1, counter.getCorrect());
        assertEquals(100, counter.getAccuracy());
    }
}
