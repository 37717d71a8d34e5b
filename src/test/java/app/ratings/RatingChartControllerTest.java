/*
 * Drives the home panel of a launched game through ModeTaps taps, then reads what the panel shows
 * after answers are played. Each test opens the panel by tapping the header's rating text. It then
 * reads the progress figure's visibility and text, or the current tab's label and the chart view's
 * dataPoints field. The first test closes the menu between openings, so each check starts from a
 * newly opened panel.
 */
package app.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.core.AppPreferences;

import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import host.ModeTaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The home panel's progress figure and current-level chart (RatingChartController). */
@RunWith(RobolectricTestRunner.class)
public class RatingChartControllerTest {

    @Test
    public void progressFigureFollowsTheNumberPlayedSettingAndThePlayedShare() throws Exception {
        Game game = ModeTaps.launch();
        openPanel(game);
        // the Pro build shows it only with "Show the number-played screen" on
        assertEquals(View.GONE, game.findViewById(R.id.txtPercentProgress).getVisibility());
        game.getGameLogic().getGameScreen().closeMenu();

        // The preference is written before the panel is opened again, so the check below runs with
        // the setting on.
        new AppPreferences(game).setNumberPlayedScreenPro(true);
        openPanel(game);
        // nothing played: 0 % is no figure
        assertEquals(View.GONE, game.findViewById(R.id.txtPercentProgress).getVisibility());
        game.getGameLogic().getGameScreen().closeMenu();

        // A single answer on the first row, right or wrong, is enough for the played share to rise
        // above zero.
        ModeTaps.tap(game.findViewById(R.id.llAnswer1));
        ModeTaps.settle();
        openPanel(game);
        TextView figure = game.findViewById(R.id.txtPercentProgress);
        assertEquals(View.VISIBLE, figure.getVisibility());
        String text = figure.getText().toString();
        // The figure is a leading space, a number with optional decimals, a space and a percent
        // sign, for example " 2 %" or " 1.5 %".
        assertTrue(text, text.matches(" \\d+(\\.\\d+)? %"));
        assertTrue(text, Double.parseDouble(text.replace("%", "").trim()) > 0);
    }

    @Test
    public void currentTabShowsThePlayersLevelAndItsAnswers() throws Exception {
        Game game = ModeTaps.launch();
        for (int i = 0; i < 3; i++) {
            ModeTaps.tap(game.findViewById(ModeTaps.ROWS[i]));
            ModeTaps.settle();
        }
        openPanel(game);
        // a new player is on level 1, and the answers are stored at that level
        assertEquals("Level 1", ((TextView) game.findViewById(R.id.btnTabCurrent)).getText().toString());
        // The points are read by reflection from the field named dataPoints, so renaming that
        // field makes getField fail here.
        float[] points = ReflectionHelpers.getField(game.findViewById(R.id.graph), "dataPoints");
        assertTrue(points.length > 0);
    }

    /**
     * Callers close the panel again through the game screen's closeMenu before they open it a
     * second time.
     */
    private static void openPanel(Game game) throws Exception {
        ModeTaps.tap(game.findViewById(R.id.txtRating));
        ModeTaps.settle();
    }
}
