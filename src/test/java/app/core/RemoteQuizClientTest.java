package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

@RunWith(RobolectricTestRunner.class)
public class RemoteQuizClientTest {

    /** An invite link: the server's error reply to an unknown code and the user's own code add no friend; a friend's code does. */
    @Test
    public void acceptInviteRefusesAnErrorReplyAndTheUsersOwnCode() throws Exception {
        AppStart.startServer();
        QuizDatabase.Companion.resetHelper(); // a new process: no database helper of an earlier test
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(context);
        prefs.setUserId(7);
        prefs.setUserName("Ann");
        RemoteQuizClient client = new RemoteQuizClient(context);
        String friends = System.getProperty("quiz.server") + "/remote/quiz/friends.php";
        RemoteQuizClient.Companion.postForm(Arrays.asList(new Pair<>("registerInviteCode", "own"),
                new Pair<>("userId", "7"), new Pair<>("userGoogleID", ""), new Pair<>("userName", "Ann")), friends);
        RemoteQuizClient.Companion.postForm(Arrays.asList(new Pair<>("registerInviteCode", "bobs"),
                new Pair<>("userId", "9"), new Pair<>("userGoogleID", "g9"), new Pair<>("userName", "Bob")), friends);

        // One latch with count 1 serves all three accepts, so the first callback to fire releases
        // it.
        CountDownLatch saved = new CountDownLatch(1);
        client.acceptInvite("unknown", o -> { saved.countDown(); return null; });
        client.acceptInvite("own", o -> { saved.countDown(); return null; });
        // A fixed wait gives both refused requests time to finish before the friends are counted,
        // since no callback is awaited for them.
        Thread.sleep(3000);
        assertEquals(0, client.getDbHelper().getFriends(false, true, null).size());

        client.acceptInvite("bobs", o -> { saved.countDown(); return null; });
        // Bob's accept must call back within 10 seconds. Bob is then the first friend read back.
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        assertEquals("Bob", client.getDbHelper().getFriends(false, true, null).get(0).getName());
    }

    /** A friend match's result that does not reach the server stays pending, to be sent again. */
    @Test
    public void aResultThatDoesNotReachTheServerStaysPending() throws Exception {
        QuizDatabase.Companion.resetHelper();
        String server = System.getProperty("quiz.server");
        // Binding port 0 takes a free port from the system. Closing it at once leaves a local port
        // with nothing listening, so the client's connections are refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("quiz.server", "http://127.0.0.1:" + closed.getLocalPort());
        closed.close();
        try {
            RemoteQuizClient client = new RemoteQuizClient(RuntimeEnvironment.getApplication());
            ContentValues match = new ContentValues();
            match.put("friend_user_id", 9);
            match.put("name", "Bob");
            match.put("questionIDs", "1001");
            match.put("answersStringMe", "1001:C,");
            match.put("answersStringFriend", "");
            match.put("cloud_id", 4);
            match.put("status", "pendingSend");
            match.put("timeSpent", 0);
            match.put("timeSpentFriend", 0);
            match.put("date", "2026-12-17 08:00:00");
            SQLiteDatabase raw = SQLiteDatabase.openDatabase(client.getDbHelper().getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
            // The match is stored already marked pendingSend. The assertion below counts it again
            // after the failed send.
            raw.insert("friendmatches", null, match);
            raw.close();

            CountDownLatch sent = new CountDownLatch(1);
            // The callback fires even when the send fails, so the latch marks the end of the
            // attempt before the pending rows are counted.
            client.sendPendingOfflineMatches(o -> { sent.countDown(); return null; });
            assertTrue(sent.await(10, TimeUnit.SECONDS));
            assertEquals(1, client.getDbHelper().getPendingSendMatches().size());
        } finally {
            // Clearing the property when there was none, or restoring the old value, keeps the
            // dead port from leaking into later tests in the same JVM.
            if (server == null) {
                System.clearProperty("quiz.server");
            } else {
                System.setProperty("quiz.server", server);
            }
        }
    }
}
