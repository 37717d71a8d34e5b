package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.category.Friend;
import app.category.MatchState;
import app.category.Question;
import app.core.AppPreferences;
import app.core.QuizDatabase;

import host.AppStart;
import host.ModeTaps;

/**
 * A live match from the Mode chooser's Seek: the user name asked once, the search, the 3-2-1
 * countdown, the questions against the opponent, the result.
 */
@RunWith(RobolectricTestRunner.class)
public class SeekMatchTest {

    @Before
    public void server() throws Exception {
        AppStart.startServer();
    }

    /** Nobody else seeks: the app plays the simulated opponent through to the result. */
    @Test
    public void matchWithTheSimulatedOpponentEndsWithItsResult() throws Exception {
        Game game = ModeTaps.launch();
        seek(game, "Alice");
        SeekController seek = game.getGameLogic().getMultiplayer();
        TextView result = seek.getGameController().getGameViews().peekLargeDigit();
        boolean started = false;
        for (int t = 0; t < 2000 && !shown(result); t++) {
            started |= seek.getGameController().getInitialized();
            answerIfAsked(game, seek);
            step(100);
            Thread.sleep(5);
        }
        assertTrue(started);
        assertEquals("Sam", ((TextView) game.findViewById(R.id.txtOpponent)).getText().toString());
        assertTrue(result.getText().toString(), shown(result));
    }

    /**
     * A second player (a plain client of the stand-in, as the app speaks to it) seeks while the app
     * does: both are paired on the same questions and see each other's answers; 2 correct answers
     * ahead ends the match early, with the opponent's win.
     */
    @Test
    public void twoPlayersArePairedAndTwoAheadWins() throws Exception {
        Game game = ModeTaps.launch();
        new AppPreferences(game).setMaxId(1040);
        SeekController seek = searching(game);
        JSONObject found = new JSONObject(post("what=seek&user_id=900&user_name=Bob&language=eng&user_elo=1500"));
        assertEquals("found", found.getString("status"));
        assertEquals("Alice", found.getString("opponent"));
        String[] ids = found.getString("question_ids").split("-");
        long seekId = found.getLong("seekID");

        TextView result = seek.getGameController().getGameViews().peekLargeDigit();
        String bob = "";
        String alice = "";
        int asked = 0;
        for (int t = 0; t < 2000 && !shown(result); t++) {
            Question q = game.getGameLogic().getCurrentQuestion();
            if (seek.getGameController().getInitialized() && !seek.isAnswerLocked()) {
                assertEquals(ids[asked], String.valueOf(q.getCloudId()));
                assertEquals("Bob", ((TextView) game.findViewById(R.id.txtOpponent)).getText().toString());
                // Alice: right on the first question, wrong after it; Bob always right.
                tap(game.findViewById(answerRow(game, q, asked == 0)));
                bob += ids[asked] + ":C/";
                asked++;
            }
            alice = new JSONObject(post("what=checkOpponentAnswers&seekID=" + seekId + "&user_id=900&user_answers=" + bob))
                    .getString("opponent_answers");
            step(100);
            Thread.sleep(5);
        }
        assertEquals(game.getString(R.string.OpponentWins), result.getText().toString());
        // 1:1, then 1:2, 1:3 ends it: Bob saw Alice's three answers, right then wrong twice.
        assertEquals(3, asked);
        assertTrue(alice, alice.matches(ids[0] + ":C/" + ids[1] + ":[123]/" + ids[2] + ":[123]/"));
        assertEquals(-1, new AppPreferences(game).getMatchPoints());
    }

    /**
     * Friends who seek at the same time are paired as friends, each confirming the other. After the
     * result, both ask for a rematch, and it starts with new questions against the same friend.
     */
    @Test
    public void friendsSeekingAtOnceArePairedAndPlayARematch() throws Exception {
        Game game = ModeTaps.launch();
        new AppPreferences(game).setMaxId(1040);
        Friend friend = new Friend();
        friend.setName("Bob");
        friend.setUserId(903);
        new QuizDatabase(game).open().insertOrUpdateFriend(friend, false);
        SeekController seek = searching(game);
        String bob = "what=seek&user_id=903&user_name=Bob&language=eng&friends=" + new AppPreferences(game).getUserId() + ",";
        JSONObject r = new JSONObject(post(bob));
        assertEquals("friendOnlinePendingAccept", r.getString("status"));
        long seekId = r.getLong("seekID");
        for (int t = 0; t < 100 && !r.getString("status").equals("OKstartChall"); t++) {
            step(100);
            Thread.sleep(10);
            r = new JSONObject(post(bob + "&seekID=" + seekId + "&friendOnline=1"));
        }
        assertEquals("Alice", r.getString("opponent"));

        // Alice answers wrong, Bob right: two ahead, Bob wins.
        String[] ids = r.getString("question_ids").split("-");
        String answers = "";
        int asked = 0;
        View rematch = null;
        for (int t = 0; t < 2000 && rematch == null; t++) {
            if (seek.getGameController().getInitialized() && !seek.isAnswerLocked()) {
                tap(game.findViewById(answerRow(game, game.getGameLogic().getCurrentQuestion(), false)));
                answers += ids[asked++] + ":C/";
            }
            post("what=checkOpponentAnswers&seekID=" + seekId + "&user_id=903&user_answers=" + answers);
            step(100);
            Thread.sleep(5);
            rematch = ModeTaps.withText(game.getWindow().getDecorView(), game.getString(R.string.Rematch));
        }
        assertNotNull("no rematch button", rematch);
        tap(rematch);
        long again = new JSONObject(post("what=rematchWithFriend&friendGoogleID=&oldSeekID=" + seekId)).getLong("seekID");
        for (int t = 0; t < 100 && !r.getString("status").equals("rematchFound"); t++) {
            step(100);
            Thread.sleep(10);
            r = new JSONObject(post("what=seek&user_id=903&seekID=" + again));
        }
        for (int t = 0; t < 2000 && !seek.getGameController().getInitialized(); t++) {
            step(100);
            Thread.sleep(5);
        }
        assertEquals(again, seek.getSeekId());
        assertEquals(r.getString("question_ids").split("-")[0], String.valueOf(game.getGameLogic().getCurrentQuestion().getCloudId()));
        assertEquals("Bob", ((TextView) game.findViewById(R.id.txtOpponent)).getText().toString());
    }

    /** Bob never answers: 16 s after Alice's answer he counts as gone, and Alice gets the point. */
    @Test
    public void anOpponentWhoStopsAnsweringHasLeft() throws Exception {
        Game game = ModeTaps.launch();
        new AppPreferences(game).setMaxId(1040);
        SeekController seek = searching(game);
        post("what=seek&user_id=901&user_name=Bob&language=eng");
        TextView left = seek.getGameController().getGameViews().getWaitingLabelLeft();
        for (int t = 0; t < 2000 && !seek.getGameController().getInitialized(); t++) {
            step(100);
            Thread.sleep(5);
        }
        tap(game.findViewById(R.id.llAnswer1));
        // The 16 s wait is measured on the wall clock.
        for (int t = 0; t < 400 && !left.getText().toString().equals(game.getString(R.string.OpponentLeftGame)); t++) {
            step(100);
            Thread.sleep(100);
        }
        assertEquals(game.getString(R.string.OpponentLeftGame), left.getText().toString());
        assertEquals(1, new AppPreferences(game).getMatchPoints());
        assertTrue(!seek.isActive());
    }

    /**
     * Neither answers: after 12 s Alice's answer is a time-out, which Bob receives, and Bob's
     * time-out is shown to Alice.
     */
    @Test
    public void noAnswerIn12SecondsIsATimeOut() throws Exception {
        Game game = ModeTaps.launch();
        new AppPreferences(game).setMaxId(1040);
        SeekController seek = searching(game);
        JSONObject found = new JSONObject(post("what=seek&user_id=902&user_name=Bob&language=eng"));
        String first = found.getString("question_ids").split("-")[0];
        for (int t = 0; t < 2000 && !seek.getGameController().getInitialized(); t++) {
            step(100);
            Thread.sleep(5);
        }
        String alice = "";
        TextView right = seek.getGameController().getGameViews().getWaitingLabelRight();
        for (int t = 0; t < 200 && !right.getText().toString().equals(game.getString(R.string.OpponentTimeOut)); t++) {
            step(100);
            Thread.sleep(5);
            alice = new JSONObject(post("what=checkOpponentAnswers&seekID=" + found.getLong("seekID") + "&user_id=902"
                    + (alice.isEmpty() ? "" : "&user_answers=" + first + ":O/"))).getString("opponent_answers");
        }
        assertEquals(first + ":O/", alice);
        assertEquals(game.getString(R.string.TimeOut), ShadowToast.getTextOfLatestToast());
        assertEquals(game.getString(R.string.OpponentTimeOut), right.getText().toString());
    }

    /** Back while searching cancels the search: no match starts, not even the simulated one. */
    @Test
    public void backCancelsTheSearch() throws Exception {
        Game game = ModeTaps.launch();
        SeekController seek = searching(game);
        assertTrue(seek.isSearching());
        game.getOnBackPressedDispatcher().onBackPressed();
        for (int t = 0; t < 400; t++) {
            step(100);
            Thread.sleep(5);
        }
        assertTrue(!seek.isActive());
        assertTrue(!seek.getGameController().getActive());
    }

    static int answerRow(Game game, Question q, boolean right) {
        int slot = ModeTaps.slotOf(game, q.getCorrectAnswer());
        return ModeTaps.ROWS[right ? slot : (slot + 1) % 4];
    }

    /** Two answers of the opponent's that come in one poll are both counted, and only once. */
    @Test
    public void answersThatArriveTogetherAreEachStoredOnce() {
        MatchState opponent = new MatchState();
        assertTrue(opponent.addOpponentAnswers("11:C/12:C/"));
        assertEquals(2, opponent.getAnswerCount());
        assertEquals(2, opponent.getCorrectCount());
        assertFalse(opponent.addOpponentAnswers("11:C/12:C/"));
        assertEquals(2, opponent.getCorrectCount());
    }

    /** Alice seeks, until the stand-in has her seek. */
    static SeekController searching(Game game) throws Exception {
        seek(game, "Alice");
        SeekController seek = game.getGameLogic().getMultiplayer();
        for (int t = 0; t < 100 && seek.getSeekId() == 0; t++) {
            step(100);
            Thread.sleep(10);
        }
        return seek;
    }

    /** The second player's request to the stand-in's multiplayer.php. */
    static String post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("quiz.server") + "/remote/quiz/multiplayer.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper's tasks one by one for ms of its clock (idleFor was seen leaping the
     * clock past the match's 12 s answer timer while the timer's ticks and the polls interleave).
     */
    public static void step(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        for (long next = looper.getNextScheduledTaskTime().toMillis(); next != 0 && next <= end;
                next = looper.getNextScheduledTaskTime().toMillis()) {
            looper.runOneTask();
        }
        SystemClock.setCurrentTimeMillis(end);
    }

    /** A finger's tap: down, 100 ms, up. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        step(100);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        step(0);
    }

    static boolean shown(TextView v) {
        return v.getVisibility() == View.VISIBLE && v.getText().length() > 1;
    }

    static void answerIfAsked(Game game, SeekController seek) {
        if (seek.getGameController().getInitialized() && !seek.isAnswerLocked()) {
            tap(game.findViewById(R.id.llAnswer1));
        }
    }

    /** Mode → Seek; a fresh install asks for a user name first, which is typed and confirmed. */
    public static void seek(Game game, String name) throws Exception {
        ModeTaps.chooseMode(game, R.string.Seek);
        ModeTaps.settle();
        for (Fragment f : game.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.editextEnterCategory) != null) {
                ((EditText) f.getView().findViewById(R.id.editextEnterCategory)).setText(name);
                tap(f.getView().findViewById(R.id.btnOK));
            }
        }
    }
}
