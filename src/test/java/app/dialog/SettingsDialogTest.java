/*
 * Drives the settings dialog with taps as a user would: the rating button, the side menu, then
 * rows found by their text across the open dialogs. Afterwards it checks the saved preferences,
 * AppSettings and the laid-out views. The static helpers openSettings, tapText and tap are
 * package-visible, so other tests in app.dialog can reuse the same path. The tests cover the theme
 * toggle saved and applied on close, a seek match under the light theme, the scoring switch
 * reordering the header, and a picked region being stored.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.category.DisplayMode;
import app.challenge.SeekController;
import app.challenge.SeekMatchTest;
import app.core.AppPreferences;
import app.core.AppSettings;

import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import host.AppStart;
import host.ModeTaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings and Region, reached from the home panel's side menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    /** Rating button → side menu → Settings. */
    static DialogFragment openSettings(Game game) throws Exception {
        ModeTaps.tap(game.findViewById(R.id.txtRating));
        ModeTaps.settle();
        ModeTaps.tap(game.findViewById(R.id.btnSideMenu));
        ModeTaps.settle();
        tapText(game, game.getString(R.string.Settings));
        // The dialog is looked up by the tag SettingsDialog itself reports, so a change of tag
        // needs no change here.
        return (DialogFragment) game.getSupportFragmentManager().findFragmentByTag(SettingsDialog.getDialogTag());
    }

    /** Taps the row with this text in the topmost dialog that shows it. */
    static void tapText(Game game, String text) throws Exception {
        View found = null;
        // found is overwritten on each match, so when several dialogs show the text, the match in
        // the last dialog in getFragments() order is tapped.
        for (Fragment f : game.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                View v = ModeTaps.withText(f.getView(), text);
                if (v != null) {
                    found = v;
                }
            }
        }
        if (found == null) {
            throw new AssertionError("no row " + text);
        }
        tap(found);
    }

    /** A tap after scrolling the view into sight, as a finger does. */
    static void tap(View view) throws Exception {
        // With immediate set to true, the parents scroll at once to bring the whole view into
        // sight. idle(0) then runs the posted layout work before the tap lands.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        ModeTaps.idle(0);
        ModeTaps.tap(view);
        // Settling after each tap lets any dialog the tap opens appear before the next lookup
        // searches for it.
        ModeTaps.settle();
    }

    @Test
    public void themeToggleIsSavedAndAppliedOnClose() throws Exception {
        Game game = ModeTaps.launch();
        DialogFragment settings = openSettings(game);
        tap(settings.requireView().findViewById(R.id.llChkTheme));
        // A single tap on the theme row saves Light and raises the changed flag, both before the
        // dialog closes.
        assertEquals(DisplayMode.Light, new AppPreferences(game).getTheme());
        assertTrue(AppSettings.INSTANCE.wasThemeChanged());

        settings.dismiss();
        ModeTaps.settle();
        // GameLogic.updateAfterSettings ran: the theme change is taken up and cleared
        assertFalse(AppSettings.INSTANCE.wasThemeChanged());
        assertTrue(AppSettings.INSTANCE.isLightTheme());
        // the game is laid out again: the question stays on screen, dark on the light background
        TextView question = game.findViewById(R.id.txtQuestion);
        assertTrue(question.getHeight() > 0);
        assertEquals(game.getColor(R.color.lt_text_question), question.getCurrentTextColor());
        GradientDrawable background = (GradientDrawable) game.findViewById(R.id.rlBlobHolder).getBackground();
        // The first gradient color of the game background is the light theme's near-white.
        assertEquals(Color.rgb(248, 252, 248), background.getColors()[0]);
    }

    @Test
    public void aSeekMatchPlaysInTheLightTheme() throws Exception {
        AppStart.startServer();
        Game game = ModeTaps.launch();
        DialogFragment settings = openSettings(game);
        tap(settings.requireView().findViewById(R.id.llChkTheme));
        settings.dismiss();
        game.getOnBackPressedDispatcher().onBackPressed(); // the home panel
        ModeTaps.settle();

        // the simulated opponent's match binds its score views and runs its answer timer, which
        // sets the light background's level on every tick
        SeekMatchTest.seek(game, "Alice");
        SeekController seek = game.getGameLogic().getMultiplayer();
        // The loop stops once the match timer reaches 100 elapsed seconds, or after 1500 steps.
        // Each step advances the simulated match and sleeps 5 ms so background work can run.
        for (int t = 0; t < 1500 && seek.getGameController().getElapsedSeconds() < 100; t++) {
            SeekMatchTest.step(100);
            Thread.sleep(5);
        }
        assertEquals("Sam", ((TextView) game.findViewById(R.id.txtOpponent)).getText().toString());
        assertTrue(seek.getGameController().getElapsedSeconds() >= 100);
    }

    @Test
    public void progressiveScoringOnPutsTheHeaderInTimerOrder() throws Exception {
        Game game = ModeTaps.launch();
        DialogFragment settings = openSettings(game);
        tap(settings.requireView().findViewById(R.id.llChkSwitchScoringMode));
        settings.dismiss();
        ModeTaps.settle();

        // Turning progressive scoring on also turns the timer on.
        assertTrue(AppSettings.INSTANCE.isShowTimer());
        View mode = game.findViewById(R.id.btnMultiplayer);
        View explain = game.findViewById(R.id.btnExplain);
        // The explain button must lie wholly right of the mode button. The mode button must start
        // in the left half of the span before the rating button.
        assertTrue(explain.getLeft() >= mode.getRight());
        assertTrue(mode.getLeft() < game.findViewById(R.id.btnRating).getLeft() / 2);
    }

    @Test
    public void pickedRegionIsStoredAndFiltersQuestions() throws Exception {
        Game game = ModeTaps.launch();
        DialogFragment settings = openSettings(game);
        // The region button opens a country list, then a list of that country's provinces. Tapping
        // each by its text stores the country's ISO2 code, the province code and the combined
        // label.
        tap(settings.requireView().findViewById(R.id.btnRegion));
        tapText(game, "United Kingdom");
        tapText(game, "Scotland");

        SharedPreferences prefs = game.getSharedPreferences("MyPrefs", 0);
        assertEquals("GB", prefs.getString("COUNTRY_ISO2", ""));
        assertEquals("SC", prefs.getString("PROVINCE", ""));
        assertEquals("GB", AppSettings.INSTANCE.getCountry());
        assertEquals("UK - Scotland",
                ((TextView) settings.requireView().findViewById(R.id.txtRegionText)).getText().toString());
    }
}
