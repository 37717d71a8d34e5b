/*
 * Turns a tap on an ImageView into a click with no visual feedback. It records the down point
 * through the base class setters. On a lift within slop on both axes, it calls performClick and
 * then the click action with the tag. The base class's background, sound, label and long-click
 * handling are all replaced.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ViewFeedbackListener extends PressFeedbackListener {

    private View targetView;

    public ViewFeedbackListener(final Function1 clickAction, int normalBackgroundRes, int pressedBackgroundRes) {
        super(clickAction, normalBackgroundRes, pressedBackgroundRes);
        Intrinsics.checkNotNullParameter(clickAction, "clickAction");
    }

    public final void setTargetView(View targetView) { this.targetView = targetView; }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        // The view must be an ImageView, or this cast throws ClassCastException.
        ImageView imageView = (ImageView) view;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            setDownX(motionEvent.getX());
            setDownY(motionEvent.getY());

        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            int abs = (int) Math.abs(getDownX() - motionEvent.getX());
            int abs2 = (int) Math.abs(getDownY() - motionEvent.getY());
            // A move more than slop away on either axis returns false. A later move back within
            // slop is reported as consumed again.
            if (abs > getSlop() || abs2 > getSlop()) {

                return false;
            }

        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            int abs3 = (int) Math.abs(getDownX() - motionEvent.getX());
            int abs4 = (int) Math.abs(getDownY() - motionEvent.getY());
            // Uses a strict comparison, so with slop 80 a lift exactly 80 px away is not a click.
            if (abs3 < getSlop() && abs4 < getSlop()) {
                imageView.performClick();
                getClickAction().invoke(getTag());
            }
        } else {

            // Any other action, such as a cancel, returns false and never clicks.
            return false;
        }
        return getConsumesTouch();
    }
}
