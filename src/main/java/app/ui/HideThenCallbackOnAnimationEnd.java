/*
 * Animation listener that, at animation end, sets its view GONE and then invokes the callback with
 * a null argument, so the callback always sees the view already hidden. A null view or null
 * callback is skipped. hideWithFadeOutThen uses it to run work after a fade-out.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class HideThenCallbackOnAnimationEnd implements Animation.AnimationListener {

    final View view;
    final Function1 callback;

    HideThenCallbackOnAnimationEnd(View view, Function1 callback) {
        super();
        this.view = view;
        this.callback = callback;
    }

    public void onAnimationEnd(Animation arg0) {
        Intrinsics.checkNotNullParameter(arg0, "arg0");
        if(view != null) {
            this.view.setVisibility(View.GONE);
        }

        if (this.callback != null) {
            this.callback.invoke(null);
        }
    }

    public void onAnimationRepeat(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }

    public void onAnimationStart(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }
}
