package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import host.AppStart;
import host.ModeTaps;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings → Language → ResetAllDialog (PurchasePrompt.openLanguageSelection): the game starts anew in it,
 * with that language's questions downloaded from the server stand-in (no German asset ships).
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {

    @After
    public void tearDown() {
        // No asset ships for German, so the restart's database copy failed; the next test starts a fresh process's flag
        Game.enabled = true;
    }

    @Test
    public void chosenLanguageRestartsTheGameInItWithItsQuestions() throws Exception {
        AppStart.startServer();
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

        // the first-time download for a language without asset: a German question of the stand-in shows
        TextView question = restarted.findViewById(R.id.txtQuestion);
        for (int i = 0; i < 5 && question.getText().length() == 0; i++) {
            ModeTaps.settle();
        }
        String german = new String(Files.readAllBytes(Path.of("stubs/server/questions_ger.sql")), StandardCharsets.UTF_8);
        assertTrue("question: " + question.getText(), question.getText().length() > 0 && german.contains("('" + question.getText() + "'"));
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
