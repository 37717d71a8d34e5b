/*
 * Tests the friends list dialog. Friends are inserted straight through
 * QuizDatabase.insertOrUpdateFriend, and the list is opened with the friends icon. A swipe on a
 * row opens a ConfirmDialogFragment, and tapping its OK button removes that friend from both the
 * list and the database. The second test restores the game with the confirmation open. It checks
 * that no confirmation comes back and that the friend stays stored.
 */
package app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static host.ModeTaps.friendRows;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.category.Friend;
import app.ui.ConfirmDialogFragment;
import app.core.QuizDatabase;
import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.AppStart;
import host.ModeTaps;

/** The friends icon opens the list of the friends in the database; a swipe and its confirmation remove one. */
@RunWith(RobolectricTestRunner.class)
public class FriendsControllerTest {

    @Test
    public void theListShowsTheFriendsAndASwipeConfirmedRemovesOne() throws Exception {
        AppStart.startServer();
        Game game = ModeTaps.launch();
        QuizDatabase db = new QuizDatabase(game).open();
        for (String name : new String[] {"Bob", "Cid"}) {
            Friend f = new Friend();
            f.setName(name);
            // Ids come from the name: length plus the first character's code. For example, "Bob"
            // gives 3 + 66 = 69 and "Cid" gives 3 + 67 = 70, so the two ids differ.
            f.setUserId(name.length() + name.charAt(0));
            db.insertOrUpdateFriend(f, false);
        }

        ModeTaps.tap(game.findViewById(R.id.btnFriends));
        RecyclerView list = friendRows(game, 2);
        View bob = ModeTaps.withText(list, "Bob");
        assertNotNull(ModeTaps.withText(list, "Cid"));

        // A finger swipes Bob's row to the right, then confirms.
        View row = (View) bob.getParent();
        // withText finds the text view, so its parent, the whole row, is what receives the swipe.
        ModeTaps.swipe(row);
        View ok = null;
        for (Fragment f : game.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialogFragment) {
                // The positive button belongs to the dialog window, so it is searched in that
                // window's decor view rather than the fragment's view.
                ok = ((DialogFragment) f).getDialog().getWindow().getDecorView().findViewById(android.R.id.button1);
            }
        }
        assertNotNull("no confirmation", ok);
        ModeTaps.tap(ok);
        ModeTaps.settle();
        list = friendRows(game, 1);
        assertNotNull(ModeTaps.withText(list, "Cid"));
        // The database, not only the list, must now hold Cid alone.
        assertEquals(1, db.getFriends(true, false, null).size());
        assertEquals("Cid", db.getFriends(true, false, null).get(0).getName());
    }

    @Test
    public void aConfirmationRestoredWithoutItsActionsCloses() throws Exception {
        AppStart.startServer();
        ActivityController<Game> controller = ModeTaps.launchController();
        Game game = controller.get();
        QuizDatabase db = new QuizDatabase(game).open();
        Friend cid = new Friend();
        cid.setName("Cid");
        cid.setUserId(70);
        // Cid gets the same id 70 that the name rule above would give.
        db.insertOrUpdateFriend(cid, false);
        ModeTaps.tap(game.findViewById(R.id.btnFriends));
        ModeTaps.swipe((View) ModeTaps.withText(friendRows(game, 1), "Cid").getParent());

        // Android ends the process with the confirmation open, then restores the game.
        controller = ModeTaps.restore(controller);
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof ConfirmDialogFragment);
        }
        // Closing the restored confirmation without its action leaves Cid in the database.
        assertEquals(1, db.getFriends(true, false, null).size());
    }
}
