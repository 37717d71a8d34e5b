/*
 * Starts alpha fades and background-colour animations on views. The show and hide entry points set
 * a starting visibility. fadeIn or fadeOut then run an AlphaAnimation whose listener sets the
 * final visibility and may run a callback. blinkBackground chains two colour animations with a
 * delay on the main thread.
 */
package app.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import app.core.AppSettings;
import app.core.AppUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.IntRef;

/**
 * Stateless singleton of fade and background-colour helpers. The methods are static, so they are
 * reached both as FadeHelper.x (Kotlin callers) and through INSTANCE (Java callers).
 */
public final class FadeHelper {

    public static final FadeHelper INSTANCE = new FadeHelper();
    private static long lastTimestamp = -1L;

    private FadeHelper() {
    }

    /**
     * Second half of blinkBackground. It is called with (to, from), so the colour runs from
     * to.element back to from.element. The IntRefs are read only when the delayed task runs, so
     * they hold the colours chosen for the theme.
     */
    private static final void flashBackground(View view, IntRef to, IntRef from, int duration) {
        Intrinsics.checkNotNullParameter(to, "$to");
        Intrinsics.checkNotNullParameter(from, "$from");
        INSTANCE.animateBackgroundColor(view, to.element, from.element, duration);
    }

    /**
     * Runs a 0-to-1 alpha animation that starts fast and slows down. A duration of -1 means 400
     * ms, and any other value is used as milliseconds. On a null view it only logs and returns, so
     * the listener, and any callback inside it, never runs.
     */
    private static void fadeIn(View view, int passed, Animation.AnimationListener vararg) {
        if (view == null) {
            AppUtils.INSTANCE.logDebug("xxx FADE IN: VIEW IS NULL");
            return;
        }

        final Animation anim = new AlphaAnimation(0.0F, 1.0F);

        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(passed == -1 ? 400L : (long) passed);
        if (vararg != null) {
            anim.setAnimationListener(vararg);
        }

        view.startAnimation(anim);
    }

    /**
     * Mirror of fadeIn: 1-to-0 alpha on an accelerating curve, with -1 meaning 400 ms. A null view
     * returns silently, so the listener never runs.
     */
    private static void fadeOut(View v, int duration, Animation.AnimationListener vararg) {
        if (v == null) {
            return;
        }

        final Animation anim = new AlphaAnimation(1.0F, 0.0F);

        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(duration == -1 ? 400L : (long) duration);
        if (vararg != null) {
            anim.setAnimationListener(vararg);
        }

        v.startAnimation(anim);
    }

    /**
     * Animates the view's backgroundColor property between two colours over duration ms.
     * ArgbEvaluator interpolates alpha, red, green and blue separately, so the colours in between
     * blend rather than stepping through raw integer values.
     */
    public static void animateBackgroundColor(View view, int from, int to, int duration) {
        ObjectAnimator anim = ObjectAnimator.ofObject(
                view,
                "backgroundColor"
                , new ArgbEvaluator()
                , Integer.valueOf(from)
                , Integer.valueOf(to)
        );

        anim.setDuration((long) duration);
        anim.start();
    }

    /**
     * Flashes the background. It jumps to the start colour and animates to the target over 1000
     * ms. After a 1000 ms delay on the main thread it animates back over another 1000 ms, ending
     * on the start colour about 2 s after the call. Light theme swaps in a different opaque pair.
     */
    public static void blinkBackground(View view) {
        if (view == null) {
            return;
        }

        // IntRef lets the delayed lambda read values that are reassigned below for the light
        // theme, which a captured local variable would not allow.
        IntRef from = new IntRef();
        from.element = Color.argb(42, 0, 0, 0);
        IntRef to = new IntRef();
        to.element = Color.argb(80, 242, 227, 133);

        if (AppSettings.INSTANCE.isLightTheme()) {
            from.element = Color.argb(255, 210, 127, 115);
            to.element = Color.argb(255, 38, 237, 68);
        }

        view.setBackgroundColor(from.element);
        animateBackgroundColor(view, from.element, to.element, 1000);
        // once the first fade is done, animate back to the starting colour
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> flashBackground(view, to, from, 1000), 1000);
    }

    /**
     * Makes the view INVISIBLE, then fades it in; ShowOnAnimationEnd sets it VISIBLE when the
     * animation ends so it stays shown afterwards.
     */
    public static void showWithFadeIn(View view, int duration) {
        if (view == null) {
            return;
        }

        ShowOnAnimationEnd al = new ShowOnAnimationEnd(view);
        view.setVisibility(View.INVISIBLE);
        INSTANCE.fadeIn(view, duration, al);
    }

    /**
     * Like showWithFadeIn, but also invokes function1 with null after the view is made VISIBLE.
     * With a null view fadeIn returns early, so function1 is never called.
     */
    public static void showWithFadeInThen(View v, int duration, Function1 function1) {
        ShowThenCallbackOnAnimationEnd listener = new ShowThenCallbackOnAnimationEnd(v, function1);
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }
        INSTANCE.fadeIn(v, duration, listener);
    }

    /**
     * Makes the view VISIBLE so the fade can be seen; HideOnAnimationEnd then sets it GONE at the
     * end.
     */
    public static void hideWithFadeOut(View view, int duration) {
        if (view == null) {
            return;
        }

        HideOnAnimationEnd al = new HideOnAnimationEnd(view);
        view.setVisibility(View.VISIBLE);
        fadeOut(view, duration, al);
    }

    /**
     * Like hideWithFadeOut, then invokes callback with null once the view is GONE. BlobLayerView
     * relies on this to release animators after their fade. With a null view the fade is skipped
     * and callback is never called.
     */
    public static void hideWithFadeOutThen(View view, int duration, Function1 callback) {
        final HideThenCallbackOnAnimationEnd al = new HideThenCallbackOnAnimationEnd(view, callback);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        INSTANCE.fadeOut(view, duration, al);
    }
}
