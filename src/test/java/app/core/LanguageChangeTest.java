package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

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
        ModeTaps.tapInDialogs(game, game.getString(R.string.Settings));
        ModeTaps.tapInDialogs(game, game.getString(R.string.Language));
        ModeTaps.tapInDialogs(game, "Deutsch");
        ModeTaps.tapInDialogs(game, game.getString(R.string.OK));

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
}
