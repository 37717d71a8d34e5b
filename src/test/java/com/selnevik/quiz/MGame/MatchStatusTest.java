/*
 * Checks that the header's friends icon follows the stored friend matches. Each step saves a
 * match, fires the game's sync callback with null and runs the main looper. It then maps the drawn
 * icon's resource back to a status by asking the header which icon each status uses.
 */
package com.selnevik.quiz.MGame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import app.banner.TopButtonsPresenter;
import app.challenge.ChallengeMatch;
import app.core.QuizDatabase;
import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ModeTaps;

/** The header's friends icon tells the state of the stored matches with friends. */
@RunWith(RobolectricTestRunner.class)
public class MatchStatusTest {

    @Test
    public void finishedMatchesLeaveWaitingForFriendsAndAMatchToPlayMarksTheIcon() throws Exception {
        host.AppStart.startServer();
        Game game = ModeTaps.launch();
        GameLogic logic = game.getGameLogic();
        QuizDatabase db = new QuizDatabase(game).open();
        db.saveFriendMatch(match(1, "1:C,2:1,", "1:O,2:3,"));
        // With only a match whose answer strings are both filled, the icon shows waiting for
        // friends.
        assertEquals(GameLogic.MatchStatus.WaitingForFriends, statusAfterSync(game));

        // A second match with empty answer strings turns the icon to the user's turn.
        db.saveFriendMatch(match(2, "", ""));
        assertEquals(GameLogic.MatchStatus.WaitingForUser, statusAfterSync(game));
    }

    /**
     * The friend is fixed (user 9) and the friends string goes into the friend's nickname.
     */
    private static ChallengeMatch match(long cloudId, String mine, String friends) {
        ChallengeMatch m = new ChallengeMatch();
        m.setCloudId(cloudId);
        m.getFriend().setUserId(9);
        m.getFriend().setName("Bob");
        m.getFriend().setNickname(friends);
        m.setMyAnswers(mine);
        m.setQuestionIds("1-2");
        m.setDate("2026-01-01 00:00:00");
        return m;
    }

    private static GameLogic.MatchStatus statusAfterSync(Game game) {
        game.getGameLogic().getSyncCallback().invoke(null);
        // idle(0) still runs one zero-length step, so tasks already due on the main looper run.
        ModeTaps.idle(0);
        int shown = shadowOf(((ImageView) game.findViewById(R.id.btnFriends)).getDrawable()).getCreatedFromResId();
        TopButtonsPresenter header = game.getGameLogic().getGameScreen().getHeader();
        // Only these two statuses are tried; an icon matching neither yields null, so the
        // assertion fails with null.
        for (GameLogic.MatchStatus s : new GameLogic.MatchStatus[] {GameLogic.MatchStatus.WaitingForFriends, GameLogic.MatchStatus.WaitingForUser}) {
            if (header.friendIconForState(s) == shown) return s;
        }
        return null;
    }
}
