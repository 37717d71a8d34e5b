package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import host.ModeTaps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings → Language → ResetAllDialog (PurchasePrompt.openLanguageSelection): the game starts anew in it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {

    @After
    public void tearDown() {
        // No asset ships for German, so the restart's database copy failed; the next test starts a fresh process's flag
        Game.enabled = true;
    }

    @Test
    public void chosenLanguageRestartsTheGameInIt() throws Exception {
        Game game = ModeTaps.launch();
        ModeTaps.tap(game.findViewById(R.id.txtRating));
        ModeTaps.settle();
        ModeTaps.tap(game.findViewById(R.id.btnSideMenu));
        ModeTaps.settle();
        tapInDialogs(game, game.getString(R.string.Settings));
        tapInDialogs(game, game.getString(R.string.Language));
        tapInDialogs(game, "Deutsch");
        tapInDialogs(game, game.getString(R.string.OK));

        assertEquals("ger", game.getSharedPreferences("MyPrefs", 0).getString("LANGUAGE", ""));
        assertTrue(game.isFinishing());
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(Game.class.getName(), next.getComponent().getClassName());

        Game restarted = Robolectric.buildActivity(Game.class, next).setup().get();
        ModeTaps.settle();
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ger", AppSettings.INSTANCE.getLanguage());
    }

    private static void tapInDialogs(Game game, String text) throws Exception {
        android.view.View found = null;
        for (androidx.fragment.app.Fragment f : game.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                android.view.View v = ModeTaps.withText(f.getView(), text);
                if (v != null) {
                    found = v;
                }
            }
        }
        if (found == null) {
            throw new AssertionError("no row " + text);
        }
        found.requestRectangleOnScreen(new android.graphics.Rect(0, 0, found.getWidth(), found.getHeight()), true);
        ModeTaps.tap(found);
        ModeTaps.settle();
    }
}
