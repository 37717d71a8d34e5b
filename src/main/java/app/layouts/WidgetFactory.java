/*
 * Creates bare widgets bound to the activity: each call returns a new Button or TextView with no
 * layout params, text or styling. Nothing is added to the container, so the caller must configure
 * and attach each widget.
 */
package app.layouts;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetFactory {
    private final Activity activity;
    private final ConstraintLayout container;

    public WidgetFactory(Activity act, ConstraintLayout container) {
        Intrinsics.checkNotNullParameter(act, "act");
        activity = act;
        this.container = container;
    }

    /**
     * The three button methods are identical; each call yields a fresh Button.
     */
    public Button createPrimaryButton() {
        return new Button(activity);
    }

    public Button createSecondaryButton() {
        return new Button(activity);
    }

    public Button createTertiaryButton() {
        return new Button(activity);
    }

    public TextView createLabel() {
        return new TextView(activity);
    }

    public TextView createSecondLabel() {
        return new TextView(activity);
    }
}
