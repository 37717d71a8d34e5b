package host;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the host here, launches the manifest's launcher activity as Android
 * would on a fresh install, runs the main looper, prints the visible texts with their view ids and
 * saves a screenshot. -Dtaps=id1,id2,... taps those views in turn (the looper runs between taps);
 * a view with no id is tapped by its text; "back" presses Back; "waitN" lets N seconds pass
 * (5 if N is left out); "someId=text" types text into that field; "rotate" turns the phone; "relaunch" leaves the app and starts it again from the
 * launcher, and a https:// link starts it again with that link opened. The app talks to the server stand-in (stubs/server), started here on loopback.
 * Run with: mvn -q test -Dtest=AppStart [-Dtaps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a common phone's screen
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        startProviders();
        startServer();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(context, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = launch(cls, main);
        for (int i = 0; i < 3; i++) {
            settle();
        }
        activity = follow(activity);
        show(activity, "start");
        String taps = System.getProperty("taps", "");
        int step = 0;
        for (String id : taps.split(",")) {
            if (id.isBlank()) {
                continue;
            }
            step++;
            if (id.trim().equals("back")) {
                System.out.println("== back");
                List<View> shown = windows(activity);
                View top = shown.get(shown.size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                settle();
                activity = follow(activity);
                show(activity, "tap" + step);
                continue;
            }
            if (id.contains("=") && !id.trim().startsWith("https://")) {
                String name = id.substring(0, id.indexOf('=')).trim();
                String text = id.substring(id.indexOf('=') + 1);
                int field = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                View input = null;
                List<View> shown = windows(activity);
                for (int i = shown.size() - 1; i >= 0 && input == null && field != 0; i--) {
                    input = shown.get(i).findViewById(field);
                }
                System.out.println("== type " + text + " into " + name + (input == null ? ": no such view on screen" : ""));
                if (input instanceof TextView) {
                    ((TextView) input).setText(text);
                }
                settle();
                continue;
            }
            if (id.trim().matches("wait\\d*")) {
                int seconds = id.trim().length() > 4 ? Integer.parseInt(id.trim().substring(4)) : 5;
                System.out.println("== wait " + seconds + " s");
                for (int i = 0; i < seconds; i++) {
                    settle();
                }
                activity = follow(activity);
                show(activity, "tap" + step);
                continue;
            }
            if (id.trim().equals("rotate")) {
                System.out.println("== rotate");
                ActivityController<? extends Activity> controller = running.remove(activity);
                ModeTaps.turn(controller);
                activity = controller.get();
                running.put(activity, controller);
                settle();
                show(activity, "tap" + step);
                continue;
            }
            if (id.trim().equals("relaunch") || id.trim().startsWith("https://")) {
                System.out.println("== " + id.trim());
                activity.finish();
                close(activity);
                activity = follow(launch(cls, id.trim().equals("relaunch") ? main
                        : new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(id.trim())).setPackage(context.getPackageName())));
                settle();
                show(activity, "tap" + step);
                continue;
            }
            Activity current = activity;
            boolean swipe = id.trim().startsWith("swipe:");
            String target = swipe ? id.trim().substring("swipe:".length()) : id.trim();
            int resId = current.getResources().getIdentifier(target, "id", current.getPackageName());
            if (resId == 0) {
                resId = current.getResources().getIdentifier(target, "id", "android");
            }
            View view = null;
            View covered = null;
            // A view not on screen yet is waited for, up to 10 s, as a user waits for a button to show.
            // A finger reaches the top window only: a view found under it (under a dialog) is covered.
            for (int wait = 0; wait < 10 && view == null; wait++) {
                if (wait > 0) {
                    settle();
                }
                List<View> roots = windows(current);
                view = roots.isEmpty() ? null : find(roots.get(roots.size() - 1), resId, target);
                covered = null;
                for (int i = roots.size() - 2; i >= 0 && covered == null; i--) {
                    covered = find(roots.get(i), resId, target);
                }
            }
            System.out.println("== " + (swipe ? "swipe " : "tap ") + target + (view != null ? ""
                    : covered != null ? ": covered by a window over it" : ": no such view on screen"));
            if (view != null && swipe) {
                ModeTaps.swipe(row(view));
            } else if (view != null) {
                tap(view);
            }
            settle();
            activity = follow(activity);
            show(activity, "tap" + step);
        }
    }

    // A finger's tap at the view's centre, given to its window as the screen would.
    private static void tap(View view) throws InterruptedException {
        // A finger scrolls a view that lies outside its scroll view's visible part into sight first.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        settle();
        ModeTaps.tap(view);
    }

    // The view's id name; "-" for none or an id made at run time (View.generateViewId).
    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return "-";
        }
    }

    // The view with that id in this window, else the row with that text.
    private static View find(View window, int resId, String text) {
        View view = resId == 0 ? null : window.findViewById(resId);
        view = view != null && view.isShown() ? view : null; // a hidden view is not shown yet
        return view != null ? view : ModeTaps.withText(window, text);
    }

    // The list row that holds the view (the view itself outside a list): a swipe moves the row.
    private static View row(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof RecyclerView) {
                return v;
            }
        }
        return view;
    }

    // The activity's window and the dialogs' windows over it, bottom first.
    @SuppressWarnings("unchecked")
    private static List<View> windows(Activity activity) throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> all = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        if (!all.contains(activity.getWindow().getDecorView())) {
            all.add(0, activity.getWindow().getDecorView());
        }
        all.removeIf(v -> v.getVisibility() != View.VISIBLE || !v.isAttachedToWindow());
        return all;
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    public static void startProviders() throws Exception {
        // Frames come as the clock moves on, as a display's do. By default Robolectric moves the
        // clock on at each frame asked for, so a running animation, or a timer bar redrawn every
        // 10 ms, would run the clock away.
        ShadowChoreographer.setPaused(true);
        android.content.Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(
                    Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /**
     * Starts the server stand-in (stubs/server/QuizServerStandIn.java) once per test JVM on a free
     * loopback port, its log going to stdout, and points the app's server address (the system
     * property quiz.server) and media address (quiz.media) at it, unless -Dquiz.server already names a server.
     */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty("quiz.server") != null) {
            return;
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/QuizServerStandIn.java", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = out.readLine();
        System.out.println(first);
        System.setProperty("quiz.server", first.replaceAll(".*(http://\\S+).*", "$1"));
        System.setProperty("quiz.media", System.getProperty("quiz.server") + "/media");
        Thread log = new Thread(() -> out.lines().forEach(System.out::println));
        log.setDaemon(true);
        log.start();
    }

    private static final Map<Activity, ActivityController<? extends Activity>> running = new HashMap<>();

    private static Activity launch(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        running.put(controller.get(), controller);
        return controller.get();
    }

    // A finished activity is destroyed, its windows gone, as on a device.
    private static void close(Activity activity) {
        ActivityController<? extends Activity> controller = running.remove(activity);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // An activity that the app started comes to the front, as on a device.
    private static Activity follow(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() != null) {
            Class<? extends Activity> cls =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity previous = activity;
            activity = launch(cls, next);
            settle();
            if (previous.isFinishing()) {
                close(previous);
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next != null) { // not one of the app's screens: Android's own, such as the share sheet
            Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("== Android opens " + next.getAction() + (inner == null ? " " + next.getData()
                    : " for " + inner.getAction() + ": " + inner.getStringExtra(Intent.EXTRA_TEXT)));
        }
        return activity;
    }

    // About a second passes, on the app's clock and the real one, as between a user's taps.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ModeTaps.idle(100);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        // Robolectric runs each view animation itself from its first frame on, and lets go of one
        // whose start time something else has set. The screenshot is drawn outside a frame, at
        // drawing time 0, which would set it for an animation that has had no frame yet: that one
        // would never end. So the screenshot waits for those first frames.
        for (int i = 0; i < 10 && windows(activity).stream().anyMatch(AppStart::waitsForFirstFrame); i++) {
            ModeTaps.idle(16);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen (" + activity.getClass().getSimpleName() + ", " + name + ")");
        for (View window : windows(activity)) {
            if (window != root) {
                System.out.println("  -- window over it:");
            }
            print(window);
        }
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows(activity)) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    // The view or one in it has an animation that has had no frame yet.
    private static boolean waitsForFirstFrame(View view) {
        if (view.getAnimation() != null && view.getAnimation().getStartTime() == Animation.START_ON_FIRST_FRAME) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (waitsForFirstFrame(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = idName(view);
            System.out.println("   " + id + ": " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && view.isClickable()) {
            System.out.println("   " + idName(view) + " [button]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
