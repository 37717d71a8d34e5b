/*
 * Shows WeeklyChallengeResultsDialog over a bare FragmentActivity and reads the texts of its
 * right-count, time and rank fields. The arguments are the ones the weekly finish passes. popup
 * stores the player count and the rank under the week's key in AppPreferences before showing, so
 * the rank is there at once. The last test writes them only after the dialog is up, to check that
 * the dialog keeps looking for them. show idles the main looper, so the fragment's view exists
 * before requireView is called.
 */
package app.results.weekly;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import com.selnevik.quizPro.R;

/** The preliminary results popup's texts: right of total with the percent, the time with its units, the rank with its top share. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyResultTextTest {

    @Test
    public void aHighRankShowsItsTopShareAndTheTimeHasMinutesSecondsAndTenths() {
        // 83450 ms is one whole minute plus 23.45 s, which the time field shows as minutes, then
        // seconds with one decimal.
        View v = popup(7, 10, 83450, 3, 40);
        assertEquals("7 out of 10 (70%)", text(v, R.id.txtCorrectOutOf));
        assertEquals("1 min 23.4 s", text(v, R.id.txtTime));
        // rank 3 of 40 is the top 7% (share cut to whole percent)
        assertEquals("3rd out of 40 players\n(Top 7%)", text(v, R.id.txtRank));
    }

    @Test
    public void aLowRankHasNoTopShareAndAShortTimeStillHasItsUnit() {
        // 450 ms is under a minute, so only the seconds part shows, with its unit. Rank 30 of 40
        // is 75 %, which gets no top share.
        View v = popup(1, 10, 450, 30, 40);
        assertEquals("0.4 s", text(v, R.id.txtTime));
        assertEquals("30th out of 40 players", text(v, R.id.txtRank));
        // Rank 22 ends in 2 and takes "nd", unlike the "th" of 30 above.
        assertEquals("22nd out of 40 players", text(popup(1, 10, 450, 22, 40), R.id.txtRank));
    }

    @Test
    public void theRankIsReadUnderTheWeeksDateAndWaitedForUntilItComes() {
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppPreferences prefs = new AppPreferences(act);
        // This rank is stored under a different week's key, so the dialog for its own week must
        // not show the 9.
        prefs.setWeeklyRank("2026-12-06", 9); // another week
        WeeklyChallengeResultsDialog d = show(act, 5, 10, 60000);
        TextView rank = d.requireView().findViewById(R.id.txtRank);
        // No rank is stored for the dialog's week yet, so the rank field stays empty.
        assertEquals("", rank.getText().toString());
        prefs.setWeeklyPlayerCount("2026-12-13", 2);
        prefs.setWeeklyRank("2026-12-13", 1);
        // 600 ms of looper time lets the dialog read the preferences again, and it picks up the
        // values written after it was shown.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals("1st out of 2 players", rank.getText().toString());
    }

    /**
     * Each call builds its own activity and stores the count and rank before showing, so the rank
     * text is complete at once.
     */
    private static View popup(int right, int total, long millis, int rank, int players) {
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppPreferences prefs = new AppPreferences(act);
        prefs.setWeeklyPlayerCount("2026-12-13", players);
        prefs.setWeeklyRank("2026-12-13", rank);
        return show(act, right, total, millis).requireView();
    }

    /** The popup as WeeklyChallengeManager.finish shows it for the week of 2026-12-13. */
    private static WeeklyChallengeResultsDialog show(FragmentActivity act, int right, int total, long millis) {
        Bundle args = new Bundle();
        args.putLong("rTotalMillis", millis);
        args.putInt("rCountSuccess", right);
        // Integer division: 7 of 10 gives 100*7/10 = 70, and 1 of 10 gives 10.
        args.putInt("rPercentCorrect", 100 * right / total);
        args.putInt("rTotalQuestions", total);
        args.putString("WEEKLY_CHALLENGE_DATE", "2026-12-13");
        WeeklyChallengeResultsDialog d = new WeeklyChallengeResultsDialog();
        d.setArguments(args);
        d.show(act.getSupportFragmentManager(), "WeeklyChallPrelimResults");
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
