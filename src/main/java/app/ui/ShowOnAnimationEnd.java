/*
 * Animation listener that sets its view VISIBLE when the animation ends, so a view faded in while
 * INVISIBLE stays shown afterwards. A null view is ignored, and start and repeat events only check
 * their argument.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import kotlin.jvm.internal.Intrinsics;

public final class ShowOnAnimationEnd implements Animation.AnimationListener {

    final View view;

    ShowOnAnimationEnd(View view) {
        super();
        this.view = view;
    }

    public void onAnimationEnd(Animation arg0) {
        Intrinsics.checkNotNullParameter(arg0, "arg0");
        if (this.view != null) {
            this.view.setVisibility(View.VISIBLE);
        }
    }

    public void onAnimationRepeat(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }

    public void onAnimationStart(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }
}
