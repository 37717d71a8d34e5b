/*
 * Animation listener that, when the animation ends, logs the event, sets its view VISIBLE and then
 * invokes the callback with null, so the callback runs after the view is shown. A null view or
 * null callback is skipped. showWithFadeInThen uses it for work after a fade-in.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import app.core.AppUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ShowThenCallbackOnAnimationEnd implements Animation.AnimationListener {

   final View view;
   final Function1 callback;

   ShowThenCallbackOnAnimationEnd(View view, Function1 callback) {
        super();
        this.view = view;
        this.callback = callback;
    }

    public void onAnimationEnd(Animation arg0) {
        Intrinsics.checkNotNullParameter(arg0, "arg0");
        AppUtils.INSTANCE.logDebug("ON ANIMATION END");
        if(this.view != null) {
            this.view.setVisibility(View.VISIBLE);
        }

        if(this.callback != null) {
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
