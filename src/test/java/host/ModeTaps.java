package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import java.time.Duration;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.QuizDatabase;

/** The game's modes as a user reaches them: launch the game, tap Mode, tap a row of the chooser. */
public final class ModeTaps {
    private ModeTaps() {
    }

    /** A fresh start of the app (providers, then the launcher activity), settled on its first question. */
    public static Game launch() throws Exception {
        return launchController().get();
    }

    /** The same start, with the activity's controller (a turn of the phone, a restore). */
    public static ActivityController<Game> launchController() throws Exception {
        QuizDatabase.Companion.resetHelper();
        AppStart.startProviders();
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        settle();
        return controller;
    }

    /** The phone turns: Android recreates the activity unless its manifest entry takes the change. */
    public static void turn(ActivityController<? extends Activity> controller) {
        boolean portrait = controller.get().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    /** Android ends the process, then restores the game from its saved state. */
    public static ActivityController<Game> restore(ActivityController<Game> controller) throws Exception {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        ActivityController<Game> restored = Robolectric.buildActivity(Game.class).setup(state);
        settle();
        return restored;
    }

    /** Mode button, then the chooser's row with that text. */
    public static void chooseMode(Game game, int modeName) {
        tap(game.findViewById(R.id.btnMultiplayer));
        for (Fragment f : game.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                View row = withText(f.getView(), game.getString(modeName));
                if (row != null) {
                    tap(row);
                    return;
                }
            }
        }
        throw new AssertionError("no chooser row " + game.getString(modeName));
    }

    /** A finger's tap at the view's centre: down, 100 ms, up, given to its window as the screen would. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        idle(100);
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle(100); // a few frames: the screen lays out what the tap opened
    }

    /** A finger's swipe across the row to the right, a move every 10 ms, then a second for what it starts. */
    public static void swipe(View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float y = at[1] + row.getHeight() / 2f;
        float x = at[0] + 10;
        View root = row.getRootView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            idle(10);
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * row.getWidth() / 25f, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + row.getWidth() * 0.8f, y, 0));
        idle(1000);
    }

    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets ms pass on the app's clock, a frame (16 ms) at a time. */
    public static void idle(long ms) {
        do {
            long step = Math.min(ms, 16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            ms -= step;
        } while (ms > 0);
    }

    /** Ten seconds of the main looper, with the background threads given real time to finish. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle(500);
        }
    }

    /** A tap on the row with that text in the open dialogs (the newest that shows it), scrolled into sight; then ten seconds pass. */
    public static void tapInDialogs(Game game, String text) throws Exception {
        View found = null;
        for (Fragment f : game.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                View v = withText(f.getView(), text);
                if (v != null) {
                    found = v;
                }
            }
        }
        if (found == null) {
            throw new AssertionError("no row " + text);
        }
        found.requestRectangleOnScreen(new android.graphics.Rect(0, 0, found.getWidth(), found.getHeight()), true);
        tap(found);
        settle();
    }

    /** The game screen's answer rows and their texts, in screen order. */
    public static final int[] ROWS = {R.id.llAnswer1, R.id.llAnswer2, R.id.llAnswer3, R.id.llAnswer4};
    public static final int[] TEXTS = {R.id.txtAnswer1, R.id.txtAnswer2, R.id.txtAnswer3, R.id.txtAnswer4};

    /** The answer row (0 to 3) that shows this answer. */
    public static int slotOf(Game game, String answer) {
        for (int i = 0; i < 4; i++) {
            if (answer.contentEquals(((TextView) game.findViewById(TEXTS[i])).getText())) {
                return i;
            }
        }
        throw new AssertionError("answer not shown: " + answer);
    }

    /** The friends panel's list once it shows n rows (they are filled off the main thread). */
    public static RecyclerView friendRows(Game game, int n) throws InterruptedException {
        RecyclerView list = game.findViewById(R.id.recycler_view_friends);
        for (int t = 0; t < 100 && (list == null || list.getChildCount() != n); t++) {
            Thread.sleep(20);
            idle(100);
            list = game.findViewById(R.id.recycler_view_friends);
        }
        Assert.assertNotNull(list);
        Assert.assertEquals(n, list.getChildCount());
        return list;
    }
}
