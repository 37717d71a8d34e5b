/*
 * Robolectric tests that add a friend through the server started by AppStart. One test types an
 * invite code in the friends panel; the other launches Game with a VIEW intent that carries the
 * code. codeOf first registers the friend's invite code on the server and sets this player's own
 * id and name in AppPreferences. Each test then waits for the friends RecyclerView to fill from
 * the server's reply.
 */
package app.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import app.core.AppPreferences;
import app.core.QuizDatabase;
import app.core.RemoteQuizClient;
import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppStart;
import host.ModeTaps;

/** A friend's code entered in the friends panel, or their invite link opened, adds the friend through the server. */
@RunWith(RobolectricTestRunner.class)
public class FriendCodeTest {

    @Test
    public void aFriendsCodeAddsTheFriend() throws Exception {
        long me = codeOf("Dan", 3000, "dans");
        Game game = ModeTaps.launch();

        ModeTaps.tap(game.findViewById(R.id.btnFriends));
        ModeTaps.tap(game.findViewById(R.id.txtEnterCode));
        View dialog = null;
        // The code entry is found as the DialogFragment whose view holds an OK button; if several
        // match, the last one in the fragment list wins.
        for (Fragment f : game.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.btnOK) != null) {
                dialog = f.getView();
            }
        }
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.editextEnterCategory)).setText("dans" + me);
        ModeTaps.tap(dialog.findViewById(R.id.btnOK));

        RecyclerView list = game.findViewById(R.id.recycler_view_friends);
        // The server reply comes back off the main thread. The loop runs up to 100 rounds of a
        // real 50 ms sleep, each followed by ModeTaps.idle, until the list shows a row.
        for (int t = 0; t < 100 && list.getChildCount() == 0; t++) {
            Thread.sleep(50);
            ModeTaps.idle(100);
        }
        assertNotNull(ModeTaps.withText(list, "Dan"));
        // The stored friend carries the id the friend registered with, me + 1000, not this
        // player's own id.
        Friend dan = new QuizDatabase(game).open().getFriends(true, false, null).get(0);
        assertEquals(me + 1000, dan.getUserId());
    }

    @Test
    public void anInviteLinkOpenedStartsTheGameAndAddsTheInviter() throws Exception {
        long me = codeOf("Eve", 5000, "eves");
        // A reset database helper and freshly started providers let this launch behave like a cold
        // start from the link.
        QuizDatabase.Companion.resetHelper();
        AppStart.startProviders();
        // The intent's invite query parameter carries the prefix and id, so the inviter is added
        // without opening the code dialog.
        Game game = Robolectric.buildActivity(Game.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://game.example/quiz.php?invite=eves" + me))).setup().get();
        ModeTaps.settle();
        ModeTaps.tap(game.findViewById(R.id.btnFriends));
        RecyclerView list = game.findViewById(R.id.recycler_view_friends);
        for (int t = 0; t < 100 && list.getChildCount() == 0; t++) {
            Thread.sleep(50);
            ModeTaps.idle(100);
        }
        assertNotNull(ModeTaps.withText(list, "Eve"));
    }

    /** The friend registers the invite code prefix + me at the stand-in (as user me + 1000); this player is Ann, user me. */
    private static long codeOf(String friend, long base, String prefix) throws Exception {
        AppStart.startServer();
        // nanoTime modulo 1000 varies the id from run to run, which makes a clash with a code
        // registered earlier on the same server unlikely.
        long me = base + (System.nanoTime() % 1000);
        // The friend registers as user me + 1000 under the code prefix + me, with an empty Google
        // ID.
        RemoteQuizClient.Companion.postForm(Arrays.asList(new Pair<>("registerInviteCode", prefix + me),
                new Pair<>("userId", String.valueOf(me + 1000)), new Pair<>("userGoogleID", ""), new Pair<>("userName", friend)),
                System.getProperty("quiz.server") + "/remote/quiz/friends.php");
        // The preferences are set after the post, so the Game launched afterwards reads this
        // player as user me.
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setUserId(me);
        prefs.setUserName("Ann");
        return me;
    }
}
