/*
 * Lazily builds three stacked number labels in a ConstraintLayout: one centred vertically in the
 * container, one directly above it and one directly below it. Each getter creates its view once,
 * caches it, generates its id at creation and adds it to the container when there is one. Each
 * view starts GONE with the text "1". The views above and below constrain to the centred view's
 * id, so building either of them first builds the centred one.
 */
package app.layouts;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.selnevik.quizPro.R;

import kotlin.jvm.internal.Intrinsics;

import app.core.AppUtils;

public final class TopNumberViews {
    private final Activity activity;
    private final ConstraintLayout container;
    private final float unitSize;
    private final int largeMargin;  // dp_20
    private final int largeSize;    // dp_35
    private final int padding;      // dp_10
    private final int smallMargin;  // dp_5
    private TextView bottomView;
    private TextView sideView;
    private TextView topView;
    private int bottomViewId;
    private int sideViewId;
    private int topViewId;

    /**
     * act must be non-null; container may be null, and then views are cached but never attached.
     */
    public TopNumberViews(Activity act, ConstraintLayout container) {
        Intrinsics.checkNotNullParameter(act, "act");
        activity = act;
        this.container = container;
        AppUtils appUtils = AppUtils.INSTANCE;
        unitSize = appUtils.getDensity(act);
        largeMargin = appUtils.dpToPx(unitSize, 20);
        largeSize = appUtils.dpToPx(unitSize, 35);
        padding = appUtils.dpToPx(unitSize, 10);
        smallMargin = appUtils.dpToPx(unitSize, 5);
    }

    public TextView getTopView() {
        if (topView != null) {
            TextView textView = topView;
            Intrinsics.checkNotNull(textView);
            return textView;
        } else {
            // make sure the views this one depends on exist
            if (sideView == null) {
                // getSideView in turn creates the centred view, so bottomViewId is set before it
                // is read below. If it were still 0, bottomToTop would point at the parent (id 0)
                // and push this view above the container's top.
                getSideView();
            }
            TextView pTextView = new TextView(activity);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            // Anchoring the bottom to the centred view's top, smallMargin away, places this view
            // above it.
            params.bottomToTop = bottomViewId;
            params.bottomMargin = smallMargin;
            pTextView.setLayoutParams(params);
            topViewId = View.generateViewId();
            pTextView.setId(topViewId);
            pTextView.setGravity(Gravity.CENTER);
            pTextView.setPadding(padding, padding, padding, padding);
            pTextView.setText("1");
            pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
            pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
            pTextView.setVisibility(View.GONE);
            topView = pTextView;
            if (container != null) container.addView(pTextView);
            return pTextView;
        }
    }

    public TextView getSideView() {
        if (sideView != null) {
            TextView textView = sideView;
            Intrinsics.checkNotNull(textView);
            return textView;
        } else {
            // make sure the views this one depends on exist
            if (bottomView == null) {
                getBottomView();
            }
            TextView pTextView = new TextView(activity);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            // Tied below the centred view with smallMargin, so this view sits underneath it.
            params.topToBottom = bottomViewId;
            params.topMargin = smallMargin;
            pTextView.setLayoutParams(params);
            sideViewId = View.generateViewId();
            pTextView.setId(sideViewId);
            pTextView.setGravity(Gravity.CENTER);
            pTextView.setPadding(padding, padding, padding, padding);
            pTextView.setText("1");
            pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
            pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
            pTextView.setVisibility(View.GONE);
            sideView = pTextView;
            if (container != null) container.addView(pTextView);
            return pTextView;
        }
    }

    public TextView getBottomView() {
        if (bottomView != null) {
            TextView textView = bottomView;
            Intrinsics.checkNotNull(textView);
            return textView;
        } else {
            TextView pTextView = new TextView(activity);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, -2);
            params.startToStart = 0;
            params.endToEnd = 0;
            // The four parent constraints centre this view and the width of 0 makes it span the
            // container; bottomMargin shifts it slightly up. Its text is larger (32 against 28)
            // than that of the two views around it.
            params.topToTop = 0;
            params.bottomToBottom = 0;
            params.bottomMargin = smallMargin;
            pTextView.setLayoutParams(params);
            // The id exists only from here on, which is why the other two getters create this view
            // before they read bottomViewId.
            bottomViewId = View.generateViewId();
            pTextView.setId(bottomViewId);
            pTextView.setGravity(Gravity.CENTER);
            pTextView.setPadding(padding, padding, padding, padding);
            pTextView.setText("1");
            pTextView.setTextColor(ContextCompat.getColor(activity, R.color.GhostWhite));
            pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            pTextView.setVisibility(View.GONE);
            bottomView = pTextView;
            if (container != null) container.addView(pTextView);
            return pTextView;
        }
    }
}
