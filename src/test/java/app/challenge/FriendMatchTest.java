package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static host.ModeTaps.ROWS;
import static host.ModeTaps.TEXTS;
import static host.ModeTaps.slotOf;
import static host.ModeTaps.friendRows;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.category.Category;
import app.category.Category.BroadCategory;
import app.category.Friend;
import app.category.Question;
import app.core.AppPreferences;
import app.core.QuizDatabase;
import app.core.RemoteQuizClient;
import com.selnevik.quiz.Game;
import com.selnevik.quiz.MGame.QuestionPreparer.StatusFilter;
import com.selnevik.quizPro.R;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppStart;
import host.ModeTaps;

/** A match with a friend: tap the friend in the friends panel, play the questions, the answers are stored and sent. */
@RunWith(RobolectricTestRunner.class)
public class FriendMatchTest {
    private long me;
    private QuizDatabase db;
    private Friend bob;

    /** Ann's fresh game with Bob among her friends and the stand-in as its server; a tap on Bob in the friends panel. */
    private Game tapBob() throws Exception {
        AppStart.startServer();
        me = 700 + (System.nanoTime() % 1000);
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setUserId(me);
        prefs.setUserName("Ann");
        Game game = ModeTaps.launch();
        db = new QuizDatabase(game).open();
        bob = new Friend();
        bob.setName("Bob");
        bob.setUserId(me + 1000);
        db.insertOrUpdateFriend(bob, false);
        ModeTaps.tap(game.findViewById(R.id.btnFriends));
        ModeTaps.tap(ModeTaps.withText(friendRows(game, 1), "Bob"));
        return game;
    }

    @Test
    public void aMatchWithAFriendIsPlayedStoredSentAndScoredOnceTheFriendHasPlayed() throws Exception {
        Game game = tapBob();
        String friendsUrl = System.getProperty("quiz.server") + "/remote/quiz/friends.php";
        AppPreferences prefs = new AppPreferences(game);

        // The stand-in starts the match; its questions are played with the timer running.
        int played = 0;
        for (int t = 0; t < 200 && game.getGameLogic().getOfflineMatch().isActive() || played == 0 && t < 200; t++) {
            ChallengeMatch match = game.getGameLogic().getOfflineMatch();
            if (match.isActive() && match.getCurrentPos() > played) {
                Question q = game.getGameLogic().getCurrentQuestion();
                Thread.sleep(410);
                game.findViewById(ROWS[slotOf(game, q.getCorrectAnswer())]).performClick();
                played++;
            }
            Thread.sleep(20);
            ModeTaps.idle(100);
        }
        int total = prefs.getNumberOfQuestions();
        assertEquals(total, played);
        ModeTaps.settle();
        assertNotNull(game.getGameLogic().getOfflineMatch().getResultPopup());
        // The result card lies over the friends panel that the match's end shows: a finger reaches it.
        boolean[] reached = {false};
        View outOf = game.findViewById(R.id.txtCorrectOutOf);
        outOf.setOnTouchListener((v, e) -> reached[0] = true);
        ModeTaps.tap(outOf);
        assertTrue(reached[0]);

        // Stored with the answers, sent to the stand-in.
        ChallengeMatch stored = db.getLatestMatchWithFriend(bob);
        assertNotNull(stored);
        assertEquals(total, ChallengeMatch.Companion.countAnswers(stored.getMyAnswers(), -1)[1].intValue());
        assertTrue(stored.getCloudId() > 0);
        String bobsView = RemoteQuizClient.Companion.postForm(Arrays.asList(new Pair<>("fetchUnsyncedOfflineMatches", "true"),
                new Pair<>("userId", String.valueOf(me + 1000)), new Pair<>("lastSyncDate", "")), friendsUrl);
        assertTrue(bobsView, bobsView.contains("\"answersPlayer1\":\"" + stored.getMyAnswers() + "\""));

        // Bob plays the same questions from his own client, all wrong but the first.
        StringBuilder bobs = new StringBuilder();
        String[] ids = stored.getQuestionIds().split("-");
        for (int i = 0; i < ids.length; i++) {
            bobs.append(ids[i].trim()).append(i == 0 ? ":C," : ":1,");
        }
        RemoteQuizClient.Companion.postForm(Arrays.asList(new Pair<>("sendOfflineResults", "1"),
                new Pair<>("seekID", String.valueOf(stored.getCloudId())), new Pair<>("userId", String.valueOf(me + 1000)),
                new Pair<>("answersString", bobs.toString())), friendsUrl);

        // Back closes the result; the friends panel's refresh fetches his answers: the row shows the score.
        game.getOnBackPressedDispatcher().onBackPressed();
        ModeTaps.settle();
        if (!game.getGameLogic().getFriendsPanel().isShown()) ModeTaps.tap(game.findViewById(R.id.btnFriends));
        ModeTaps.tap(game.findViewById(R.id.btnRefreshFriends));
        RecyclerView list = friendRows(game, 1);
        for (int t = 0; t < 100 && ModeTaps.withText(list, total + " : 1") == null; t++) {
            Thread.sleep(50);
            ModeTaps.idle(100);
        }
        assertNotNull(ModeTaps.withText(list, total + " : 1"));
    }

    @Test
    public void aChosenCategoryAndHardGiveTheMatchTheUpperRatedHalfOfThatCategory() throws Exception {
        // The match settings' category and difficulty choices on; the offer of categories stored from an earlier match.
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setUseOfflineCategories(true);
        prefs.setUseDiffInfoMatches(true);
        prefs.saveRandomCategories(new BroadCategory[] {BroadCategory.Biology, BroadCategory.Any, BroadCategory.Medicine});
        Game game = tapBob();
        ModeTaps.settle(); // pending matches are sent first
        ModeTaps.tapInDialogs(game, game.getString(R.string.Biology));
        ModeTaps.tapInDialogs(game, game.getString(R.string.Hard));

        // Biology is its question categories (Animals here); Hard takes those rated at or above their median.
        List<Question> played = game.getGameLogic().getOfflineMatch().loadQuestions();
        List<Integer> others = new ArrayList<>();
        Cursor all = db.fetchRandomQuestions(BroadCategory.Biology, 100, StatusFilter.NONE);
        for (; !all.isAfterLast(); all.moveToNext()) {
            others.add(all.getInt(all.getColumnIndexOrThrow("rating")));
        }
        all.close();
        assertFalse(played.isEmpty());
        for (Question q : played) {
            assertTrue(q.getCategory(), Category.helper.belongsTo(BroadCategory.Biology, q.getCategory()));
            others.remove(Integer.valueOf(q.getRating()));
        }
        assertFalse("the lower rated half is left out", others.isEmpty());
        for (Question q : played) {
            assertTrue(q.getRating() + " below " + others, others.stream().allMatch(r -> r <= q.getRating()));
        }
    }
}
