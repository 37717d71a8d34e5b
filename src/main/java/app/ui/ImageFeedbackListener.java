/*
 * Switches an ImageView's image between a pressed and a normal resource during a tap, and runs the
 * click action when the finger lifts close to where it went down. The down point and slop come
 * from PressFeedbackListener through its getters and setters. This class replaces the base class's
 * background, sound and long-click handling with image swaps only.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ImageFeedbackListener extends PressFeedbackListener {

    public ImageFeedbackListener(final Function1 clickAction, int normalBackgroundRes, int pressedBackgroundRes) {
        super(clickAction, normalBackgroundRes, pressedBackgroundRes);
        Intrinsics.checkNotNullParameter(clickAction, "clickAction");
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        // The view must be an ImageView, or this cast throws ClassCastException.
        ImageView imageView = (ImageView) view;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            setDownX(motionEvent.getX());
            setDownY(motionEvent.getY());
            imageView.setImageResource(getPressedBackgroundRes());
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            int abs = (int) Math.abs(getDownX() - motionEvent.getX());
            int abs2 = (int) Math.abs(getDownY() - motionEvent.getY());
            // A move more than slop away on either axis restores the normal image and returns
            // false. Moving back within slop shows the pressed image again.
            if (abs > getSlop() || abs2 > getSlop()) {
                imageView.setImageResource(getNormalBackgroundRes());
                return false;
            }
            imageView.setImageResource(getPressedBackgroundRes());
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            int abs3 = (int) Math.abs(getDownX() - motionEvent.getX());
            int abs4 = (int) Math.abs(getDownY() - motionEvent.getY());
            // Uses a strict comparison, unlike the base class. With slop 80, a lift exactly 80 px
            // away is a click in the base class but not here.
            if (abs3 < getSlop() && abs4 < getSlop()) {
                imageView.setImageResource(getNormalBackgroundRes());
                imageView.performClick();
                getClickAction().invoke(getTag());
            }
        } else {
            imageView.setImageResource(getNormalBackgroundRes());
            return false;
        }
        return getConsumesTouch();
    }
}
