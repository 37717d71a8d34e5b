/*
 * Unit checks of the challenge match helpers: pairing stored answers with questions, scoring two
 * answer strings against each other, and the weighted draw of broad categories.
 */
package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import app.category.Answer;
import app.category.Category;
import app.category.Category.BroadCategory;
import app.category.Question;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answer string "id:code," of a match with a friend, the score of both sides, and the categories it offers. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeMatchRulesTest {

    @Test
    public void answersAreBoundToTheirQuestionsByIdNotPosition() {
        Question a = question(11);
        Question b = question(12);
        Question c = question(13);
        // Entries are out of order and one is malformed: "12:C" goes to b (index 1), "11:2" goes
        // to a (index 0), "bad" is skipped, and c, with no entry, gets a null answer.
        List<ChallengeMatch.FriendAnswer> answers =
                ChallengeMatch.Companion.matchAnswers(Arrays.asList(a, b, c), "12:C,11:2,bad,");
        assertEquals(Answer.Verdict.WA2, answers.get(0).getAnswer());
        assertEquals(Answer.Verdict.Correct, answers.get(1).getAnswer());
        assertNull(answers.get(2).getAnswer());
        // An empty string yields an empty list rather than one null answer per question.
        assertEquals(0, ChallengeMatch.Companion.matchAnswers(Arrays.asList(a), "").size());
    }

    @Test
    public void theScoreComparesTheCommonAnsweredPartAndMarksAnEmptySide() {
        ChallengeMatch.MatchScore s = ChallengeMatch.Companion.computeScore("1:C,2:1,3:C,", "1:C,2:C,");
        assertEquals(2, s.getAnsweredCount());
        assertEquals(1, s.getMyCorrect());
        assertEquals(2, s.getFriendCorrect());
        assertEquals(-1, s.compareCorrect());
        // A friend who has not played gives -1 correct, which ranks me ahead.
        ChallengeMatch.MatchScore waiting = ChallengeMatch.Companion.computeScore("1:C,2:C,", "");
        assertEquals(-1, waiting.getFriendCorrect());
        assertEquals(1, waiting.compareCorrect());
    }

    /** The three categories offered for a match are drawn from every weighted broad category. */
    @Test
    public void everyWeightedBroadCategoryCanBeOffered() {
        Set<BroadCategory> drawn = EnumSet.noneOf(BroadCategory.class);
        // With 20000 random draws, each of the five categories is expected to appear; the check is
        // probabilistic.
        for (int i = 0; i < 20000; i++) {
            drawn.add(Category.helper.pickWeightedBroad());
        }
        assertTrue(drawn.containsAll(EnumSet.of(BroadCategory.Astronomy, BroadCategory.FilmHistory,
                BroadCategory.Religion, BroadCategory.BusinessFinance, BroadCategory.Philosophy)));
    }

    /**
     * Only the cloud id is set, because the answers are matched to questions by it.
     */
    private static Question question(long cloudId) {
        Question q = new Question();
        q.setCloudId(cloudId);
        return q;
    }
}
