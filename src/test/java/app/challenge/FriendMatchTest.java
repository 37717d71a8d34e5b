package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static host.ModeTaps.ROWS;
import static host.ModeTaps.TEXTS;
import static host.ModeTaps.slotOf;
import static host.ModeTaps.friendRows;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import app.category.Friend;
import app.category.Question;
import app.core.AppPreferences;
import app.core.QuizDatabase;
import app.core.RemoteQuizClient;
import com.selnevik.quiz.Game;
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

    @Test
    public void aMatchWithAFriendIsPlayedStoredSentAndScoredOnceTheFriendHasPlayed() throws Exception {
        AppStart.startServer();
        String friendsUrl = System.getProperty("quiz.server") + "/remote/quiz/friends.php";
        long me = 700 + (System.nanoTime() % 1000);
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setUserId(me);
        prefs.setUserName("Ann");
        Game game = ModeTaps.launch();
        QuizDatabase db = new QuizDatabase(game).open();
        Friend bob = new Friend();
        bob.setName("Bob");
        bob.setUserId(me + 1000);
        db.insertOrUpdateFriend(bob, false);

        ModeTaps.tap(game.findViewById(R.id.btnFriends));
        RecyclerView list = friendRows(game, 1);
        ModeTaps.tap(ModeTaps.withText(list, "Bob"));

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
        list = friendRows(game, 1);
        for (int t = 0; t < 100 && ModeTaps.withText(list, total + " : 1") == null; t++) {
            Thread.sleep(50);
            ModeTaps.idle(100);
        }
        assertNotNull(ModeTaps.withText(list, total + " : 1"));
    }
}
