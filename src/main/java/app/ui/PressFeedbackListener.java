/*
 * Gives touch feedback to a view and turns a short tap into a click. On down it records the
 * position, switches the background to the pressed resource and optionally recolors a label. A
 * move farther than slop on either axis undoes that. On up within slop it restores the normal
 * look, may play a click sound, and calls the click or long-click action with the tag. Each
 * constructor turns on one optional feature: a tag with a custom slop, a long click, or label text
 * colors.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.AppSettings;
import app.core.AppUtils;

public class PressFeedbackListener implements View.OnTouchListener {

    private Function1 clickAction = null;
    private int normalBackgroundRes = 0;
    private int pressedBackgroundRes = 0;
    /**
     * Copied from defaultSlop when the listener is constructed, so Companion.setDefaultSlop
     * affects only listeners created afterwards.
     */
    private int slop = defaultSlop;
    private float downX;
    private float downY;
    private boolean consumesTouch = true;
    private AppCompatTextView labelView = null;
    private int normalTextColor = Color.BLACK;
    private int pressedTextColor = Color.BLUE;
    /**
     * Set only on down when hasLongClick is true. It is compared with the time at lift to choose
     * between a click and a long click.
     */
    private long downTime = -1;
    private boolean changesTextColor = false;
    private boolean restoreBackground = false;
    private Drawable savedBackground = null;
    private Function1 pressAction = null;
    private boolean hasLongClick = false;
    private Function1 longClickAction = null;
    private Object tag = null;

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final int getDefaultSlop() { return PressFeedbackListener.defaultSlop; }

        public final void setDefaultSlop(int slop) { PressFeedbackListener.defaultSlop = slop; }

        private Companion() {}
    }

    public static final Companion companion = new Companion(null);

    /**
     * The default slop is measured in the view's touch pixels, per axis, not as a straight-line
     * distance.
     */
    private static int defaultSlop = 80;

    public PressFeedbackListener(final Function1 clickAction, int normalBackgroundRes, int pressedBackgroundRes) {
        Intrinsics.checkNotNullParameter(clickAction, "clickAction");
        this.clickAction = clickAction;
        this.normalBackgroundRes = normalBackgroundRes;
        this.pressedBackgroundRes = pressedBackgroundRes;
        this.slop = defaultSlop;
        this.consumesTouch = true;
    }

    /**
     * This is the only constructor that sets a tag or a custom slop. With the others, the actions
     * receive a null tag.
     */
    public PressFeedbackListener(final Function1 clickAction, Object tag, int normalBackgroundRes, int pressedBackgroundRes, int slop) {
        Intrinsics.checkNotNullParameter(clickAction, "clickAction");
        this.clickAction = clickAction;
        this.tag = tag;
        this.normalBackgroundRes = normalBackgroundRes;
        this.pressedBackgroundRes = pressedBackgroundRes;
        this.slop = slop;
        this.consumesTouch = true;
    }

    /**
     * longClickAction must not be null. A lift after a hold longer than 800 ms calls it instead of
     * the click action.
     */
    public PressFeedbackListener(final Function1 clickAction, int normalBackgroundRes, int pressedBackgroundRes, Function1 longClickAction) {
        Intrinsics.checkNotNullParameter(clickAction, "clickAction");
        Intrinsics.checkNotNullParameter(longClickAction, "onLongClickAction");
        this.clickAction = clickAction;
        this.normalBackgroundRes = normalBackgroundRes;
        this.pressedBackgroundRes = pressedBackgroundRes;
        this.slop = defaultSlop;
        this.consumesTouch = true;
        this.longClickAction = longClickAction;
        this.hasLongClick = true;
    }

    /**
     * labelView may be null; the color changes are then skipped, although changesTextColor is
     * true.
     */
    public PressFeedbackListener(final Function1 clickAction, int normalBackgroundRes, int pressedBackgroundRes, AppCompatTextView labelView, int normalTextColor, int pressedTextColor) {
        Intrinsics.checkNotNullParameter(clickAction, "clickAction");
        this.clickAction = clickAction;
        this.normalBackgroundRes = normalBackgroundRes;
        this.pressedBackgroundRes = pressedBackgroundRes;
        this.slop = defaultSlop;
        this.consumesTouch = true;
        this.labelView = labelView;
        this.normalTextColor = normalTextColor;
        this.pressedTextColor = pressedTextColor;
        this.changesTextColor = true;
    }

    public final Function1 getClickAction() { return this.clickAction; }

    public final Object getTag() { return this.tag; }

    public final float getDownX() { return this.downX; }

    public final float getDownY() { return this.downY; }

    public final int getNormalBackgroundRes() { return this.normalBackgroundRes; }

    public final int getPressedBackgroundRes() { return this.pressedBackgroundRes; }

    public final int getSlop() { return this.slop; }

    public final boolean getConsumesTouch() { return this.consumesTouch; }

    public final void setDownY(float downY) { this.downY = downY; }

    public final void setDownX(float downX) { this.downX = downX; }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            if (this.restoreBackground) {
                // Captures the current background before the pressed resource replaces it, so that
                // move, up and other actions can put it back.
                this.savedBackground = view.getBackground();
            }
            Function1 function1 = this.pressAction;
            if (function1 != null) {
                Intrinsics.checkNotNull(function1);
                function1.invoke(view);
            }
            if (this.hasLongClick) {
                this.downTime = System.currentTimeMillis();
            }
            if (this.changesTextColor) {
                AppCompatTextView appCompatTextView = this.labelView;
                if (appCompatTextView != null) {
                    appCompatTextView.setTextColor(this.pressedTextColor);
                }
            }
            view.setBackgroundResource(this.pressedBackgroundRes);
            // Turns off the view's own sound effects so that performClick stays silent. The click
            // sound is played by hand on up, only when AppSettings allows it.
            view.setSoundEffectsEnabled(false);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // Distances are truncated to int. Down at x 10.0 and move to x 90.9 gives 80.9, which
            // becomes 80; that is not greater than 80, so the press stays.
            int abs = (int) Math.abs(this.downX - motionEvent.getX());
            int abs2 = (int) Math.abs(this.downY - motionEvent.getY());
            if (abs > this.slop || abs2 > this.slop) {
                if (!this.restoreBackground) {
                    view.setBackgroundResource(this.normalBackgroundRes);
                } else {
                    view.setBackground(this.savedBackground);
                }
                if (this.changesTextColor) {
                    AppCompatTextView appCompatTextView2 = this.labelView;
                    if (appCompatTextView2 != null) {
                        appCompatTextView2.setTextColor(this.normalTextColor);
                    }
                }
                // Returns false with the normal look restored. If a later move comes back within
                // slop, the pressed background is applied again.
                return false;
            }
            view.setBackgroundResource(this.pressedBackgroundRes);
            view.playSoundEffect(0);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            int abs3 = (int) Math.abs(this.downX - motionEvent.getX());
            int abs4 = (int) Math.abs(this.downY - motionEvent.getY());
            // Both axes use inclusive bounds, so a lift exactly slop pixels away still counts as a
            // click.
            if (abs3 <= this.slop) {
                if (abs4 <= this.slop) {
                    if (this.restoreBackground) {
                        view.setBackground(this.savedBackground);
                    } else {
                        view.setBackgroundResource(this.normalBackgroundRes);
                    }
                    if (this.changesTextColor) {
                        AppCompatTextView appCompatTextView3 = this.labelView;
                        if (appCompatTextView3 != null) {
                            appCompatTextView3.setTextColor(this.normalTextColor);
                        }
                    }
                    if (AppSettings.instance.isSoundEffectsEnabled()) {
                        view.setSoundEffectsEnabled(true);
                        view.playSoundEffect(0);
                        // Sound is turned back off right away, so the view stays silent for
                        // performClick below.
                        view.setSoundEffectsEnabled(false);
                    }
                    if (this.hasLongClick && this.longClickAction != null) {
                        // The long click is decided only at lift, not while the finger is held. A
                        // lift 900 ms after down calls longClickAction with the tag and skips
                        // performClick; a lift after 500 ms is a normal click.
                        if (System.currentTimeMillis() - this.downTime > 800) {
                            AppUtils.INSTANCE.logDebug("ON LONG CLICK");
                            Function1 function12 = this.longClickAction;
                            if (function12 != null) {
                                function12.invoke(this.tag);
                            }
                        } else {
                            view.performClick();
                            this.clickAction.invoke(this.tag);
                        }
                    } else {
                        view.performClick();
                        this.clickAction.invoke(this.tag);
                    }
                }
            }
        } else {
            // Any other action, such as a cancel, restores the normal look and returns false
            // without a click.
            if (!this.restoreBackground) {
                view.setBackgroundResource(this.normalBackgroundRes);
            } else {
                view.setBackground(this.savedBackground);
            }
            if (this.changesTextColor && this.labelView != null) {
                this.labelView.setTextColor(this.normalTextColor);
            }
            return false;
        }
        // Every constructor sets consumesTouch to true, so handled down, move-within-slop and up
        // events report the touch as consumed.
        return this.consumesTouch;
    }
}
