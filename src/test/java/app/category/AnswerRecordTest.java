package app.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.AppSettings;
import com.selnevik.quiz.Game;
import com.selnevik.quiz.MGame.GameLogic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rating change of one Endless answer, as GameLogic asks AnswerRecord for it. */
@RunWith(RobolectricTestRunner.class)
public class AnswerRecordTest {
    private GameLogic logic;

    @Before
    public void setUp() {
        logic = new GameLogic(Robolectric.buildActivity(Game.class).get()); // Endless by default
        AppSettings.instance.setLevelNumber(10); // past the fast-settling first levels: k = 20
    }

    @Test
    public void rightAnswerRaisesAndWrongLowersByElo() {
        AnswerRecord right = answer(question(1000), 1000);
        assertEquals(1010, right.evaluateSuccess(logic), 1e-9);
        assertEquals(-10, right.getRatingChange()); // the question loses what the player won
        AnswerRecord wrong = answer(question(1000), 1000);
        assertEquals(990, wrong.evaluateFail(logic), 1e-9);
        assertEquals(10, wrong.getRatingChange());
        // An easy question against a strong player still moves the rating by two...
        assertEquals(2002, answer(question(300), 2000).evaluateSuccess(logic), 1e-9);
        // ...but not above the ceiling, and a rating never falls below 200.
        double top = answer(question(300), 2500).evaluateSuccess(logic);
        assertTrue(top > 2500 && top < 2502);
        double floor = answer(question(205), 205).evaluateFail(logic);
        assertTrue(floor >= 200 && floor <= 210);
        // A new player (below level 5) settles twice as fast.
        AppSettings.instance.setLevelNumber(1);
        assertEquals(1020, answer(question(1000), 1000).evaluateSuccess(logic), 1e-9);
    }

    @Test
    public void aQuestionMetBeforeMovesTheRatingLess() {
        Question seen = question(1000);
        seen.setWasSeen(1);
        assertEquals(1005, answer(seen, 1000).evaluateSuccess(logic), 1e-9);
        Question repeatedMiss = question(1000);
        repeatedMiss.setBookmarked(true);
        // half of the halved step (-5 -> -2), and a miss of a known question costs 5 more
        assertEquals(993, answer(repeatedMiss, 1000).evaluateFail(logic), 1e-9);
    }

    private static Question question(int rating) {
        Question q = new Question();
        q.setRating(rating);
        return q;
    }

    private static AnswerRecord answer(Question q, double oldRating) {
        return new AnswerRecord(q, oldRating, null, null, null);
    }
}
